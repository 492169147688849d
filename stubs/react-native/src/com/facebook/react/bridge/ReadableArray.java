package com.facebook.react.bridge;

import java.util.ArrayList;

/**
 * Stand-in for React Native's {@code ReadableArray}: an array passed between native code and JavaScript.
 */
public interface ReadableArray {
    /**
     * A copy of the array with nested maps and arrays turned into HashMaps and ArrayLists and every number a Double.
     */
    ArrayList<Object> toArrayList();
}
