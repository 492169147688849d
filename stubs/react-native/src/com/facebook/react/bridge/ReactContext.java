package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import androidx.annotation.Nullable;

import com.facebook.react.ReactInstanceManager;

import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for React Native's {@code ReactContext}. Its JavaScript modules reach no JavaScript: each call on one is
 * recorded (see {@link ReactInstanceManager#getRecordedCalls()}) as {@code Module.method(arguments)}.
 */
public class ReactContext extends ContextWrapper {
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);
    private final List<NativeModule> nativeModules = new CopyOnWriteArrayList<>();

    public ReactContext(Context base) {
        super(base);
    }

    public <T> T getJSModule(final Class<T> jsInterface) {
        Object module = Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[] {jsInterface},
                (proxy, method, args) -> {
                    String arguments = args == null ? "" : Arrays.toString(args);
                    ReactInstanceManager.record(jsInterface.getSimpleName() + "." + method.getName() + "("
                            + (arguments.isEmpty() ? "" : arguments.substring(1, arguments.length() - 1)) + ")");
                    return null;
                });
        return jsInterface.cast(module);
    }

    /**
     * Keeps the native modules the instance manager built for this context.
     */
    public void addNativeModules(List<NativeModule> modules) {
        nativeModules.addAll(modules);
    }

    /**
     * The native module of the given class that JavaScript calls, or null.
     */
    public @Nullable <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface) {
        for (NativeModule module : nativeModules) {
            if (nativeModuleInterface.isInstance(module)) {
                return nativeModuleInterface.cast(module);
            }
        }
        return null;
    }

    public @Nullable Activity getCurrentActivity() {
        return currentActivity.get();
    }

    /**
     * Only stores the activity, unlike React Native, which also checks it runs on the UI thread
     * and tells each lifecycle listener.
     */
    public void onHostResume(@Nullable Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    public void onHostDestroy() {
        currentActivity = new WeakReference<>(null);
    }
}
