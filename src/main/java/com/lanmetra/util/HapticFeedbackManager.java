/*
 * Holds one process-wide flag; it is volatile, so a value written on one thread is seen by readers
 * on other threads.
 */
package com.lanmetra.util;

/**
 * Global "a task started by a tap is running" flag.
 */
public abstract class HapticFeedbackManager {

   private static volatile boolean performingTask = false;

   public static void setPerformingTask( boolean performing ) {
      performingTask = performing;
   }
}
