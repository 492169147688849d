package com.google.android.gms.cast.framework.media;

/**
 * Stand-in for the Cast framework's {@code CastMediaOptions} (play-services-cast-framework): the
 * activity of the expanded controller and the options of the cast notification. Only the members
 * the app calls.
 */
public class CastMediaOptions {
    private String expandedControllerActivityClassName;
    private NotificationOptions notificationOptions;

    private CastMediaOptions() {
    }

    public NotificationOptions getNotificationOptions() {
        return notificationOptions;
    }

    public static class Builder {
        private final CastMediaOptions options = new CastMediaOptions();

        public Builder setExpandedControllerActivityClassName(String className) {
            options.expandedControllerActivityClassName = className;
            return this;
        }

        public Builder setNotificationOptions(NotificationOptions notificationOptions) {
            options.notificationOptions = notificationOptions;
            return this;
        }

        /**
         * Gives the builder's own object, so later setter calls still change it; the Cast
         * framework's builder makes a new object.
         */
        public CastMediaOptions build() {
            return options;
        }
    }
}
