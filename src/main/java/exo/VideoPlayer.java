package exo;

import android.content.Context;
import android.os.Looper;
import android.view.SurfaceView;

import com.google.android.exoplayer2.SimpleExoPlayer;

import captions.CueListener;

/**
 * The player that shows video: an ExoPlayer, with the surface and caption calls under the names the
 * video frame uses. It is driven from the main thread. Its video listeners are VideoSizeListeners.
 */
public class VideoPlayer extends SimpleExoPlayer {

    public VideoPlayer(Context context) {
        super(new SimpleExoPlayer.Builder(context).setLooper(Looper.getMainLooper()));
    }

    public void setSurfaceView(SurfaceView surfaceView) {
        setVideoSurfaceView(surfaceView);
    }

    /**
     * Does nothing unless surfaceView is the surface the player draws on.
     */
    public void clearSurfaceView(SurfaceView surfaceView) {
        clearVideoSurfaceView(surfaceView);
    }

    public void addCueListener(CueListener listener) {
        addTextOutput(listener);
    }

    public void removeCueListener(CueListener listener) {
        removeTextOutput(listener);
    }
}
