/*
 * Bottom control bar of the media player. It inflates its data-bound layout, wires each button to
 * the shared PlaybackController, and pushes the controller's speed, captions and video request
 * plus the scrubbing flag into the binding through refreshState. A runnable posted while the view
 * is attached calls refreshState every 500 ms, so the display follows playback. The seek bar seeks
 * the controller only when the user lets go. The speed sheet it opens is kept so dismissDialogs
 * can close it.
 */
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
import com.lanmetra.thechurchapp.BR;
import com.lanmetra.thechurchapp.R;

/**
 * Controls view at the bottom of the audio/video player, bound to the shared PlaybackController
 * (binding variable mediaPlayback). The layout has a variant for landscape and for tablets.
 */
public class MediaBottomControls extends ConstraintLayout {
	private ViewDataBinding binding;
	private SpeedControlSheet speedSheet;
	private boolean isScrubbing = false;

	/**
	 * While shown, the position is refreshed every half second.
	 */
	private final Runnable positionTick = new Runnable() {
		// Reposts itself after each run, so it loops until onDetachedFromWindow removes it. For
		// example, a view attached for 3 seconds refreshes about 7 times, the first at once.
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
		// The layout editor gets a plain preview with no binding, so binding stays null and
		// refreshState does nothing there.
		if (isInEditMode()) {
			ViewUtils.inflatePreview(R.layout.media_bottom_controls, this, getContext());
			return;
		}

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		binding = DataBindingUtil.inflate(inflater, R.layout.media_bottom_controls, this, true);
		// The layout reads the controller through this variable, and the other variables are set
		// in refreshState.
		binding.setVariable(BR.mediaPlayback, PlaybackController.getInstance());

		final PlaybackController controller = PlaybackController.getInstance();
		findViewById(R.id.media_play_pause_button).setOnClickListener(v -> controller.togglePlayPause());
		findViewById(R.id.media_seek_back_button).setOnClickListener(v -> controller.rewind());
		findViewById(R.id.media_seek_forward_button).setOnClickListener(v -> controller.fastForward());
		findViewById(R.id.media_previous_button).setOnClickListener(v -> controller.playPrevious());
		findViewById(R.id.media_next_button).setOnClickListener(v -> controller.playNext());
		findViewById(R.id.media_captions_button).setOnClickListener(v -> controller.setSubtitlesEnabled(!controller.areSubtitlesEnabled()));
		findViewById(R.id.media_audio_video_button).setOnClickListener(v -> switchAudioVideo(controller));
		findViewById(R.id.media_speed_button).setOnClickListener(v -> {
			// A new sheet is made on each tap and replaces the stored reference, so dismissDialogs
			// closes only the latest.
			speedSheet = new SpeedControlSheet(getContext());
			// Refreshes so the speed label shows the speed chosen in the sheet.
			speedSheet.setOnDismissListener(dialog -> refreshState());
			speedSheet.show();
		});
		((SeekBar) findViewById(R.id.media_seek_bar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Dragging only redraws the controls, and the controller is not sought until the
				// touch ends.
				if (fromUser) refreshState();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Set before the refresh so the layout sees scrubbing while the thumb is held.
				isScrubbing = true;
				refreshState();
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				isScrubbing = false;
				// The bar's progress is passed as is to seekTo, which takes milliseconds.
				controller.seekTo(seekBar.getProgress());
				refreshState();
			}
		});

		// Gives the first draw the controller's state before the tick starts.
		refreshState();
	}

	/**
	 * Plays the current item again, from where it is, in the other medium.
	 */
	private void switchAudioVideo(PlaybackController controller) {
		PlaylistItem item = controller.getCurrentItem();
		if (item != null) {
			// The position is saved first because startPlayback resumes from the item's saved
			// position, so the new medium continues where the old one was.
			controller.setItemPosition(item, controller.getPosition());
			// Flips what is shown, not what was requested. An item with no video plays audio with
			// showsVideo false, so a tap there requests video.
			controller.videoRequested = !controller.showsVideo;
			controller.videoMode = controller.videoRequested;
			// Lets the item pick its audio or video media again for the new mode before
			// startPlayback replaces the old player.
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
		// Removed before super so the loop stops with the view.
		removeCallbacks(positionTick);
		super.onDetachedFromWindow();
	}

	/**
	 * Shows the controller's current state on the controls.
	 */
	public void refreshState() {
		if (binding != null) {
			PlaybackController controller = PlaybackController.getInstance();
			binding.setVariable(BR.isScrubbing, isScrubbing);
			binding.setVariable(BR.speed, controller.getPlaybackSpeed());
			binding.setVariable(BR.captionsEnabled, controller.areSubtitlesEnabled());
			binding.setVariable(BR.requestsVideo, controller.videoRequested);
			// invalidateAll plus executePendingBindings redraws every binding now, including those
			// reading mediaPlayback, rather than on the next frame.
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
