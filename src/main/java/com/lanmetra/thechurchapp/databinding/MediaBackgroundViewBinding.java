/*
 * Binding with no variables for a merged layout that its containing view fills itself.
 */
package com.lanmetra.thechurchapp.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Binding of media_background_view (merged into MediaBackgroundView, which fills its views itself).
 * No variables.
 */
public class MediaBackgroundViewBinding extends VariableBinding
{
    public MediaBackgroundViewBinding(DataBindingComponent component, View[] roots)
    {
        // With no BR ids listed, every setVariable call is rejected.
        super(component, roots);
    }

    @Override
    protected void bindViews()
    {
        // Nothing bound: MediaBackgroundView sets the image and colour.
    }
}
