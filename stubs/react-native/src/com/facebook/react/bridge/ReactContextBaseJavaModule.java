package com.facebook.react.bridge;

import android.app.Activity;

import androidx.annotation.Nullable;

/**
 * Stand-in for React Native's {@code ReactContextBaseJavaModule}: a native module that knows its React context.
 */
public abstract class ReactContextBaseJavaModule implements NativeModule {
    private final ReactApplicationContext reactApplicationContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        this.reactApplicationContext = reactContext;
    }

    protected final ReactApplicationContext getReactApplicationContext() {
        return reactApplicationContext;
    }

    /**
     * The activity the React context was last resumed with, or null.
     */
    protected final @Nullable Activity getCurrentActivity() {
        return reactApplicationContext.getCurrentActivity();
    }
}
