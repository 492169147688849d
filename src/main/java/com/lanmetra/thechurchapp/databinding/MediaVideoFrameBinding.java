/*
 * Sets the video frame's side margins from the screen-relative margin while video is shown.
 */
package com.lanmetra.thechurchapp.databinding;

import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingComponent;

import com.lanmetra.thechurchapp.BR;
import com.lanmetra.thechurchapp.media.PlaybackController;

/**
 * Binding of media_video_frame (merged into MediaVideoFrame). Variables: mediaPlayback,
 * sdwRelativeMargin.
 */
public class MediaVideoFrameBinding extends VariableBinding
{
    public MediaVideoFrameBinding(DataBindingComponent component, View[] roots)
    {
        super(component, roots, BR.mediaPlayback, BR.sdwRelativeMargin);
    }

    @Override
    protected void bindViews()
    {
        // Video fills the frame but keeps the margin at the sides.
        int margin = sdwMargin(getRoot(), getVariable(BR.sdwRelativeMargin));
        PlaybackController playback = (PlaybackController) getVariable(BR.mediaPlayback);
        View content = getRoot();
        // Only margin-aware layout params can take the margins; with other params the frame is
        // left untouched.
        if (content.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)
        {
            // Audio only, or no controller, means no side margin.
            int side = playback != null && playback.showsVideo ? margin : 0;
            ((ViewGroup.MarginLayoutParams) content.getLayoutParams()).setMargins(side, 0, side, 0);
            // The params are changed in place, so a layout pass must be requested for them to
            // apply.
            content.requestLayout();
        }
    }
}
