/*
 * Lays out the media controls around the system bars and styles them for video or audio. It finds
 * its views through the container that the merged layout was added to.
 */
package com.lanmetra.thechurchapp.databinding;

import android.graphics.Rect;
import android.view.View;
import android.widget.ImageView;

import androidx.databinding.DataBindingComponent;

import com.lanmetra.thechurchapp.BR;
import com.lanmetra.thechurchapp.R;
import com.lanmetra.thechurchapp.media.PlaybackController;
import com.lanmetra.util.ViewUtils;

/**
 * Binding of media_layout (merged into MediaControlsView). Variables: mediaPlayback,
 * systemUIInsets (android.graphics.Rect), sdwRelativeMargin.
 */
public class MediaLayoutBinding extends VariableBinding
{
    public MediaLayoutBinding(DataBindingComponent component, View[] roots)
    {
        super(component, roots, BR.mediaPlayback, BR.systemUIInsets, BR.sdwRelativeMargin);
    }

    @Override
    protected void bindViews()
    {
        // The layout's views are merged into MediaControlsView, the parent of the first one.
        View root = (View) getRoot().getParent();
        PlaybackController playback = (PlaybackController) getVariable(BR.mediaPlayback);
        Rect insets = (Rect) getVariable(BR.systemUIInsets);
        // No insets yet means an empty Rect, that is, no extra padding.
        if (insets == null)
            insets = new Rect();
        int margin = sdwMargin(root, getVariable(BR.sdwRelativeMargin));

        // The controls stay clear of the system bars and keep the margin at the sides.
        View top = root.findViewById(R.id.top_controls);
        // For example, a left inset of 0, a right inset of 48 and a margin of 24 give horizontal
        // padding of 24 and 72. Only the top bar takes the top inset, and only the bottom bar the
        // bottom one.
        top.setPadding(insets.left + margin, insets.top, insets.right + margin, 0);
        View bottom = root.findViewById(R.id.bottom_controls);
        bottom.setPadding(insets.left + margin, 0, insets.right + margin, insets.bottom);

        // Video gets the dark bottom gradient, and the shutter until its first frame.
        if (playback != null)
        {
            ((ImageView) root.findViewById(R.id.media_bottom_gradient)).setImageResource(playback.hasVideo
                    ? R.drawable.nowplaying_bottom_controls_gradient_dark : R.drawable.nowplaying_bottom_controls_gradient_light);
            // The shutter covers the video until the controller reports it hidden; without a
            // controller, the gradient and shutter keep their last state.
            ViewUtils.setVisible(root.findViewById(R.id.video_shutter_view), !playback.isShutterHidden());
        }
    }
}
