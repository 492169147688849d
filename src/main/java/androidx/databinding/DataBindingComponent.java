package androidx.databinding;

/**
 * The component interface of binding adapters. The data-binding compiler writes it, with a getter
 * for each adapter class that has instance binding adapters; the app has none.
 */
public interface DataBindingComponent
{
}
