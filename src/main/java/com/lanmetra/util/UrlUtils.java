/*
 * Compares URLs after light normalization: sameUrl runs normalizeUrl on both sides and compares
 * the resulting strings.
 */
package com.lanmetra.util;

import android.net.Uri;

import java.util.Locale;

/**
 * URL comparison helpers.
 */
public abstract class UrlUtils {

   /**
    * Trimmed, with a lower-case scheme and host and without a trailing "/"; null stays null.
    */
   public static String normalizeUrl( String url ) {
      if( url == null ) {
         return null;
      }
      Uri uri = Uri.parse( url.trim() ).normalizeScheme();
      String authority = uri.getEncodedAuthority();
      if( authority != null ) {
         uri = uri.buildUpon().encodedAuthority( authority.toLowerCase( Locale.US ) ).build();
      }
      String normalized = uri.toString();
      return normalized.endsWith( "/" ) && normalized.length() > 1 ? normalized.substring( 0, normalized.length() - 1 ) : normalized;
   }

   /**
    * Whether both are the same URL once normalized; two nulls are the same.
    */
   public static boolean sameUrl( String first, String second ) {
      if( first == null || second == null ) {
         // When either side is null the other must be null too; non-null input never normalizes to
         // null.
         return first == second;
      }
      return normalizeUrl( first ).equals( normalizeUrl( second ) );
   }
}
