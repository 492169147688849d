/*
 * Fills the settings icon header from a navigation item and colours it from the palette; either
 * variable may be unset.
 */
package com.lanmetra.thechurchapp.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.lanmetra.thechurchapp.BR;
import com.lanmetra.thechurchapp.R;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.ImageLoader;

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
        View root = getRoot();
        // Both variables are read on each run, so changing either one redraws the whole header.
        NavigationItem headerItem = (NavigationItem) getVariable(BR.headerItem);
        ColorPalette palette = (ColorPalette) getVariable(BR.palette);
        TextView title = root.findViewById(R.id.title);
        ImageView icon = root.findViewById(R.id.title_icon);

        // The item's name and icon (its largest image, else the icon url) on the palette's primary colour.
        title.setText(headerItem != null ? headerItem.getName() : null);
        String iconUrl = null;
        if (headerItem != null)
            iconUrl = headerItem.images != null ? headerItem.images.getOptimalUrlString(-1, 0, null) : headerItem.icon;
        // No url hides the icon rather than leaving an empty slot.
        icon.setVisibility(iconUrl != null ? View.VISIBLE : View.GONE);
        if (iconUrl != null)
            ImageLoader.loadImage(icon, iconUrl, false);
        // Without a palette, the layout's colours stay.
        if (palette != null)
        {
            root.findViewById(R.id.collapsing_background).setBackgroundColor(palette.getPrimaryColor());
            title.setTextColor(palette.getPrimaryAccentColor());
        }
    }
}
