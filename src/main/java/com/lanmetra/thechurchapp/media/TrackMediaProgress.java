/*
 * Headless React Native service that runs the JavaScript task named TrackMediaProgress with the
 * intent's extras as its data.
 */
package com.lanmetra.thechurchapp.media;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

public class TrackMediaProgress extends com.facebook.react.HeadlessJsTaskService {

    @Override
    protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
        Bundle extras = intent.getExtras();
        // Without extras no task config is returned; the 5000 ms timeout and the true flag let the
        // task run even while the app is in the foreground.
        return (extras != null)
                ? new HeadlessJsTaskConfig(
                "TrackMediaProgress",
                Arguments.fromBundle(extras),
                5000L,
                true)
                : null;
    }

}
