package video;

import com.google.android.exoplayer2.video.VideoListener;

/**
 * Video size, surface size and first-frame events of the player (ExoPlayer's VideoListener, whose
 * 4-argument onVideoSizeChanged the player still calls in 2.14).
 */
public interface VideoSizeListener extends VideoListener {
}
