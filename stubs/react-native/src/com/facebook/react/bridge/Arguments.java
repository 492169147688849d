package com.facebook.react.bridge;

import android.os.Bundle;

import androidx.annotation.Nullable;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for React Native's {@code Arguments}: makes maps and arrays and converts them to and from Bundles.
 */
public class Arguments {

    public static WritableMap createMap() {
        return new WritableNativeMap();
    }

    public static WritableArray createArray() {
        return new WritableNativeArray();
    }

    /**
     * Nested maps become Bundles, arrays ArrayLists (their maps Bundles) and numbers doubles; null gives null.
     */
    public static @Nullable Bundle toBundle(@Nullable ReadableMap readableMap) {
        return readableMap == null ? null : toBundle(readableMap.toHashMap());
    }

    @SuppressWarnings("unchecked")
    private static Bundle toBundle(Map<String, Object> map) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value == null) bundle.putString(key, null);
            else if (value instanceof Boolean) bundle.putBoolean(key, (Boolean) value);
            else if (value instanceof Number) bundle.putDouble(key, ((Number) value).doubleValue());
            else if (value instanceof String) bundle.putString(key, (String) value);
            else if (value instanceof Map) bundle.putBundle(key, toBundle((Map<String, Object>) value));
            else bundle.putSerializable(key, toList((List<Object>) value));
        }
        return bundle;
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<Object> toList(List<Object> values) {
        ArrayList<Object> list = new ArrayList<>();
        for (Object value : values) {
            // Maps inside lists become Bundles here; React Native's toBundle keeps them as the
            // HashMaps that toArrayList gives.
            if (value instanceof Map) list.add(toBundle((Map<String, Object>) value));
            else if (value instanceof List) list.add(toList((List<Object>) value));
            else list.add(value);
        }
        return list;
    }

    /**
     * Integers stay ints, other numbers become doubles, Bundles maps, and lists and arrays arrays.
     */
    public static WritableMap fromBundle(Bundle bundle) {
        WritableMap map = createMap();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value == null) map.putNull(key);
            else if (value.getClass().isArray()) map.putArray(key, fromList(arrayToList(value)));
            else if (value instanceof String) map.putString(key, (String) value);
            else if (value instanceof Integer) map.putInt(key, (Integer) value);
            else if (value instanceof Number) map.putDouble(key, ((Number) value).doubleValue());
            else if (value instanceof Boolean) map.putBoolean(key, (Boolean) value);
            else if (value instanceof Bundle) map.putMap(key, fromBundle((Bundle) value));
            else if (value instanceof List) map.putArray(key, fromList((List<?>) value));
            else throw new IllegalArgumentException("Could not convert " + value.getClass());
        }
        return map;
    }

    /**
     * Any array type is taken here and its elements are converted one by one, so a long[] gives
     * doubles. React Native's fromArray takes only arrays of strings, Bundles, ints, floats,
     * doubles and booleans, and throws on others.
     */
    private static List<Object> arrayToList(Object array) {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < Array.getLength(array); i++) {
            list.add(Array.get(array, i));
        }
        return list;
    }

    private static WritableArray fromList(List<?> list) {
        WritableArray array = createArray();
        for (Object value : list) {
            if (value == null) array.pushNull();
            else if (value.getClass().isArray()) array.pushArray(fromList(arrayToList(value)));
            else if (value instanceof String) array.pushString((String) value);
            else if (value instanceof Integer) array.pushInt((Integer) value);
            else if (value instanceof Number) array.pushDouble(((Number) value).doubleValue());
            else if (value instanceof Boolean) array.pushBoolean((Boolean) value);
            else if (value instanceof Bundle) array.pushMap(fromBundle((Bundle) value));
            else if (value instanceof List) array.pushArray(fromList((List<?>) value));
            else throw new IllegalArgumentException("Unknown value type " + value.getClass());
        }
        return array;
    }
}
