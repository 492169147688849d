package com.facebook.react.uimanager;

import android.view.View;

/**
 * Stand-in for React Native's {@code ViewManager}: no package of the app adds one, and no JavaScript asks for one.
 */
public abstract class ViewManager<T extends View, C> {
}
