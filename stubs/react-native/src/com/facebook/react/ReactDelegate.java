package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * Stand-in for React Native's {@code ReactDelegate}: runs one component on a root view for an activity and passes
 * the activity's lifecycle to the instance manager.
 */
public class ReactDelegate {
    private final Activity activity;
    private final ReactNativeHost reactNativeHost;
    private final @Nullable String mainComponentName;
    private final @Nullable Bundle launchOptions;
    private @Nullable ReactRootView reactRootView;

    public ReactDelegate(Activity activity, ReactNativeHost reactNativeHost, @Nullable String appKey,
            @Nullable Bundle launchOptions) {
        this.activity = activity;
        this.reactNativeHost = reactNativeHost;
        this.mainComponentName = appKey;
        this.launchOptions = launchOptions;
    }

    public void onHostResume() {
        reactNativeHost.getReactInstanceManager().onHostResume(activity);
    }

    /**
     * The context keeps its activity while paused, as React Native's does; no JavaScript hears of the pause.
     */
    public void onHostPause() {
    }

    public void onHostDestroy() {
        if (reactRootView != null) {
            reactRootView.unmountReactApplication();
            reactRootView = null;
        }
        reactNativeHost.getReactInstanceManager().onHostDestroy(activity);
    }

    /**
     * Sends the back press to JavaScript. No JavaScript runs to handle it, so it is reported unhandled and the
     * host goes back, as React Native's default back handler would.
     */
    public boolean onBackPressed() {
        ReactContext context = reactNativeHost.getReactInstanceManager().getCurrentReactContext();
        if (context != null) {
            context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("hardwareBackPress", null);
        }
        // React Native's returns true whenever an instance exists, leaving JavaScript to call back
        // to go back; this one always returns false.
        return false;
    }

    /**
     * No native module of the app listens for activity results, so there is no one to forward the result to.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data, boolean shouldForwardToReactInstance) {
    }

    public void loadApp() {
        if (reactRootView != null) {
            throw new IllegalStateException("Cannot loadApp while app is already running.");
        }
        reactRootView = createRootView();
        reactRootView.startReactApplication(reactNativeHost.getReactInstanceManager(), mainComponentName, launchOptions);
    }

    public ReactRootView getReactRootView() {
        return reactRootView;
    }

    protected ReactRootView createRootView() {
        return new ReactRootView(activity);
    }

    /**
     * With developer support on, the menu key opens the developer menu; otherwise the key is not taken.
     */
    public boolean shouldShowDevMenuOrReload(int keyCode, KeyEvent event) {
        // Only the menu key is handled; React Native's also reloads the JavaScript on a double tap
        // of the R key.
        if (reactNativeHost.getUseDeveloperSupport() && keyCode == KeyEvent.KEYCODE_MENU) {
            ReactInstanceManager.record("DevSupportManager.showDevOptionsDialog()");
            return true;
        }
        return false;
    }
}
