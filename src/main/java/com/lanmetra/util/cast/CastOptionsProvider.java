/*
 * Supplies the Cast framework's configuration. It builds media-notification settings and wraps
 * them in media options that also name the expanded-controller activity. It then returns
 * CastOptions with the reconnection service enabled and a receiver application id. The framework
 * calls getCastOptions to obtain this, and getAdditionalSessionProviders offers no extra
 * providers.
 */
package com.lanmetra.util.cast;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.NotificationOptions;
import com.lanmetra.thechurchapp.CastActivity;
import com.lanmetra.util.StringUtils;

import java.util.Arrays;
import java.util.List;

import com.lanmetra.thechurchapp.R;

/**
 * Provides the OptionsProvider class that helps configure the Cast SDK.
 */
public class CastOptionsProvider implements OptionsProvider {

    public CastOptionsProvider() {
    }

    @Override
    public CastOptions getCastOptions(Context context) {

        // The receiver id is picked by the check below and passed to setReceiverApplicationId at
        // the end.
        String applicationId;
        if (!StringUtils.isNotEmpty("")){
            applicationId = "CC1AD845";
        }else{
            applicationId = "";
        }

        // The int array lists, by index, which of the three actions appear in the compact
        // notification; all three are listed here. Tapping the notification opens CastActivity,
        // and the skip step makes rewind jump 15,000 ms, that is 15 seconds.
        NotificationOptions notificationOptions = new NotificationOptions.Builder()
                .setActions(Arrays.asList(
                        "com.google.android.gms.cast.framework.action.REWIND",
                        "com.google.android.gms.cast.framework.action.TOGGLE_PLAYBACK",
                        "com.google.android.gms.cast.framework.action.STOP_CASTING"),
                        new int[]{0, 1, 2}).setSmallIconDrawableResId(R.drawable.icon_notification).setTargetActivityClassName(CastActivity.class.getName())
                        .setSkipStepMs(15000L).build();


        CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
                .setExpandedControllerActivityClassName(CastActivity.class.getName()).setNotificationOptions(notificationOptions).build();

        return new CastOptions.Builder()
                .setCastMediaOptions(mediaOptions)
                .setEnableReconnectionService(true)
                .setReceiverApplicationId(applicationId)
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        return null;
    }
}
