/*
 * Adds the app's own binder mapper to the merged mapper, so binding lookups reach the app's
 * layouts.
 */
package androidx.databinding;

/**
 * The mapper DataBindingUtil creates. The data-binding compiler writes this class; without the
 * compiler it is written here, adding the app's mapper.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper
{
    DataBinderMapperImpl()
    {
        addMapper(new com.lanmetra.thechurchapp.DataBinderMapperImpl());
    }
}
