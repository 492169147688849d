/*
 * Map screen for a LocationsHandler. initializeMapController creates a LocationsMapController
 * once, tied to Glide for this fragment and to the current activity. Later calls keep that
 * controller and only refresh its activity and request manager. initializeContent sets the title
 * from the handler, initializes the controller and shows the content.
 */
package com.lanmetra.thechurchapp.handlers.location;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.widgets.tcaMapView.TCAMapFragment;
import com.bumptech.glide.Glide;

@SuppressLint("ValidFragment")
public class LocationsMapFragment extends TCAMapFragment {
    private static final String TAG = "LocationsMapFragment";

    public LocationsMapFragment() { }

    public LocationsMapFragment(NavigationHandler handler) {
        super(handler);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle onSavedInstanceState) {
        return createMapControllerView(onSavedInstanceState);
    }

    @Override
    protected void initializeMapController() {
        // No controller is created when the fragment has no handler.
        if (handler != null) {
            if (mapController == null) {
                mapController = new LocationsMapController(Glide.with(this), ((LocationsHandler) handler), getActivity());
            } else {
                mapController.setActivity(getActivity());
                mapController.setRequestManager(Glide.with(this));
            }
        }
    }

    @Override
    public void initializeContent() {
        setTitle(handler.getTitle());
        mapController.initialize();
        showContent();
    }
}
