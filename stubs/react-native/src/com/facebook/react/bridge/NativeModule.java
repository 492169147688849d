package com.facebook.react.bridge;

/**
 * Stand-in for React Native's {@code NativeModule}: a native object JavaScript knows by its name.
 */
public interface NativeModule {
    String getName();
}
