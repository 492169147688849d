package com.facebook.react;

import com.facebook.react.bridge.ReactContext;

/**
 * Stand-in for React Native's {@code ReactInstanceEventListener}.
 */
public interface ReactInstanceEventListener {
    void onReactContextInitialized(ReactContext context);
}
