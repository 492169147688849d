package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for React Native's {@code ReactInstanceManager}. React Native's JavaScript runtime needs Android's native
 * libraries, which a JVM cannot load, so no JavaScript runs here: creating the React context builds the native
 * modules of the app's packages and tells the listeners, and every call that would reach JavaScript (events,
 * applications started on root views, headless tasks) is recorded in a list a run can print.
 */
public class ReactInstanceManager {
    private static final String TAG = "ReactNative";
    private static final List<String> recordedCalls = Collections.synchronizedList(new ArrayList<String>());

    private final Application application;
    private final List<ReactPackage> packages;
    private final List<ReactInstanceEventListener> listeners = new CopyOnWriteArrayList<>();
    // Held for the life of the context, as React Native's module registry holds them.
    private final List<NativeModule> nativeModules = new ArrayList<>();
    private volatile ReactContext currentReactContext;
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);

    ReactInstanceManager(Application application, List<ReactPackage> packages) {
        this.application = application;
        this.packages = packages;
    }

    /**
     * Records a call that would have gone to JavaScript.
     */
    public static void record(String call) {
        Log.i(TAG, call);
        recordedCalls.add(call);
    }

    /**
     * The calls recorded so far, oldest first.
     */
    public static List<String> getRecordedCalls() {
        synchronized (recordedCalls) {
            return new ArrayList<>(recordedCalls);
        }
    }

    public @Nullable ReactContext getCurrentReactContext() {
        return currentReactContext;
    }

    public void addReactInstanceEventListener(ReactInstanceEventListener listener) {
        listeners.add(listener);
    }

    public void removeReactInstanceEventListener(ReactInstanceEventListener listener) {
        listeners.remove(listener);
    }

    /**
     * Creates the React context with the native modules of every package, on the calling thread, then tells the
     * listeners. A context that already exists is kept.
     */
    public void createReactContextInBackground() {
        ReactApplicationContext context;
        synchronized (this) {
            // A second call returns here; React Native's asserts that this is called only once,
            // and uses recreateReactContextInBackground for reloads.
            if (currentReactContext != null) {
                return;
            }
            context = new ReactApplicationContext(application);
            for (ReactPackage reactPackage : packages) {
                nativeModules.addAll(reactPackage.createNativeModules(context));
            }
            context.addNativeModules(nativeModules);
            currentReactContext = context;
        }
        Activity activity = currentActivity.get();
        if (activity != null) {
            context.onHostResume(activity);
        }
        for (ReactInstanceEventListener listener : listeners) {
            listener.onReactContextInitialized(context);
        }
    }

    public void onHostResume(Activity activity) {
        currentActivity = new WeakReference<>(activity);
        ReactContext context = currentReactContext;
        if (context != null) {
            context.onHostResume(activity);
        }
    }

    public void onHostDestroy(Activity activity) {
        if (activity == currentActivity.get()) {
            currentActivity = new WeakReference<>(null);
            ReactContext context = currentReactContext;
            if (context != null) {
                context.onHostDestroy();
            }
        }
    }
}
