/*
 * Maps layout resource ids and view tags to data binding classes for nine bound layouts.
 * getDataBinder looks up the layout in layoutBindingIds to get a case number, then checks the root
 * view's tag to pick the exact binding class, since one layout can have landscape or sw720dp
 * variants with distinct bindings. getLayoutId goes the other way, from tag to layout id, and
 * convertBrIdToString names bindable property ids. collectDependencies adds the base adapters
 * mapper alongside this one.
 */
package com.lanmetra.thechurchapp;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;


import com.lanmetra.thechurchapp.databinding.ConnectionBarBinding;
import com.lanmetra.thechurchapp.databinding.MediaAlbumViewBinding;
import com.lanmetra.thechurchapp.databinding.MediaBackgroundViewBinding;
import com.lanmetra.thechurchapp.databinding.MediaBottomControlsBinding;
import com.lanmetra.thechurchapp.databinding.MediaBottomControlsLandBinding;
import com.lanmetra.thechurchapp.databinding.MediaBottomControlsSw720dpBinding;
import com.lanmetra.thechurchapp.databinding.MediaInfoViewBinding;
import com.lanmetra.thechurchapp.databinding.MediaInfoViewLandBinding;
import com.lanmetra.thechurchapp.databinding.MediaLayoutBinding;
import com.lanmetra.thechurchapp.databinding.MediaVideoFrameBinding;
import com.lanmetra.thechurchapp.databinding.SettingsIconHeaderBinding;
import com.lanmetra.thechurchapp.databinding.SplashBinding;

public class DataBinderMapperImpl extends DataBinderMapper
{
    /**
     * Keys are R.layout ids and values are the case numbers 1 to 9 used in the switches below.
     * SparseIntArray.get returns 0 for a layout not listed, which both getDataBinder overloads
     * answer with null.
     */
    private static final SparseIntArray layoutBindingIds = new SparseIntArray(9);
    static
    {
        layoutBindingIds.put(R.layout.connection_bar, 1);
        layoutBindingIds.put(R.layout.media_album_view, 2);
        layoutBindingIds.put(R.layout.media_background_view, 3);
        layoutBindingIds.put(R.layout.media_bottom_controls, 4);
        layoutBindingIds.put(R.layout.media_info_view, 5);
        layoutBindingIds.put(R.layout.media_layout, 6);
        layoutBindingIds.put(R.layout.media_video_frame, 7);
        layoutBindingIds.put(R.layout.settings_icon_header, 8);
        layoutBindingIds.put(R.layout.splash, 9);
    }

    @Override
    public List collectDependencies()
    {
        // The list holds one entry, the data binding library's base adapters mapper.
        ArrayList list = new ArrayList(1);
        list.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return list;
    }

    @Override
    public String convertBrIdToString(int id)
    {
        // Returns null for an id outside 0 to 20, as SparseArray.get does for a missing key.
        return (String) BindingPropertyNames.propertyNamesById.get(id);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layout)
    {
        // Example: R.layout.media_info_view gives 5, which selects the media_info_view case; a
        // layout not put in the static block gives 0 and falls through to return null.
        int id = layoutBindingIds.get(layout);
        if(id > 0)
        {
            Object o = view.getTag();
            // The tag names the resource folder and file that was inflated. Without it the variant
            // cannot be chosen, so this fails at once rather than guess a binding class.
            if(o == null)
            {
                throw new RuntimeException("view must have a tag");
            } else
            {
                // Cases 1, 4, 5, 8 and 9 pass the single root view. Cases 2, 3, 6 and 7 wrap it in
                // a one-element array because those bindings take an array of roots. Every case
                // either returns a binding or throws when the tag does not match.
                switch(id)
                {
                case 1:
                    if ("layout/connection_bar_0".equals(o))
                    {
                        return new ConnectionBarBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for connection_bar is invalid. Received: " + o);

                case 2:
                    if("layout/media_album_view_0".equals(o))
                        return new MediaAlbumViewBinding(component, new View[] {view});
                    else
                        throw new IllegalArgumentException("The tag for media_album_view is invalid. Received: " + o);

                case 3:
                    if("layout/media_background_view_0".equals(o))
                    {
                        return new MediaBackgroundViewBinding(component, new View[] {
                            view
                        });
                    } else
                    {
                        throw new IllegalArgumentException("The tag for media_background_view is invalid. Received: " + o);
                    }

                case 4:
                    // One layout id, three binding classes. The tag tells which folder was
                    // inflated: "layout-land/media_bottom_controls_0" yields
                    // MediaBottomControlsLandBinding, and the sw720dp tag yields the Sw720dp
                    // binding.
                    if("layout-sw720dp/media_bottom_controls_0".equals(o))
                        return new MediaBottomControlsSw720dpBinding(component, view);
                    else
                    if("layout/media_bottom_controls_0".equals(o))
                        return new MediaBottomControlsBinding(component, view);
                    else
                    if("layout-land/media_bottom_controls_0".equals(o))
                        return new MediaBottomControlsLandBinding(component, view);
                    else
                        throw new IllegalArgumentException("The tag for media_bottom_controls is invalid. Received: " + o);

                case 5:
                    // Same pattern with two variants, default and landscape.
                    if("layout/media_info_view_0".equals(o))
                        return new MediaInfoViewBinding(component, view);
                    else
                    if("layout-land/media_info_view_0".equals(o))
                        return new MediaInfoViewLandBinding(component, view);
                    else
                        throw new IllegalArgumentException("The tag for media_info_view is invalid. Received: " + o);

                case 6:
                    if("layout/media_layout_0".equals(o))
                    {
                        return new MediaLayoutBinding(component, new View[] {
                            view
                        });
                    } else
                    {
                        throw new IllegalArgumentException("The tag for media_layout is invalid. Received: " + o);
                    }

                case 7:
                    if("layout/media_video_frame_0".equals(o))
                    {
                        return new MediaVideoFrameBinding(component, new View[] {
                            view
                        });
                    } else
                    {
                        throw new IllegalArgumentException("The tag for media_video_frame is invalid. Received: " + o);
                    }

                case 8:
                    if("layout/settings_icon_header_0".equals(o))
                    {
                        return new SettingsIconHeaderBinding(component, view);
                    } else
                    {
                        throw new IllegalArgumentException("The tag for settings_icon_header is invalid. Received: " + o);
                    }

                case 9:
                    if("layout/splash_0".equals(o))
                    {
                        return new SplashBinding(component, view);
                    } else
                    {
                        throw new IllegalArgumentException("The tag for splash is invalid. Received: " + o);
                    }
                }
            }
        }
        // Reached only when the layout is not in layoutBindingIds; a listed layout with a wrong
        // tag throws instead.
        return null;
    }

    @Override
    public int getLayoutId(String tag)
    {
        // A null tag gives 0, the value meaning no known layout.
        if (tag == null)
            return 0;

        // Several tags share one id: all three media_bottom_controls tags give
        // R.layout.media_bottom_controls. An unknown tag also gives 0.
        Integer layoutId = (Integer) LayoutTags.layoutIdsByTag.get(tag);
        return layoutId != null ? layoutId.intValue() : 0;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layout)
    {
        // Null or empty arrays return null before views[0] is read.
        if (views == null || views.length == 0)
            return null;

        int id = layoutBindingIds.get(layout);
        if (id > 0)
        {
            Object o = views[0].getTag();
            if (o == null)
                throw new RuntimeException("view must have a tag");

            // Only layouts whose bindings accept several root views are built here. Layouts 4, 5,
            // 8 and 9 get null from this overload and have bindings only in the single-view one.
            switch (id)
            {
            case 2:
                if ("layout/media_album_view_0".equals(o))
                    return new MediaAlbumViewBinding(component, views);
                else
                    throw new IllegalArgumentException("The tag for media_album_view is invalid. Received: " + o);

            case 3:
                if ("layout/media_background_view_0".equals(o))
                    return new MediaBackgroundViewBinding(component, views);
                else
                    throw new IllegalArgumentException("The tag for media_background_view is invalid. Received: " + o);

            case 6:
                if ("layout/media_layout_0".equals(o))
                    return new MediaLayoutBinding(component, views);
                else
                    throw new IllegalArgumentException("The tag for media_layout is invalid. Received: " + o);

            case 7:
                if ("layout/media_video_frame_0".equals(o))
                    return new MediaVideoFrameBinding(component, views);
                else
                    throw new IllegalArgumentException("The tag for media_video_frame is invalid. Received: " + o);

            case 4:
            case 5:
            case 8:
            case 9:
            default:
                return null;
            }
        } else
        {
            return null;
        }
    }

    /**
     * Bindable property names indexed by property id. Id 0 is "_all", the entry that stands for
     * every property at once.
     */
    private static abstract class BindingPropertyNames
    {

        static final SparseArray propertyNamesById;

        static
        {
            // Capacity 21 matches the ids 0 to 20 put below.
            propertyNamesById = new SparseArray(21);
            propertyNamesById.put(0, "_all");
            propertyNamesById.put(1, "captionsEnabled");
            propertyNamesById.put(2, "connectionBarData");
            propertyNamesById.put(3, "expandable");
            propertyNamesById.put(4, "expanded");
            propertyNamesById.put(5, "hasSubtitle");
            propertyNamesById.put(6, "headerItem");
            propertyNamesById.put(7, "isPopupMenuActive");
            propertyNamesById.put(8, "isScrubbing");
            propertyNamesById.put(9, "mediaPlayback");
            propertyNamesById.put(10, "palette");
            propertyNamesById.put(11, "pictureInPictureActive");
            propertyNamesById.put(12, "requestsVideo");
            propertyNamesById.put(13, "sdwRelativeMargin");
            propertyNamesById.put(14, "speed");
            propertyNamesById.put(15, "state");
            propertyNamesById.put(16, "subtitle");
            propertyNamesById.put(17, "systemUIInsets");
            propertyNamesById.put(18, "text");
            propertyNamesById.put(19, "title");
            propertyNamesById.put(20, "visible");
        }
    }

    /**
     * Reverse lookup from a view tag to its layout id, used by getLayoutId. It holds twelve tags
     * for nine layouts because of the landscape and sw720dp variants.
     */
    private static abstract class LayoutTags
    {

        static final HashMap layoutIdsByTag;

        static
        {
            layoutIdsByTag = new HashMap(12);
            layoutIdsByTag.put("layout/connection_bar_0", R.layout.connection_bar);
            layoutIdsByTag.put("layout/media_album_view_0", R.layout.media_album_view);
            layoutIdsByTag.put("layout/media_background_view_0", R.layout.media_background_view);
            layoutIdsByTag.put("layout-sw720dp/media_bottom_controls_0", R.layout.media_bottom_controls);
            layoutIdsByTag.put("layout/media_bottom_controls_0", R.layout.media_bottom_controls);
            layoutIdsByTag.put("layout-land/media_bottom_controls_0", R.layout.media_bottom_controls);
            layoutIdsByTag.put("layout/media_info_view_0", R.layout.media_info_view);
            layoutIdsByTag.put("layout-land/media_info_view_0", R.layout.media_info_view);
            layoutIdsByTag.put("layout/media_layout_0", R.layout.media_layout);
            layoutIdsByTag.put("layout/media_video_frame_0", R.layout.media_video_frame);
            layoutIdsByTag.put("layout/settings_icon_header_0", R.layout.settings_icon_header);
            layoutIdsByTag.put("layout/splash_0", R.layout.splash);
        }
    }

}
