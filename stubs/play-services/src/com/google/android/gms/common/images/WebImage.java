package com.google.android.gms.common.images;

import android.net.Uri;

/**
 * Stand-in for Play services' {@code WebImage} (play-services-base): an image a cast device loads
 * by its URL, with its size in pixels. Only the members the app calls.
 */
public final class WebImage {
    private final Uri url;
    private final int width;
    private final int height;

    public WebImage(Uri url, int width, int height) {
        this.url = url;
        this.width = width;
        this.height = height;
    }

    public Uri getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return url + " (" + width + "x" + height + ")";
    }
}
