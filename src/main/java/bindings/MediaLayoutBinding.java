package bindings;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import com.lanmetra.thechurchapp.BR;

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
        // TODO(MEDIA): lay the top and bottom controls inside systemUIInsets and sdwRelativeMargin, and
        // show the gradients and the video shutter by the mediaPlayback state.
    }
}
