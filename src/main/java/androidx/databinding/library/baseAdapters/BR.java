/*
 * Holds only the _all id, 0, which data binding uses to mean every property.
 */
package androidx.databinding.library.baseAdapters;

/**
 * Variable ids of the data-binding adapters library (written by hand; no data-binding compiler).
 */
public class BR
{
    public static final int _all = 0;
}
