package security;

import android.content.Context;

/**
 * Stands for Play services' ProviderInstaller.installIfNeeded. Without Play services there is no
 * updated security provider to install, so this leaves the platform's provider in place.
 */
public class SecurityProviderInstaller {

   public static void install( Context context ) {
      // Nothing to install: the platform security provider stays.
   }
}
