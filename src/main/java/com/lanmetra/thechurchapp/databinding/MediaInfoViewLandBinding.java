/*
 * Reuses MediaInfoViewBinding's variables and padding logic; only the inflated layout variant
 * differs.
 */
package com.lanmetra.thechurchapp.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Binding of the layout-land/media_info_view variant.
 */
public class MediaInfoViewLandBinding extends MediaInfoViewBinding
{
    public MediaInfoViewLandBinding(DataBindingComponent component, View root)
    {
        super(component, root);
    }
}
