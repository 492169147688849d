/*
 * Hosts the video surface, aspect-ratio frame and subtitle view for the shared
 * PlaybackController's ExoPlayer. updateAttachState reads the controller's state to decide whether
 * this view should be bound to the controller's player, and setPlayer moves the surface and
 * listeners between players. A weakly referencing listener feeds video size and subtitle cues back
 * into the frame. release unbinds the player before clearing the view references.
 */
package com.lanmetra.thechurchapp.media;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.lanmetra.util.PlayerState;
import com.lanmetra.util.ViewUtils;
import com.google.android.exoplayer2.video.VideoListener;
import com.lanmetra.thechurchapp.BR;
import com.lanmetra.thechurchapp.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class MediaVideoFrame extends FrameLayout {

    private SurfaceView surfaceView;
    private AspectRatioFrameLayout contentFrame;
    private SubtitleView subtitleView;
    private FrameListener listener;
    private SimpleExoPlayer player;
    /**
     * NONE is the initial state; updateAttachState also sets it again to force the next call to
     * treat the state as changed.
     */
    private AttachState attachState = AttachState.NONE;

    public enum AttachState
    {
        NONE,
        ATTACHED,
        DETACHED
    }

    public MediaVideoFrame(Context context, AttributeSet ats)
    {
        super(context, ats);
        init();
    }

    /**
     * Static, with a weak reference, so the listener registered on the player does not keep the
     * view alive.
     */
    private static final class FrameListener implements VideoListener, TextOutput
    {
        private WeakReference<MediaVideoFrame> frameRef;

        FrameListener(MediaVideoFrame frame)
        {
            frameRef = new WeakReference<>(frame);
        }

        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio)
        {
            MediaVideoFrame frame = frameRef.get();
            if(frame != null && getContentFrame(frame)!=null)
            {
                // Display aspect is width times pixel aspect over height, or 1 when height is 0;
                // for example, 1920x1080 with ratio 1 gives about 1.78.
                float aspectRatio = height == 0 ? 1 : (width * pixelWidthHeightRatio) / height;
                getContentFrame(frame).setAspectRatio(aspectRatio);
            }
        }

        @Override
        public void onSurfaceSizeChanged(int width, int height) {}

        @Override
        public void onRenderedFirstFrame()
        {
            PlaybackController.getInstance().setVideoRendered(true);
        }

        @Override
        public void onCues(List cues)
        {
            MediaVideoFrame frame = frameRef.get();
            if(frame != null && getSubtitleView(frame)!=null)
                getSubtitleView(frame).setCues(cues);
        }
    }

    private void init()
    {
        if(isInEditMode())
        {
            ViewUtils.inflatePreview(R.layout.media_video_frame, this, getContext());
            return;
        }

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewDataBinding binding = DataBindingUtil.inflate(inflater, R.layout.media_video_frame, this, true);
        binding.setVariable(BR.mediaPlayback, PlaybackController.getInstance());

        ViewUtils.applyMarginPercent(binding, R.dimen.sdw_margin_percent_default);

        // The listener is created before any player can be set, because setPlayer registers it.
        listener = new FrameListener(this);
        contentFrame = findViewById(com.google.android.exoplayer2.ui.R.id.exo_content_frame);
        surfaceView = findViewById(R.id.surface_view);
        subtitleView = findViewById(com.google.android.exoplayer2.ui.R.id.exo_subtitles);

        // Subtitles use the system caption style and text size.
        if(subtitleView!=null) {
            subtitleView.setUserDefaultStyle();
            subtitleView.setUserDefaultTextSize();
        }
    }

    public void release()
    {
        // The player loses the listeners and surface first, while both are still set.
        setPlayer(null);
        listener = null;
        contentFrame = null;
        // Cues are cleared while subtitleView is still set; the field is nulled right after.
        subtitleView.setCues(null);
        surfaceView = null;
        subtitleView = null;
        player = null;
    }

    public void updateAttachState()
    {
        //determine if subtitles are enabled
        ViewUtils.setVisible(subtitleView, PlaybackController.getInstance().areSubtitlesEnabled());

        //determine if the video frame should be visible
        AttachState prevAttachState = attachState;
        // Loading means the controller is preparing but not yet prepared; no video is shown then.
        boolean isLoading = PlaybackController.getInstance().isPreparing && !PlaybackController.getInstance().isPrepared();
        boolean showVideo = !isLoading;

        // Attached needs video shown, the controller's showsVideo flag, a current item and local
        // playback; if any of these is missing the frame is detached.
        AttachState newAttachState = showVideo && PlaybackController.getInstance().showsVideo && PlaybackController.getInstance().getCurrentItem() != null && PlaybackController.getInstance().isLocalPlayback() ? AttachState.ATTACHED : AttachState.DETACHED;
        attachState = newAttachState;

        // Binding only when the controller's player differs avoids re-registering listeners on
        // every call; detaching unbinds any bound player.
        if (attachState == AttachState.ATTACHED && newAttachState != null && getPlayer() != PlaybackController.getInstance().getPlayer()) {
            //set the player on the view
            setPlayer(PlaybackController.getInstance().getPlayer());
        }
        else if(attachState == AttachState.DETACHED && getPlayer() != null)
        {
            setPlayer(null);
        }

        // Nothing more happens while loading or when the state did not change.
        if(!showVideo || prevAttachState==attachState)
            return;

        //the state was newly attached - refresh the attach state of the view
        PlayerState playerState = PlaybackController.getInstance().getState();
        if( attachState == AttachState.ATTACHED &&
            playerState != PlayerState.Paused &&
            playerState != PlayerState.Started)
        {
            // A new attach while the player is neither Paused nor Started resets to NONE, so the
            // next call sees a change again and repeats this check.
            attachState = AttachState.NONE;
        }
    }

    private SimpleExoPlayer getPlayer() {
        return player;
    }

    public void setPlayer(SimpleExoPlayer player)
    {
        // Setting the same player again does nothing; otherwise the old player loses the listener,
        // text output and surface before the new one gets them.
        if (this.player != player)
        {
            if (this.player != null)
            {
                this.player.removeVideoListener(listener);
                this.player.removeTextOutput(listener);
                this.player.clearVideoSurfaceView(surfaceView);
            }
            this.player = player;
            if (player != null)
            {
                player.setVideoSurfaceView(surfaceView);
                player.addVideoListener(listener);
                player.addTextOutput(listener);
            }
        }
    }

    /**
     * Static accessors let the static listener reach the frame's fields through its weak
     * reference.
     */
    private static AspectRatioFrameLayout getContentFrame(MediaVideoFrame mediaVideoFrame) {
        return mediaVideoFrame.contentFrame;
    }

    private static SubtitleView getSubtitleView(MediaVideoFrame mediaVideoFrame) {
        return mediaVideoFrame.subtitleView;
    }
}
