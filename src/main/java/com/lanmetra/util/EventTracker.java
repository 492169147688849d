/*
 * Accepts event labels and values and discards them.
 */
package com.lanmetra.util;

public abstract class EventTracker {

   public static void logEvent( String label, String value ) {
      // No-op
   }
}
