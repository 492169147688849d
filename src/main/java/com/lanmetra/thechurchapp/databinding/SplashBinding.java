/*
 * Binding with no variables, so setVariable rejects every id and running the bindings changes
 * nothing.
 */
package com.lanmetra.thechurchapp.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Binding of splash. No variables.
 */
public class SplashBinding extends VariableBinding
{
    public SplashBinding(DataBindingComponent component, View root)
    {
        super(component, root);
    }

    @Override
    protected void bindViews()
    {
        // Nothing bound.
    }
}
