/*
 * String checks and conversions that accept null: null counts as blank and as empty, and
 * unparsable numbers become zero.
 */
package com.lanmetra.util;

import android.net.Uri;
import android.util.Log;

import java.net.URL;

public abstract class TextUtil {

   public static boolean isBlank( String string ) {
      if( string != null ) {
         // Strings made only of spaces or control characters are blank, because trim strips those
         // characters.
         return string.trim().equals( "" );
      }
      return true;
   }

   public static boolean isEmpty( CharSequence string ) {
      if( string != null ) {
         return string.length() == 0;
      }
      return true;
   }

   public static boolean isNotBlank( String string ){
      return !isBlank( string );
   }

   // ======== Conversions ========

   public static Uri toUri( URL url ) {
      if( url != null ) {
         return Uri.parse(url.toExternalForm());
      }
      return null;
   }

   public static int parseIntOrZero( String value ) {
      try {
         // Integer.parseInt throws NumberFormatException for null as well, so null, empty,
         // non-numeric and out-of-range input all log and give 0.
         return Integer.parseInt( value );
      } catch( NumberFormatException e ) {
         Log.e( "LangUtil", "ParseInt could not parse input", e );
      }

      return 0;
   }
}
