package com.facebook.react;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.facebook.react.jstasks.HeadlessJsTaskConfig;

/**
 * Stand-in for React Native's {@code HeadlessJsTaskService}: a service that starts the JavaScript task its
 * subclass describes. No JavaScript runs here, so the start is recorded (see
 * {@link ReactInstanceManager#getRecordedCalls()}), the task ends at once and the service stops, as React
 * Native's does when its last task finishes.
 */
public abstract class HeadlessJsTaskService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        HeadlessJsTaskConfig taskConfig = getTaskConfig(intent);
        if (taskConfig != null) {
            ReactInstanceManager.record("AppRegistry.startHeadlessTask(" + taskConfig.getTaskKey() + ", "
                    + taskConfig.getData() + ", timeout " + taskConfig.getTimeout() + " ms, "
                    + (taskConfig.isAllowedInForeground() ? "allowed" : "not allowed") + " in foreground)");
        }
        // Stops at once and never asks for redelivery; React Native's keeps running until its
        // tasks finish, and returns START_REDELIVER_INTENT when it starts one.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * The task to start for this intent, or null to start none.
     */
    protected @Nullable HeadlessJsTaskConfig getTaskConfig(Intent intent) {
        return null;
    }

    @Override
    public @Nullable IBinder onBind(Intent intent) {
        return null;
    }
}
