package jstask;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

/**
 * The headless JavaScript task a service starts: its key in JavaScript, its arguments, its time limit in
 * milliseconds and whether it may run while the app is in the foreground.
 */
public class TaskConfig extends HeadlessJsTaskConfig {
    public TaskConfig(String taskKey, WritableMap data, long timeout, boolean allowedInForeground) {
        super(taskKey, data, timeout, allowedInForeground);
    }
}
