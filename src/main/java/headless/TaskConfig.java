package headless;

import com.facebook.react.bridge.WritableMap;

/**
 * The same task description as {@link jstask.TaskConfig}, under the name CarPlayMediaService uses.
 */
public class TaskConfig extends jstask.TaskConfig {
    public TaskConfig(String taskKey, WritableMap data, long timeout, boolean allowedInForeground) {
        super(taskKey, data, timeout, allowedInForeground);
    }
}
