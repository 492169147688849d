package com.facebook.react.bridge;

import android.content.Context;

/**
 * Stand-in for React Native's {@code ReactApplicationContext}: the React context built on the application.
 */
public class ReactApplicationContext extends ReactContext {
    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }
}
