package com.lanmetra.thechurchapp.media;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.lanmetra.util.ViewUtils;
import res.LayoutIds;

/**
 * Controls view at the bottom of the audio/video player, bound to the shared PlaybackController
 * (binding variable 9, mediaPlayback). The layout has a variant for landscape and for tablets.
 */
public class MediaBottomControls extends ConstraintLayout {
	private ViewDataBinding binding;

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

		refreshState();
	}

	/**
	 * Shows the controller's current state on the controls.
	 */
	public void refreshState() {
		// TODO(MEDIA) play/pause, seek bar (isScrubbing), speed, captions and audio/video switch
		if (binding != null) {
			binding.invalidateAll();
		}
	}

	/**
	 * Closes the sheets the controls opened (playback speed), e.g. when the controls lock.
	 */
	public void dismissDialogs() {
		// TODO(MEDIA) dismiss the SpeedControlSheet once the speed button opens it
	}
}
