package bindings;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import com.lanmetra.thechurchapp.BR;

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
        // TODO(MEDIA): fit the content frame inside sdwRelativeMargin while the player shows video.
    }
}
