/*
 * Formats a date for display with the default locale's built-in date styles; each call builds its
 * own DateFormat in a local variable, so no formatter is kept between calls or shared between
 * threads.
 */
package com.lanmetra.util;

import java.text.DateFormat;
import java.util.Date;

public abstract class DateFormatUtil {

   /**
    * The date in the device's locale ("Dec 15, 2024"), with the time when includeTime is set
    * ("Dec 15, 2024, 8:40 PM"); null for a null date.
    */
   public static String formatDate( Date date, boolean includeTime ) {
      if( date == null ) {
         return null;
      }
      // The SHORT time style gives hours and minutes only, never seconds.
      DateFormat format = includeTime
            ? DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.SHORT )
            : DateFormat.getDateInstance( DateFormat.MEDIUM );
      return format.format( date );
   }
}
