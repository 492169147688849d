package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.List;

/**
 * Stand-in for the Cast framework's {@code OptionsProvider} (play-services-cast-framework): the
 * app's class, named in the manifest meta-data {@code OPTIONS_PROVIDER_CLASS_NAME}, that
 * {@link CastContext} creates to read the cast options.
 */
public interface OptionsProvider {
    CastOptions getCastOptions(Context context);

    List<SessionProvider> getAdditionalSessionProviders(Context context);
}
