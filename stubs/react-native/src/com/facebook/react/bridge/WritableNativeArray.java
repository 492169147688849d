package com.facebook.react.bridge;

import androidx.annotation.Nullable;

import java.util.ArrayList;

/**
 * Stand-in for React Native's {@code WritableNativeArray}, backed by an ArrayList instead of native memory. Numbers
 * are kept as doubles, as JavaScript has them.
 */
public class WritableNativeArray implements WritableArray {
    private final ArrayList<Object> values = new ArrayList<>();

    @Override
    public void pushNull() {
        values.add(null);
    }

    @Override
    public void pushBoolean(boolean value) {
        values.add(value);
    }

    @Override
    public void pushDouble(double value) {
        values.add(value);
    }

    @Override
    public void pushInt(int value) {
        values.add((double) value);
    }

    @Override
    public void pushString(@Nullable String value) {
        values.add(value);
    }

    @Override
    public void pushArray(@Nullable ReadableArray array) {
        // Keeps the array itself and takes any ReadableArray, so later pushes into it still show
        // here; React Native's version takes only native arrays.
        values.add(array);
    }

    @Override
    public void pushMap(@Nullable ReadableMap map) {
        values.add(map);
    }

    @Override
    public ArrayList<Object> toArrayList() {
        ArrayList<Object> list = new ArrayList<>();
        for (Object value : values) {
            list.add(WritableNativeMap.toPlain(value));
        }
        return list;
    }

    @Override
    public String toString() {
        return toArrayList().toString();
    }
}
