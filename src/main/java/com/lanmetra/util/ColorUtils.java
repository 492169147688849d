/*
 * Parses palette hex strings into ARGB ints, with 0 as the result for missing or invalid text. It
 * formats ints back, sets alpha and scales brightness. It also compares colours by contrast ratio
 * or by closeness per channel, both ignoring alpha.
 */
package com.lanmetra.util;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.Log;

/**
 * Colour parsing and comparison. Palette colours are hex strings; 0 stands for "no colour".
 */
public abstract class ColorUtils {

   // Largest per-channel difference at which two colours still count as the same.
   private static final int SIMILAR_CHANNEL_DELTA = 16;
   // Smallest contrast ratio (1..21) at which two colours count as different enough.
   private static final double MIN_CONTRAST_RATIO = 1.5;

   /**
    * "#RRGGBB", "#AARRGGBB" or a colour name; null or invalid input gives 0.
    */
   public static int parseColor( String hex ) {
      if( TextUtil.isBlank( hex ) ) {
         return 0;
      }
      try {
         // Surrounding spaces are trimmed first. An unknown name or bad hex makes Color.parseColor
         // throw, which is logged and turned into 0, the same value as a valid "#00000000".
         return Color.parseColor( hex.trim() );
      } catch( IllegalArgumentException e ) {
         Log.w( "ColorUtils", "Invalid colour: " + hex );
      }
      return 0;
   }

   /**
    * "#AARRGGBB", the form parseColor reads back.
    */
   public static String fromColorInt( int color ) {
      // Eight hex digits keep the alpha. For example 0xFF112233, a negative int, prints as its
      // two's-complement form "#FF112233".
      return String.format( "#%08X", color );
   }

   public static int withAlpha( int color, float alpha ) {
      // Alpha is clamped to 0..1 and rounded, e.g. 0.5 gives round(127.5) = 128. The RGB bits are
      // kept and the old alpha replaced.
      int a = Math.round( Math.max( 0f, Math.min( 1f, alpha ) ) * 255 );
      return ( color & 0x00FFFFFF ) | ( a << 24 );
   }

   /**
    * Scales the RGB channels by factor, e.g. 0.8 darkens by a fifth; alpha is kept.
    */
   public static int adjustColor( int color, float factor ) {
      // Each channel is capped at 255 for factors above 1, e.g. red 200 × 1.5 = 300 becomes 255.
      return Color.argb( Color.alpha( color ),
            Math.min( 255, Math.round( Color.red( color ) * factor ) ),
            Math.min( 255, Math.round( Color.green( color ) * factor ) ),
            Math.min( 255, Math.round( Color.blue( color ) * factor ) ) );
   }

   public static ColorStateList toColorStateList( int color ) {
      return ColorStateList.valueOf( color );
   }

   /**
    * Whether the two colours differ enough to tell apart (contrast ratio of their opaque forms).
    */
   public static boolean hasSufficientContrast( int color, int other ) {
      // Both colours are forced opaque, so alpha is ignored and androidx's calculateContrast never
      // gets a translucent background, which it rejects. Black against white scores 21, and
      // identical colours score 1.
      return androidx.core.graphics.ColorUtils.calculateContrast( color | 0xFF000000, other | 0xFF000000 ) >= MIN_CONTRAST_RATIO;
   }

   /**
    * Near-equal: every RGB channel within a small distance.
    */
   public static boolean isSimilarColor( int color, int other ) {
      // Alpha is not compared. #101010 and #202020 differ by 16 per channel and count as similar;
      // #202020 and #000000 differ by 32 and do not.
      return Math.abs( Color.red( color ) - Color.red( other ) ) <= SIMILAR_CHANNEL_DELTA
            && Math.abs( Color.green( color ) - Color.green( other ) ) <= SIMILAR_CHANNEL_DELTA
            && Math.abs( Color.blue( color ) - Color.blue( other ) ) <= SIMILAR_CHANNEL_DELTA;
   }
}
