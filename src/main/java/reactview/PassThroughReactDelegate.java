/*
 * Swaps React's root view for one whose own touch handling can be switched off at any time. While
 * it is off, touches that reach the root fall through to the native views underneath.
 * setPassThroughTouches flips the flag that the root view reads on every touch.
 */
package reactview;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;

import com.facebook.react.ReactDelegate;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactRootView;

/**
 * A ReactDelegate whose root view can let touches through to the views below it, so a React overlay drawn over
 * native views (the player) leaves those views usable where it shows nothing.
 */
public class PassThroughReactDelegate extends ReactDelegate {
    private final Activity activity;
    private boolean passThroughTouches = false;

    public PassThroughReactDelegate(Activity activity, ReactNativeHost reactNativeHost, String mainComponentName, Bundle launchOptions) {
        super(activity, reactNativeHost, mainComponentName, launchOptions);
        this.activity = activity;
    }

    public void setPassThroughTouches(boolean passThroughTouches) {
        this.passThroughTouches = passThroughTouches;
    }

    @Override
    protected ReactRootView createRootView() {
        return new ReactRootView(activity) {
            // A touch no child took reaches the root itself: with pass-through on, the root declines it and the
            // views below get it.
            @Override
            public boolean onTouchEvent(MotionEvent ev) {
                // The flag is read per event, so a change applies from the next touch on; while it
                // is on, super.onTouchEvent is skipped and the root's own handling of these
                // touches never runs.
                return !passThroughTouches && super.onTouchEvent(ev);
            }
        };
    }
}
