/*
 * Subclasses pass the BR ids their layout uses. setVariable stores a value only for those ids,
 * marks the binding dirty and requests a rebind. When the library then runs the bindings,
 * executeBindings clears the flag and calls the subclass's bindViews, which reads the values back
 * with getVariable.
 */
package com.lanmetra.thechurchapp.databinding;

import android.util.SparseArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Base of the bindings written by hand in place of the data-binding compiler's output. It keeps
 * each variable of its layout by BR id, and shows them on the views when the bindings run.
 */
public abstract class VariableBinding extends ViewDataBinding
{
    private final int[] variableIds;
    private final SparseArray<Object> variables = new SparseArray<>();
    private boolean dirty;

    protected VariableBinding(DataBindingComponent component, View root, int... variableIds)
    {
        // Zero observed local fields, matching onFieldChange, which never reports a change.
        super(component, root, 0);
        this.variableIds = variableIds;
        // The layout tag only told the mapper which variant this is; cleared as generated code does.
        root.setTag(null);
        // Ties the binding to its root so the library can find it from the view.
        setRootTag(root);
        // Marks the binding dirty so the first pass shows the initial, unset state.
        invalidateAll();
    }

    protected VariableBinding(DataBindingComponent component, View[] roots, int... variableIds)
    {
        super(component, roots[0], 0);
        this.variableIds = variableIds;
        roots[0].setTag(null);
        setRootTag(roots);
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, Object value)
    {
        for (int id : variableIds)
        {
            if (id == variableId)
            {
                variables.put(variableId, value);
                // dirty is read and written only while holding the binding's lock.
                synchronized (this)
                {
                    dirty = true;
                }
                // Tells observers of the binding itself which variable changed.
                notifyPropertyChanged(variableId);
                requestRebind();
                return true;
            }
        }
        // Not a variable of this layout.
        return false;
    }

    protected Object getVariable(int variableId)
    {
        return variables.get(variableId);
    }

    @Override
    public void invalidateAll()
    {
        synchronized (this)
        {
            dirty = true;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings()
    {
        synchronized (this)
        {
            return dirty;
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId)
    {
        // No observed fields (local field count 0).
        return false;
    }

    @Override
    protected void executeBindings()
    {
        synchronized (this)
        {
            // Cleared before bindViews, so a variable set during the bind marks the binding dirty
            // again.
            dirty = false;
        }
        bindViews();
    }

    /**
     * A sdwRelativeMargin (percent of the screen's smallest width, as ViewUtils.applyMarginPercent
     * sets it) in pixels; 0 while unset.
     */
    protected static int sdwMargin(View view, Object percent)
    {
        // Any value that is not a Float, null included, gives 0.
        if (!(percent instanceof Float))
            return 0;
        android.content.res.Resources res = view.getResources();
        // For example, a smallest width of 360 dp, density 2 and 5 percent give 360 × 2 × 5 / 100
        // = 36 pixels, with any fraction cut off.
        return (int) (res.getConfiguration().smallestScreenWidthDp * res.getDisplayMetrics().density * (Float) percent / 100f);
    }

    /** Shows the current variables on the layout's views. */
    protected abstract void bindViews();
}
