package com.facebook.react.bridge;

import androidx.annotation.Nullable;

import java.util.HashMap;

/**
 * Stand-in for React Native's {@code ReadableMap}: a map passed between native code and JavaScript.
 */
public interface ReadableMap {
    @Nullable String getString(String name);

    /**
     * A copy of the map with nested maps and arrays turned into HashMaps and ArrayLists and every number a Double.
     */
    HashMap<String, Object> toHashMap();
}
