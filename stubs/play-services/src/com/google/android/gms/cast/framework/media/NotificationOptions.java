package com.google.android.gms.cast.framework.media;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Cast framework's {@code NotificationOptions} (play-services-cast-framework): the
 * cast notification's actions, icon, skip step and the activity it opens. Only the members the app
 * calls.
 */
public class NotificationOptions {
    private List<String> actions = new ArrayList<>();
    private int[] compatActionIndices = new int[0];
    private int smallIconDrawableResId;
    private String targetActivityClassName;
    private long skipStepMs = 30000L;

    private NotificationOptions() {
    }

    public int getSmallIconDrawableResId() {
        return smallIconDrawableResId;
    }

    public String getTargetActivityClassName() {
        return targetActivityClassName;
    }

    public static class Builder {
        private final NotificationOptions options = new NotificationOptions();

        /**
         * The compact view shows the actions at these indices of the list.
         */
        public Builder setActions(List<String> actions, int[] compatActionIndices) {
            // No limits are checked here; the Cast framework's builder rejects more than five
            // actions, more than three compact indices, or an index outside the list.
            options.actions = new ArrayList<>(actions);
            options.compatActionIndices = compatActionIndices.clone();
            return this;
        }

        public Builder setSmallIconDrawableResId(int resId) {
            options.smallIconDrawableResId = resId;
            return this;
        }

        public Builder setTargetActivityClassName(String className) {
            options.targetActivityClassName = className;
            return this;
        }

        public Builder setSkipStepMs(long skipStepMs) {
            options.skipStepMs = skipStepMs;
            return this;
        }

        public NotificationOptions build() {
            return options;
        }
    }
}
