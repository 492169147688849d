package bindings;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import com.lanmetra.thechurchapp.BR;

/**
 * Binding of settings_icon_header (the icon header of the settings screen, inflated by
 * HeaderView). Variables: headerItem, palette.
 */
public class SettingsIconHeaderBinding extends VariableBinding
{
    public SettingsIconHeaderBinding(DataBindingComponent component, View root)
    {
        super(component, root, BR.headerItem, BR.palette);
    }

    @Override
    protected void bindViews()
    {
        // TODO(ACCOUNT): show the headerItem's icon and title on header_content in the palette's colours.
    }
}
