package com.facebook.react.bridge;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for React Native's {@code WritableNativeMap}, backed by a HashMap instead of native memory. Numbers are
 * kept as doubles, as JavaScript has them.
 */
public class WritableNativeMap implements WritableMap {
    private final HashMap<String, Object> values = new HashMap<>();

    @Override
    public void putNull(String key) {
        values.put(key, null);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        values.put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        values.put(key, (double) value);
    }

    @Override
    public void putString(String key, @Nullable String value) {
        values.put(key, value);
    }

    @Override
    public void putArray(String key, @Nullable ReadableArray value) {
        values.put(key, value);
    }

    @Override
    public void putMap(String key, @Nullable ReadableMap value) {
        // Keeps the map itself and takes any ReadableMap, so later puts into it still show here;
        // React Native's version takes only native maps.
        values.put(key, value);
    }

    /**
     * The string under the key, or null when the key is missing or null.
     */
    @Override
    public @Nullable String getString(String name) {
        return (String) values.get(name);
    }

    @Override
    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            map.put(entry.getKey(), toPlain(entry.getValue()));
        }
        return map;
    }

    static Object toPlain(Object value) {
        if (value instanceof ReadableMap) return ((ReadableMap) value).toHashMap();
        if (value instanceof ReadableArray) return ((ReadableArray) value).toArrayList();
        return value;
    }

    @Override
    public String toString() {
        return toHashMap().toString();
    }
}
