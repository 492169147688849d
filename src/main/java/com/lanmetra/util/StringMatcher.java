/*
 * Compares a token with an expected value, ignoring surrounding whitespace and letter case.
 */
package com.lanmetra.util;

public abstract class StringMatcher {

   /**
    * Case-insensitive match of a token such as a token type ("bearer" matches "Bearer"); null never matches.
    */
   public static boolean matches( String value, String expected ) {
      // Only value is trimmed, so expected must already be bare text.
      return value != null && value.trim().equalsIgnoreCase( expected );
   }
}
