package security;

import android.content.Context;

/**
 * Stands for Play services' ProviderInstaller.installIfNeeded. The JVM host's security provider is
 * already current, so this leaves the platform's provider in place.
 */
public class SecurityProviderInstaller {

   public static void install( Context context ) {
      // Nothing to install: the platform security provider stays.
   }
}
