package com.facebook.react.jstasks;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactContext;

import java.util.WeakHashMap;

/**
 * Stand-in for React Native's {@code HeadlessJsTaskContext}: starts headless JavaScript tasks in a React context.
 * No JavaScript runs here, so each start is recorded (see {@link ReactInstanceManager#getRecordedCalls()}) and the
 * task ends at once.
 */
public class HeadlessJsTaskContext {
    private static final WeakHashMap<ReactContext, HeadlessJsTaskContext> INSTANCES = new WeakHashMap<>();

    private int lastTaskId = 0;

    private HeadlessJsTaskContext() {
    }

    public static synchronized HeadlessJsTaskContext getInstance(ReactContext context) {
        HeadlessJsTaskContext taskContext = INSTANCES.get(context);
        if (taskContext == null) {
            taskContext = new HeadlessJsTaskContext();
            INSTANCES.put(context, taskContext);
        }
        return taskContext;
    }

    /**
     * Starts the task and returns its id.
     */
    public synchronized int startTask(HeadlessJsTaskConfig taskConfig) {
        // Never checks foreground state or schedules the timeout; React Native throws when a task
        // not allowed in foreground starts while the app is in the foreground.
        ReactInstanceManager.record("AppRegistry.startHeadlessTask(" + taskConfig.getTaskKey() + ", "
                + taskConfig.getData() + ", timeout " + taskConfig.getTimeout() + " ms, "
                + (taskConfig.isAllowedInForeground() ? "allowed" : "not allowed") + " in foreground)");
        return ++lastTaskId;
    }
}
