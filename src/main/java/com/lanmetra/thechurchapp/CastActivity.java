/*
 * Trampoline activity that opens the handler stored by CastHelper and then finishes. As the task
 * root there is no running app, so the handler is queued in pendingRequests and SplashActivity
 * starts the app. Otherwise the handler opens in the existing task, reordered to front, or an
 * unavailable-content error is shown.
 */
package com.lanmetra.thechurchapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;


import casting.CastHelper;

public class CastActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NavigationHandler handler = (NavigationHandler) CastHelper.getStoredHandler();
        if (isTaskRoot()) {
            if (handler != null) {
                TheChurchApp.pendingRequests.add(handler);
            }

            // Launch the correct activity
            Intent activityIntent = new Intent(this, SplashActivity.class);
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(activityIntent);
        } else {
            // Navigate to the handler within the existing task
            NavigationHandler.navigateOrShowError(handler, this, R.string.error_content_is_unavailable, Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }
        finish();
    }
}
