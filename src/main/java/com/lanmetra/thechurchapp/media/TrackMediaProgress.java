package com.lanmetra.thechurchapp.media;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.bridge.Arguments;

import jstask.TaskConfig;

public class TrackMediaProgress extends com.facebook.react.HeadlessJsTaskService {

    @Override
    protected TaskConfig getTaskConfig(Intent intent) {
        Bundle extras = intent.getExtras();
        // Without extras no task config is returned. Otherwise the extras become the task's
        // arguments.
        return (extras != null)
                ? new TaskConfig(
                "TrackMediaProgress",
                Arguments.fromBundle(extras),
                5000L,
                true)
                : null;
    }

}
