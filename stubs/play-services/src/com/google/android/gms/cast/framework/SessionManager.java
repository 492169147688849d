package com.google.android.gms.cast.framework;

import android.content.Context;

import androidx.annotation.Nullable;

import com.google.android.gms.cast.CastDevice;

/**
 * Stand-in for the Cast framework's {@code SessionManager} (play-services-cast-framework): holds the
 * session on the cast device chosen from the cast button, if any. Only the members the app calls.
 */
public class SessionManager {
    private final Context context;
    private final CastOptions options;
    private CastSession currentSession;

    SessionManager(Context context, CastOptions options) {
        this.context = context;
        this.options = options;
    }

    /**
     * The session of the device now chosen, or null when none is.
     */
    public @Nullable CastSession getCurrentCastSession() {
        return currentSession;
    }

    void startSession(CastDevice device) {
        endCurrentSession(true);
        currentSession = new CastSession(context, options, device);
    }

    public void endCurrentSession(boolean stopCasting) {
        if (currentSession != null) {
            currentSession.end();
            currentSession = null;
        }
    }
}
