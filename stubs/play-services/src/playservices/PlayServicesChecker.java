package playservices;

import android.content.Context;

/**
 * Stands for Google Play services' GoogleApiAvailability. Play services are present here (their
 * stand-ins: Cast, Google Sign-In), so every check reports SUCCESS.
 */
public class PlayServicesChecker {
   public static final int SUCCESS = 0;
   public static final int SERVICE_MISSING = 1;

   private static final PlayServicesChecker INSTANCE = new PlayServicesChecker();

   public static PlayServicesChecker getApiAvailability() {
      return INSTANCE;
   }

   public int isGooglePlayServicesAvailable( Context context ) {
      return SUCCESS;
   }
}
