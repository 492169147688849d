package com.lanmetra.thechurchapp.media;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.SeekBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.util.ViewUtils;
import res.LayoutIds;
import res.ViewIds;

/**
 * Controls view at the bottom of the audio/video player, bound to the shared PlaybackController
 * (binding variable 9, mediaPlayback). The layout has a variant for landscape and for tablets.
 */
public class MediaBottomControls extends ConstraintLayout {
	private ViewDataBinding binding;
	private SpeedControlSheet speedSheet;
	private boolean isScrubbing = false;

	/**
	 * While shown, the position is refreshed every half second.
	 */
	private final Runnable positionTick = new Runnable() {
		@Override
		public void run() {
			refreshState();
			postDelayed(this, 500);
		}
	};

	public MediaBottomControls(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonInit();
	}

	private void commonInit() {
		if (isInEditMode()) {
			ViewUtils.inflatePreview(LayoutIds.media_bottom_controls, this, getContext());
			return;
		}

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		binding = DataBindingUtil.inflate(inflater, LayoutIds.media_bottom_controls, this, true);
		binding.setVariable(9, PlaybackController.getInstance());

		final PlaybackController controller = PlaybackController.getInstance();
		findViewById(ViewIds.media_play_pause_button).setOnClickListener(v -> controller.togglePlayPause());
		findViewById(ViewIds.media_seek_back_button).setOnClickListener(v -> controller.rewind());
		findViewById(ViewIds.media_seek_forward_button).setOnClickListener(v -> controller.fastForward());
		findViewById(ViewIds.media_previous_button).setOnClickListener(v -> controller.playPrevious());
		findViewById(ViewIds.media_next_button).setOnClickListener(v -> controller.playNext());
		findViewById(ViewIds.media_captions_button).setOnClickListener(v -> controller.setSubtitlesEnabled(!controller.areSubtitlesEnabled()));
		findViewById(ViewIds.media_audio_video_button).setOnClickListener(v -> switchAudioVideo(controller));
		findViewById(ViewIds.media_speed_button).setOnClickListener(v -> {
			speedSheet = new SpeedControlSheet(getContext());
			speedSheet.setOnDismissListener(dialog -> refreshState());
			speedSheet.show();
		});
		((SeekBar) findViewById(ViewIds.media_seek_bar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) refreshState();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				isScrubbing = true;
				refreshState();
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				isScrubbing = false;
				controller.seekTo(seekBar.getProgress());
				refreshState();
			}
		});

		refreshState();
	}

	/**
	 * Plays the current item again, from where it is, in the other medium.
	 */
	private void switchAudioVideo(PlaybackController controller) {
		PlaylistItem item = controller.getCurrentItem();
		if (item != null) {
			controller.setItemPosition(item, controller.getPosition());
			controller.videoRequested = !controller.showsVideo;
			controller.videoMode = controller.videoRequested;
			item.resetActiveMediaItem();
			controller.startPlayback();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		post(positionTick);
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(positionTick);
		super.onDetachedFromWindow();
	}

	/**
	 * Shows the controller's current state on the controls.
	 */
	public void refreshState() {
		if (binding != null) {
			PlaybackController controller = PlaybackController.getInstance();
			binding.setVariable(8, isScrubbing);
			binding.setVariable(14, controller.getPlaybackSpeed());
			binding.setVariable(1, controller.areSubtitlesEnabled());
			binding.setVariable(12, controller.videoRequested);
			binding.invalidateAll();
			binding.executePendingBindings();
		}
	}

	/**
	 * Closes the sheets the controls opened (playback speed), e.g. when the controls lock.
	 */
	public void dismissDialogs() {
		if (speedSheet != null) {
			speedSheet.dismiss();
			speedSheet = null;
		}
	}
}
