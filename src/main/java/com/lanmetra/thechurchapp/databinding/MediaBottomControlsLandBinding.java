/*
 * Reuses MediaBottomControlsBinding's variables and bindViews unchanged; only the inflated layout
 * variant differs.
 */
package com.lanmetra.thechurchapp.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Binding of the layout-land/media_bottom_controls variant.
 */
public class MediaBottomControlsLandBinding extends MediaBottomControlsBinding
{
    public MediaBottomControlsLandBinding(DataBindingComponent component, View root)
    {
        super(component, root);
    }
}
