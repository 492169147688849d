/*
 * Builds a play id by joining the install id and the current time in milliseconds with a dot.
 */
package helpers;

import com.lanmetra.util.AppUtil;

/**
 * Media helper for the React Native side.
 */
public abstract class MediaHelper {

   /**
    * "<installId>.<millis>", the form of PlayTrackingData's play ids.
    */
   public static String createPlayId() {
      return AppUtil.getUserInstallId() + "." + System.currentTimeMillis();
   }
}
