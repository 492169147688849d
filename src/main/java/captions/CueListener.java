package captions;

import com.google.android.exoplayer2.text.TextOutput;

/**
 * The caption cues the player renders (ExoPlayer's TextOutput: onCues).
 */
public interface CueListener extends TextOutput {
}
