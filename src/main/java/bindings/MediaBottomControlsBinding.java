package bindings;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import com.lanmetra.thechurchapp.BR;

/**
 * Binding of media_bottom_controls (the player's bottom controls; land and sw720dp variants
 * extend it). Variables: mediaPlayback.
 */
public class MediaBottomControlsBinding extends VariableBinding
{
    public MediaBottomControlsBinding(DataBindingComponent component, View root)
    {
        super(component, root, BR.mediaPlayback);
    }

    @Override
    protected void bindViews()
    {
        // TODO(MEDIA): the controls' views and the variables MediaBottomControls sets on them.
    }
}
