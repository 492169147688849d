/*
 * Formats media durations and remaining times for display and derives hex MD5 keys from text. The
 * three methods are independent and stateless. Clock-style durations always use US digits, while
 * the worded times follow the default locale.
 */
package com.lanmetra.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Durations and keys for media items.
 */
public abstract class TextUtils {

   /**
    * "m:ss", or "h:mm:ss" from one hour up, e.g. 100000 ms gives "1:40". A time at least
    * roundingMsec past a whole second counts as the next second, so 119100 ms with 50 gives "2:00"
    * and 120040 ms gives "2:00" too.
    */
   public static String formatDuration( long millis, int roundingMsec ) {
      // Adding 1000 - roundingMsec rounds up once the part second reaches roundingMsec: 119100
      // with 50 gives 120050 / 1000 = 120, shown as "2:00". A roundingMsec of 1000 truncates, and
      // 0 adds a whole second even to exact seconds.
      long seconds = ( millis + 1000 - roundingMsec ) / 1000;
      long hours = seconds / 3600;
      long minutes = ( seconds % 3600 ) / 60;
      if( hours > 0 ) {
         return String.format( Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60 );
      }
      return String.format( Locale.US, "%d:%02d", minutes, seconds % 60 );
   }

   /**
    * A remaining time in milliseconds as words, e.g. 90000 gives "2 min" in short form and
    * "2 minutes" in long form; under a minute gives seconds, from an hour up hours and minutes.
    */
   public static String formatTime( int millis, boolean shortForm ) {
      // Negative input is clamped, so it shows as "0 sec".
      int seconds = Math.max( millis, 0 ) / 1000;
      if( seconds < 60 ) {
         return String.format( Locale.getDefault(), shortForm ? "%d sec" : "%d seconds", seconds );
      }
      // Any started minute counts in full: 90 s gives (90+59)/60 = 2, and 3599 s gives 60, which
      // falls through to the hour form "1 h 0 min".
      int minutes = ( seconds + 59 ) / 60;
      if( minutes < 60 ) {
         return String.format( Locale.getDefault(), shortForm ? "%d min" : "%d minutes", minutes );
      }
      return String.format( Locale.getDefault(), shortForm ? "%d h %d min" : "%d hours %d minutes", minutes / 60, minutes % 60 );
   }

   /**
    * Lowercase hex MD5 of the UTF-8 text, e.g. for a key made from URLs.
    */
   public static String hash( String text ) {
      try {
         byte[] digest = MessageDigest.getInstance( "MD5" ).digest( text.getBytes( StandardCharsets.UTF_8 ) );
         StringBuilder hex = new StringBuilder();
         for( byte b : digest ) {
            // %02x on a signed byte prints its unsigned value, so -1 gives "ff" and the MD5 result
            // is always 32 characters.
            hex.append( String.format( Locale.US, "%02x", b ) );
         }
         return hex.toString();
      } catch( NoSuchAlgorithmException e ) {
         // The fallback key is the hex of String.hashCode, a different and far shorter key than
         // the MD5 one.
         return Integer.toHexString( text.hashCode() );
      }
   }
}
