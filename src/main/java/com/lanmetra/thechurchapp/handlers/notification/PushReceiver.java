/*
 * Turns a push delivery into notification handlers. The payload string extra is parsed as a JSON
 * list of action handlers, and each one that is a NotificationHandler is navigated with the
 * receiving context. A delivery without the extra does nothing, and handlers of any other type in
 * the list are ignored.
 */
package com.lanmetra.thechurchapp.handlers.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

import stubs.push.PushService;

/**
 * Receives the payloads the push service delivers: each is a notification handler's JSON, which
 * records its receipt and posts the system notification.
 */
public class PushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String payload = intent.getStringExtra(PushService.EXTRA_PAYLOAD);
        if (payload == null) {
            return;
        }

        for (ActionHandler handler : ActionHandler.createSapActionItemsFromJsonString(payload)) {
            if (handler instanceof NotificationHandler) {
                NavigationHandler.navigate((NavigationHandler) handler, context);
            }
        }
    }
}
