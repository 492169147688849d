/*
 * Only these puts are declared; React Native's WritableMap also has merge and copy.
 */
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

/**
 * Stand-in for React Native's {@code WritableMap}.
 */
public interface WritableMap extends ReadableMap {
    void putNull(String key);

    void putBoolean(String key, boolean value);

    void putDouble(String key, double value);

    void putInt(String key, int value);

    void putString(String key, @Nullable String value);

    void putArray(String key, @Nullable ReadableArray value);

    void putMap(String key, @Nullable ReadableMap value);
}
