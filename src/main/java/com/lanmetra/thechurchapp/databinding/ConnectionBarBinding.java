/*
 * Shows the connection bar from two variables: the palette sets its colours, and the bar data sets
 * its text and whether it is shown. When the data is Observable, the binding registers a callback
 * on it, so every property change invalidates and rebinds the bar. setVariable moves that callback
 * from the old data to the new data before storing the value.
 */
package com.lanmetra.thechurchapp.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.Observable;

import com.lanmetra.thechurchapp.BR;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.util.ApplicationInstance;

import java.lang.ref.WeakReference;

/**
 * Binding of connection_bar (the bar a HandlerFragment shows over its content while the
 * connection is down). Variables: connectionBarData, palette.
 */
public class ConnectionBarBinding extends VariableBinding
{
    /**
     * There is one callback per binding, so the same instance can be removed from old data and
     * added to new data.
     */
    private final DataCallback dataCallback = new DataCallback(this);

    public ConnectionBarBinding(DataBindingComponent component, View root)
    {
        super(component, root, BR.connectionBarData, BR.palette);
    }

    @Override
    protected void bindViews()
    {
        TextView bar = (TextView) getRoot();
        ColorPalette palette = (ColorPalette) getVariable(BR.palette);
        // Colours are set only when the palette defines them; otherwise the layout's own colours
        // stay.
        if (palette != null && palette.block != null)
            bar.setBackgroundColor(palette.getBlockColor());
        if (palette != null && palette.blockAccent != null)
            bar.setTextColor(palette.getBlockAccentColor());

        // The text ConnectivityMonitor gives already tells a limited or connecting state.
        ApplicationInstance.ConnectionBarData data = (ApplicationInstance.ConnectionBarData) getVariable(BR.connectionBarData);
        // Missing data hides the bar and clears its text.
        bar.setVisibility(data != null && data.visible ? View.VISIBLE : View.GONE);
        bar.setText(data != null ? data.text : null);
    }

    /**
     * Rebinds whenever the connection bar data changes (ApplicationInstance.showConnectionBar).
     */
    @Override
    public boolean setVariable(int variableId, Object value)
    {
        if (variableId == BR.connectionBarData)
        {
            // Without the removal, the previous data would keep rebinding this bar after being
            // replaced.
            Object old = getVariable(BR.connectionBarData);
            if (old instanceof Observable)
                ((Observable) old).removeOnPropertyChangedCallback(dataCallback);
            if (value instanceof Observable)
                ((Observable) value).addOnPropertyChangedCallback(dataCallback);
        }
        return super.setVariable(variableId, value);
    }

    /**
     * Holds the binding weakly, since the data outlives the screens that show it.
     */
    private static class DataCallback extends Observable.OnPropertyChangedCallback
    {
        private final WeakReference<ConnectionBarBinding> bindingRef;

        DataCallback(ConnectionBarBinding binding)
        {
            bindingRef = new WeakReference<>(binding);
        }

        @Override
        public void onPropertyChanged(Observable sender, int propertyId)
        {
            ConnectionBarBinding binding = bindingRef.get();
            // invalidateAll schedules a full rebind that reads the data afresh. Once the binding
            // is gone, the callback removes itself so the data stops calling it.
            if (binding != null)
                binding.invalidateAll();
            else
                sender.removeOnPropertyChangedCallback(this);
        }
    }
}
