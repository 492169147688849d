package com.google.android.gms.cast.framework;

import android.content.Context;

import androidx.annotation.Nullable;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

/**
 * Stand-in for the Cast framework's {@code CastSession} (play-services-cast-framework): the
 * connection to one cast device and its media client. Only the members the app calls.
 */
public class CastSession {
    private final CastDevice castDevice;
    private RemoteMediaClient remoteMediaClient;

    CastSession(Context context, CastOptions options, CastDevice castDevice) {
        this.castDevice = castDevice;
        // The media client is made at once here, while in the Cast framework it exists only once
        // the device is connected.
        remoteMediaClient = new RemoteMediaClient(context, options, castDevice);
    }

    public CastDevice getCastDevice() {
        return castDevice;
    }

    public boolean isConnected() {
        return remoteMediaClient != null;
    }

    /**
     * The media client of the device, or null once the session has ended.
     */
    public @Nullable RemoteMediaClient getRemoteMediaClient() {
        return remoteMediaClient;
    }

    void end() {
        if (remoteMediaClient != null) {
            remoteMediaClient.release();
            remoteMediaClient = null;
        }
    }
}
