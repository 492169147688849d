package com.facebook.react.bridge;

/**
 * Stand-in for React Native's {@code Callback}: the JavaScript function a native module method answers through.
 */
public interface Callback {
    void invoke(Object... args);
}
