package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.CastMediaOptions;

/**
 * Stand-in for the Cast framework's {@code CastOptions} (play-services-cast-framework): the
 * receiver application the app casts to and its media options. Only the members the app calls.
 */
public class CastOptions {
    private String receiverApplicationId;
    private CastMediaOptions castMediaOptions;
    private boolean enableReconnectionService;

    private CastOptions() {
    }

    public String getReceiverApplicationId() {
        return receiverApplicationId;
    }

    public CastMediaOptions getCastMediaOptions() {
        return castMediaOptions;
    }

    public static class Builder {
        private final CastOptions options = new CastOptions();

        public Builder setReceiverApplicationId(String receiverApplicationId) {
            options.receiverApplicationId = receiverApplicationId;
            return this;
        }

        public Builder setCastMediaOptions(CastMediaOptions castMediaOptions) {
            options.castMediaOptions = castMediaOptions;
            return this;
        }

        /**
         * This flag is kept but read nowhere, so no reconnection service ever starts, unlike the
         * real option.
         */
        public Builder setEnableReconnectionService(boolean enableReconnectionService) {
            options.enableReconnectionService = enableReconnectionService;
            return this;
        }

        public CastOptions build() {
            return options;
        }
    }
}
