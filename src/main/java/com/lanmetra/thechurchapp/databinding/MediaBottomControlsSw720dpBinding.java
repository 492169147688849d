/*
 * Reuses MediaBottomControlsBinding's variables and bindViews unchanged; only the inflated layout
 * variant differs.
 */
package com.lanmetra.thechurchapp.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Binding of the layout-sw720dp/media_bottom_controls variant.
 */
public class MediaBottomControlsSw720dpBinding extends MediaBottomControlsBinding
{
    public MediaBottomControlsSw720dpBinding(DataBindingComponent component, View root)
    {
        super(component, root);
    }
}
