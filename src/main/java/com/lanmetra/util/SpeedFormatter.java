/*
 * Formats a speed with up to two decimals plus "x", using the default locale's decimal separator;
 * 1.25f gives "1.25x".
 */
package com.lanmetra.util;

import java.text.DecimalFormat;

/**
 * Playback speeds as the player shows them: "0.5x", "1x", "1.5x".
 */
public abstract class SpeedFormatter {

   public static String format( float speed ) {
      return new DecimalFormat( "0.##" ).format( speed ) + "x";
   }
}
