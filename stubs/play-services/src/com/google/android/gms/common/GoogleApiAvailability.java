package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Google Play services' {@code GoogleApiAvailability} (play-services-base). Play services
 * are present here (their stand-ins: Cast, Google Sign-In), so every check reports
 * {@link ConnectionResult#SUCCESS}. Only the members the app calls.
 */
public class GoogleApiAvailability {
   private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

   public static GoogleApiAvailability getInstance() {
      return INSTANCE;
   }

   public int isGooglePlayServicesAvailable( Context context ) {
      // Always SUCCESS, where the real check reports missing or outdated services.
      return ConnectionResult.SUCCESS;
   }
}
