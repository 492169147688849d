/*
 * Redraws the player's bottom controls from a PlaybackController and four display variables each
 * time the bindings run. Play state, playlist neighbours, seek position and times, speed, captions
 * and the audio/video switch are all read fresh from the controller or the variables; nothing is
 * cached between runs.
 */
package com.lanmetra.thechurchapp.databinding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.lanmetra.thechurchapp.BR;
import com.lanmetra.thechurchapp.R;
import com.lanmetra.thechurchapp.media.PlaybackController;
import com.lanmetra.util.SpeedFormatter;
import com.lanmetra.util.TextUtils;
import com.lanmetra.util.ViewUtils;

/**
 * Binding of media_bottom_controls (the player's bottom controls; land and sw720dp variants
 * extend it). Variables: mediaPlayback, isScrubbing, speed, captionsEnabled, requestsVideo.
 */
public class MediaBottomControlsBinding extends VariableBinding
{
    public MediaBottomControlsBinding(DataBindingComponent component, View root)
    {
        super(component, root, BR.mediaPlayback, BR.isScrubbing, BR.speed, BR.captionsEnabled, BR.requestsVideo);
    }

    @Override
    protected void bindViews()
    {
        View root = getRoot();
        PlaybackController playback = (PlaybackController) getVariable(BR.mediaPlayback);
        // Without a controller nothing is touched, so the views keep whatever the layout or the
        // last run set.
        if (playback == null)
            return;

        // Play/pause shows what a tap does; previous and next only where the playlist has an item.
        ImageButton playPause = root.findViewById(R.id.media_play_pause_button);
        playPause.setImageResource(playback.isPlaying() ? R.drawable.button_notification_pause : R.drawable.button_notification_play);
        playPause.setContentDescription(playback.isPlaying() ? "Pause" : "Play");
        root.findViewById(R.id.media_previous_button).setEnabled(playback.hasPrevious());
        root.findViewById(R.id.media_next_button).setEnabled(playback.hasNext());

        // The seek bar follows the position, except while it is dragged, when the times show the dragged one.
        SeekBar seekBar = root.findViewById(R.id.media_seek_bar);
        int duration = playback.getDuration();
        seekBar.setEnabled(playback.isSeekable());
        // During a drag, the progress is the dragged position and the max stays as last set.
        if (!Boolean.TRUE.equals(getVariable(BR.isScrubbing)))
        {
            seekBar.setMax(duration);
            seekBar.setProgress(playback.getPosition());
        }
        // Clamped to the duration so the remaining time never goes below zero; for example,
        // duration 90 and progress 30 show 30 elapsed and -60 remaining.
        int position = Math.min(seekBar.getProgress(), duration);
        ((TextView) root.findViewById(R.id.media_elapsed_text)).setText(TextUtils.formatDuration(position, 1000));
        ((TextView) root.findViewById(R.id.media_remaining_text)).setText("-" + TextUtils.formatDuration(duration - position, 0));

        // An unset speed is formatted as 1.
        Float speed = (Float) getVariable(BR.speed);
        ((TextView) root.findViewById(R.id.media_speed_button)).setText(SpeedFormatter.format(speed != null ? speed : 1f));

        // Captions belong to video; the switch to the other medium only to items that have both.
        View captions = root.findViewById(R.id.media_captions_button);
        ViewUtils.setVisible(captions, playback.showsVideo);
        captions.setSelected(Boolean.TRUE.equals(getVariable(BR.captionsEnabled)));
        TextView audioVideo = root.findViewById(R.id.media_audio_video_button);
        ViewUtils.setVisible(audioVideo, playback.isAudioVideoSwitchEnabled());
        // The label names the medium a tap switches to: with video requested, it reads Audio.
        audioVideo.setText(Boolean.TRUE.equals(getVariable(BR.requestsVideo)) ? "Audio" : "Video");
    }
}
