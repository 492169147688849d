package com.google.android.gms.cast.framework;

import android.content.Context;

import androidx.annotation.Nullable;

import com.google.android.gms.cast.CastDevice;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Cast framework's {@code SessionManager} (play-services-cast-framework): holds the
 * session on the cast device chosen from the cast button, if any. Only the members the app calls.
 */
public class SessionManager {
    private final Context context;
    private final CastOptions options;
    private final CopyOnWriteArrayList<SessionManagerListener<CastSession>> listeners = new CopyOnWriteArrayList<>();
    private CastSession currentSession;
    private int sessionCount = 0;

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

    /**
     * The session class is ignored here; the Cast framework registers the listener only for
     * sessions of that class.
     */
    public void addSessionManagerListener(SessionManagerListener<CastSession> listener, Class<CastSession> sessionClass) {
        listeners.add(listener);
    }

    public void removeSessionManagerListener(SessionManagerListener<CastSession> listener, Class<CastSession> sessionClass) {
        listeners.remove(listener);
    }

    void startSession(CastDevice device) {
        endCurrentSession(true);
        CastSession session = new CastSession(context, options, device);
        for (SessionManagerListener<CastSession> listener : listeners) {
            listener.onSessionStarting(session);
        }
        currentSession = session;
        String sessionId = "pretend-session-" + (++sessionCount);
        for (SessionManagerListener<CastSession> listener : listeners) {
            listener.onSessionStarted(session, sessionId);
        }
    }

    /**
     * stopCasting is ignored, and listeners always get error 0; in the Cast framework, true also
     * stops the receiver app.
     */
    public void endCurrentSession(boolean stopCasting) {
        CastSession session = currentSession;
        if (session != null) {
            for (SessionManagerListener<CastSession> listener : listeners) {
                listener.onSessionEnding(session);
            }
            session.end();
            currentSession = null;
            for (SessionManagerListener<CastSession> listener : listeners) {
                listener.onSessionEnded(session, 0);
            }
        }
    }
}
