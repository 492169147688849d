package com.google.android.gms.cast.framework;

/**
 * Stand-in for the Cast framework's {@code SessionProvider} (play-services-cast-framework): a
 * provider of sessions for routes other than cast devices. The app adds none.
 */
public abstract class SessionProvider {
}
