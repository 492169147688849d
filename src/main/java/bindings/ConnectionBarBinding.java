package bindings;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.lanmetra.thechurchapp.BR;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;

/**
 * Binding of connection_bar (the bar a HandlerFragment shows over its content while the
 * connection is down). Variables: connectionBarData, palette.
 */
public class ConnectionBarBinding extends VariableBinding
{
    public ConnectionBarBinding(DataBindingComponent component, View root)
    {
        super(component, root, BR.connectionBarData, BR.palette);
    }

    @Override
    protected void bindViews()
    {
        TextView bar = (TextView) getRoot();
        ColorPalette palette = (ColorPalette) getVariable(BR.palette);
        if (palette != null && palette.block != null)
            bar.setBackgroundColor(palette.getBlockColor());
        if (palette != null && palette.blockAccent != null)
            bar.setTextColor(palette.getBlockAccentColor());

        // TODO(FRAME): show connectionBarData (visible, busy, limited, text as given to
        // ApplicationInstance.showConnectionBar by ConnectivityMonitor) and rebind when it changes.
    }
}
