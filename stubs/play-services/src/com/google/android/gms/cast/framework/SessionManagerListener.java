package com.google.android.gms.cast.framework;

/**
 * Stand-in for the Cast framework's {@code SessionManagerListener} (play-services-cast-framework):
 * told as a session on a cast device starts, resumes, suspends and ends. The pretend device's
 * sessions start and end at once, so only the starting, started, ending and ended calls come.
 */
public interface SessionManagerListener<T> {
    void onSessionStarting(T session);

    void onSessionStarted(T session, String sessionId);

    void onSessionStartFailed(T session, int error);

    void onSessionEnding(T session);

    void onSessionEnded(T session, int error);

    void onSessionResuming(T session, String sessionId);

    void onSessionResumed(T session, boolean wasSuspended);

    void onSessionResumeFailed(T session, int error);

    void onSessionSuspended(T session, int reason);
}
