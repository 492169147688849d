package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for React Native's {@code ReactRootView}. No JavaScript draws into it: it shows the name of the
 * component it runs and the launch props the app computed, and records the start of the application (see
 * {@link ReactInstanceManager#getRecordedCalls()}). Like React Native's, it takes every touch that reaches it.
 */
public class ReactRootView extends FrameLayout {
    private final TextView label;
    private String jsModuleName;

    public ReactRootView(Context context) {
        super(context);
        label = new TextView(context);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        label.setPadding(padding, padding, padding, padding);
        addView(label);
    }

    public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName,
            @Nullable Bundle initialProperties) {
        jsModuleName = moduleName;
        // The label is this view's own; React Native's root view holds only the views that
        // JavaScript renders.
        label.setText(moduleName + "\n" + describe(initialProperties));
        if (reactInstanceManager.getCurrentReactContext() == null) {
            reactInstanceManager.createReactContextInBackground();
        }
        ReactInstanceManager.record("AppRegistry.runApplication(" + moduleName + ", " + describe(initialProperties) + ")");
    }

    public void unmountReactApplication() {
        ReactInstanceManager.record("AppRegistry.unmountApplicationComponentAtRootTag(" + jsModuleName + ")");
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return true;
    }

    /**
     * A Bundle as {@code {key=value, ...}} in key order, nested Bundles the same way, arrays as {@code [a, b]}.
     */
    private static String describe(Object value) {
        if (value instanceof Object[]) {
            return java.util.Arrays.toString((Object[]) value);
        }
        if (!(value instanceof Bundle)) {
            return String.valueOf(value);
        }
        Bundle bundle = (Bundle) value;
        List<String> keys = new ArrayList<>(bundle.keySet());
        Collections.sort(keys);
        StringBuilder text = new StringBuilder("{");
        for (String key : keys) {
            text.append(text.length() > 1 ? ", " : "").append(key).append('=').append(describe(bundle.get(key)));
        }
        return text.append('}').toString();
    }
}
