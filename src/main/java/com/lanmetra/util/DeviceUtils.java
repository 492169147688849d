/*
 * Answers questions about the running device for layout choices and for describing the device: its
 * type, screen resolution and UTC offset. Nearly every method reads TheChurchApp.getAppContext(),
 * so the application must already exist when they are called. Nothing is cached, and each call
 * reads the current configuration, so results follow rotation and display changes. The
 * isAndroidAuto flag is set from outside and changes only what getDeviceType reports.
 */
package com.lanmetra.util;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.lanmetra.thechurchapp.TheChurchApp;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Device facts: tablet or phone, screen sizes, system insets, car mode.
 */
public abstract class DeviceUtils {

   // Smallest width (dp) from which a device counts as a tablet.
   private static final int TABLET_MIN_WIDTH_DP = 600;
   // Width to height ratio from which a screen counts as wide (16:9 is 1.78, 4:3 is 1.33).
   private static final float WIDE_SCREEN_RATIO = 1.5f;

   /**
    * Set while the app runs for Android Auto (the car media service).
    */
   public static boolean isAndroidAuto = false;

   public static boolean isTablet() {
      return isTablet( TheChurchApp.getAppContext() );
   }

   public static boolean isTablet( Context context ) {
      // A null context falls back to the application context. smallestScreenWidthDp does not
      // change with rotation, so a phone 411 dp wide stays a phone in landscape, because 411 <
      // 600.
      Context c = context != null ? context : TheChurchApp.getAppContext();
      return c.getResources().getConfiguration().smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP;
   }

   public static DisplayMetrics getDisplayMetrics() {
      return TheChurchApp.getAppContext().getResources().getDisplayMetrics();
   }

   public static int getScreenWidth() {
      return getDisplayMetrics().widthPixels;
   }

   public static boolean isWideScreen( int width, int height ) {
      // A zero height would make the float division give infinity and count as wide, so it returns
      // false instead. For example, 1920x1080 gives 1.78 and is wide, while 1024x768 gives 1.33
      // and is not.
      return height > 0 && (float) width / height >= WIDE_SCREEN_RATIO;
   }

   /**
    * The status, navigation and cutout insets of the window the view is in; empty before the
    * view is attached.
    */
   public static Rect getSystemInsets( View decorView ) {
      // getRootWindowInsets returns null until the view is attached to a window, which gives an
      // all-zero Rect.
      WindowInsetsCompat insets = decorView != null ? ViewCompat.getRootWindowInsets( decorView ) : null;
      if( insets == null ) {
         return new Rect();
      }
      // Asking for both types at once returns their combined insets per side, so a cutout deeper
      // than the status bar still counts in the top value.
      Insets bars = insets.getInsets( WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout() );
      return new Rect( bars.left, bars.top, bars.right, bars.bottom );
   }

   /**
    * Image width to request for full-width artwork: the screen width.
    */
   public static int getDefaultImageSize() {
      return getScreenWidth();
   }

   /**
    * Size to request for square artwork: the shorter screen side.
    */
   public static int getPreferredImageSize() {
      DisplayMetrics metrics = getDisplayMetrics();
      // For 1080x2340 this gives 1080 in portrait and in landscape, so the requested size does not
      // change with rotation.
      return Math.min( metrics.widthPixels, metrics.heightPixels );
   }

   public static String getDeviceType() {
      // The car check comes first, so a tablet running Android Auto reports "car".
      if( isAndroidAuto ) {
         return "car";
      }
      return isTablet() ? "tablet" : "phone";
   }

   /**
    * Pixels, width by height of the current orientation, e.g. "1080x2340".
    */
   public static String getScreenResolution() {
      DisplayMetrics metrics = getDisplayMetrics();
      return metrics.widthPixels + "x" + metrics.heightPixels;
   }

   /**
    * Offset from UTC now, e.g. "+01:00" or "-05:30".
    */
   public static String getTimezoneOffset() {
      // getOffset at the current instant includes daylight saving time. Milliseconds become whole
      // minutes, so -19800000 ms gives -330.
      int minutes = TimeZone.getDefault().getOffset( System.currentTimeMillis() ) / 60000;
      // The sign is taken separately and abs is applied before dividing, so -330 becomes "-05:30"
      // rather than a negative hour and minute. Locale.US keeps the digits ASCII.
      return String.format( Locale.US, "%s%02d:%02d", minutes < 0 ? "-" : "+", Math.abs( minutes ) / 60, Math.abs( minutes ) % 60 );
   }
}
