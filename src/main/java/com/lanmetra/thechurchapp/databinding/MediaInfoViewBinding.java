/*
 * Applies the screen-relative margin as equal padding on all four sides of the info view.
 */
package com.lanmetra.thechurchapp.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import com.lanmetra.thechurchapp.BR;

/**
 * Binding of media_info_view (inside MediaInfoView, which sets the title and subtitle itself;
 * the land variant extends it). Variables: mediaPlayback, sdwRelativeMargin.
 */
public class MediaInfoViewBinding extends VariableBinding
{
    public MediaInfoViewBinding(DataBindingComponent component, View root)
    {
        // mediaPlayback is accepted and stored, but bindViews reads only the margin, which is 0
        // until set.
        super(component, root, BR.mediaPlayback, BR.sdwRelativeMargin);
    }

    @Override
    protected void bindViews()
    {
        // The album view and texts keep the margin on every side.
        int margin = sdwMargin(getRoot(), getVariable(BR.sdwRelativeMargin));
        getRoot().setPadding(margin, margin, margin, margin);
    }
}
