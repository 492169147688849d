/*
 * Binding with no variables for a merged layout whose views are filled by the view that holds
 * them.
 */
package com.lanmetra.thechurchapp.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Binding of media_album_view (merged into MediaAlbumView, which fills its views itself). No variables.
 */
public class MediaAlbumViewBinding extends VariableBinding
{
    public MediaAlbumViewBinding(DataBindingComponent component, View[] roots)
    {
        // Passing no BR ids makes setVariable return false for every id.
        super(component, roots);
    }

    @Override
    protected void bindViews()
    {
        // Nothing bound: MediaAlbumView sets the artwork and download indicator.
    }
}
