/*
 * List screen for a LocationsHandler, used when LocationUtil's provider is not GOOGLE.
 * initializeContent sorts the handler's locations, binds them through a LocationsNearbyAdapter and
 * asks for the device location so the list can be sorted again once it arrives. A tap stores the
 * tapped location's index in the handler and calls the handler's navigate. onDestroy clears the
 * adapter field, which turns a late location callback into a no-op.
 */
package com.lanmetra.thechurchapp.handlers.location;

import android.annotation.SuppressLint;
import android.view.View;

import com.lanmetra.thechurchapp.handlers.common.HandlerListFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.LocationUtil;
import com.lanmetra.thechurchapp.R;

@SuppressLint("ValidFragment")
public class LocationsNearbyFragment extends HandlerListFragment {
    private static final String TAG = "LocationsNearbyFragment";

    private LocationsNearbyAdapter adapter;

    public LocationsNearbyFragment() { }

    public LocationsNearbyFragment(NavigationHandler handler) {
        super(handler);
    }


    @Override
    public void initializeContent() {
        final LocationsHandler locationsHandler = (LocationsHandler) handler;

        locationsHandler.sortLocations();
        // On tablets the adapter is rebuilt each time, while elsewhere an existing adapter just
        // receives the list again.
        if (DeviceUtils.isTablet(getActivity())) {
            adapter = null;
        }
        if (adapter != null) {
            adapter.setItems(locationsHandler.getLocations());
        } else {
            adapter = new LocationsNearbyAdapter(getActivity(), this, getRowLayoutResourceId(), locationsHandler.getLocations());
        }
        setRecyclerViewAdapter(adapter);

        // Re-sort the list once the device location is known
        LocationUtil.getInstance().getLocation(new LocationUtil.LocationCallback() {
            @Override
            public String getNotificationId() {
                return "handler_locations";
            }

            // Errors are ignored, so without a device location the list keeps its first sort.
            @Override
            public void onError(String message) {
            }

            @Override
            public void onLocation(android.location.Location location) {
                // The handler's list is sorted in place, then the adapter is told to redraw.
                locationsHandler.sortLocations();
                // The adapter is gone once the fragment is destroyed.
                LocationsNearbyAdapter locationsAdapter = adapter;
                if (locationsAdapter != null) {
                    locationsAdapter.notifyDataSetChanged();
                }
            }
        });

        showContent();
    }

    @Override
    public void onClick(View v) {
        if (!canClickItem(v)) {
            return;
        }
        final Location location = (Location) v.getTag();
        final LocationsHandler locationsHandler = (LocationsHandler) handler;
        // Location does not override equals, so indexOf matches by identity and gives -1 if the
        // object isn't in the list. The handler goes straight to detail only when the provider is
        // NONE and the index is at least 0.
        locationsHandler.selectedIndex = locationsHandler.getLocations().indexOf(location);
        locationsHandler.navigate(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        adapter = null;
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.locations_nearby;
    }

    @Override
    public int getRowLayoutResourceId() {
        return R.layout.location_item;
    }
}
