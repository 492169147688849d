package com.facebook.react;

/**
 * Stand-in for React Native's {@code ReactApplication}: the Application that owns the React Native host.
 */
public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
