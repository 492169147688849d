/*
 * Lets JavaScript answer the car's media browser: the headless task calls setChildren or setError,
 * and each call turns its arguments into media library objects and hands them to the service the
 * delegate holds at that moment. isActive reads the player state from the same delegate. Nothing
 * is kept between calls, and when the delegate holds no service, children and errors are dropped
 * without notice.
 */
package org.birkir.carplay.media;

import android.net.Uri;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mediabrowser.HeadlessMediaBrowserService;
import mediabrowser.MediaBrowserDelegate;

/**
 * React Native module of the car's media browser. The headless task that the media browser service starts for a
 * browse request answers through it with the children of the requested node, or with an error.
 */
public class MediaBrowserModule extends ReactContextBaseJavaModule {
    /**
     * Supplied by whoever builds the module; every call asks it afresh for the service, so a
     * service that starts or stops later is picked up.
     */
    private final MediaBrowserDelegate delegate;

    public MediaBrowserModule(ReactApplicationContext reactContext, MediaBrowserDelegate delegate) {
        super(reactContext);
        this.delegate = delegate;
    }

    @Override
    public String getName() {
        // JavaScript reaches this module under this name through React Native's native modules.
        return "MediaBrowser";
    }

    /**
     * Tells the task whether the app's player is active.
     */
    @ReactMethod
    public void isActive(Callback callback) {
        callback.invoke(delegate.isActive());
    }

    /**
     * The children of a node, each a map of "mediaId", "title", "subtitle", "iconUri" and "playable" (true: the car
     * plays it; otherwise the car browses into it).
     */
    @ReactMethod
    public void setChildren(String parentId, ReadableArray items) {
        List<MediaBrowserCompat.MediaItem> children = new ArrayList<>();
        // Each element must be a map; toArrayList turns the JavaScript objects into Java maps, and
        // a missing key reads as null.
        for (Object element : items.toArrayList()) {
            Map<?, ?> item = (Map<?, ?>) element;
            MediaDescriptionCompat.Builder description = new MediaDescriptionCompat.Builder()
                    .setMediaId((String) item.get("mediaId"))
                    .setTitle((String) item.get("title"))
                    .setSubtitle((String) item.get("subtitle"));
            if (item.get("iconUri") != null) {
                description.setIconUri(Uri.parse((String) item.get("iconUri")));
            }
            // A missing or false playable gives FLAG_BROWSABLE and only a true value gives
            // FLAG_PLAYABLE, so every item carries exactly one of the two flags.
            children.add(new MediaBrowserCompat.MediaItem(description.build(), Boolean.TRUE.equals(item.get("playable"))
                    ? MediaBrowserCompat.MediaItem.FLAG_PLAYABLE : MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        }
        HeadlessMediaBrowserService service = delegate.getMediaService();
        if (service != null) {
            service.sendChildren(parentId, children);
        }
    }

    /**
     * Shows an error (a PlaybackStateCompat error code and its message) on the car's display.
     */
    @ReactMethod
    public void setError(int code, String message) {
        HeadlessMediaBrowserService service = delegate.getMediaService();
        if (service != null) {
            service.setError(code, message);
        }
    }
}
