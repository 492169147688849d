package com.facebook.react.jstasks;

import com.facebook.react.bridge.WritableMap;

/**
 * Stand-in for React Native's {@code HeadlessJsTaskConfig}: the JavaScript task a headless service starts.
 */
public class HeadlessJsTaskConfig {
    private final String taskKey;
    private final WritableMap data;
    private final long timeout;
    private final boolean allowedInForeground;

    /**
     * This stub has only this constructor; React Native also offers shorter ones and one taking a
     * retry policy.
     */
    public HeadlessJsTaskConfig(String taskKey, WritableMap data, long timeout, boolean allowedInForeground) {
        this.taskKey = taskKey;
        this.data = data;
        this.timeout = timeout;
        this.allowedInForeground = allowedInForeground;
    }

    public String getTaskKey() {
        return taskKey;
    }

    public WritableMap getData() {
        return data;
    }

    public long getTimeout() {
        return timeout;
    }

    public boolean isAllowedInForeground() {
        return allowedInForeground;
    }
}
