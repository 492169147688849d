/*
 * Names the twelve states that media playback code can track.
 */
package com.lanmetra.util;

public enum PlayerState {
   End,
   Error,
   Idle,
   Initialized,
   Paused,
   PlaybackCompleted,
   PlaybackLocationChanged,
   Prepared,
   Preparing,
   Started,
   Stopped,
   Seeking
}
