/*
 * Shows one location's detail on a map-fragment screen. onCreateView takes the map controller view
 * from the base class, and initializeMapController builds a LocationDetailView for the handler's
 * selected location. initializeContent then sets the screen title from that location and
 * initialises the controller.
 */
package com.lanmetra.thechurchapp.handlers.location;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanmetra.widgets.tcaMapView.TCAMapFragment;

/**
 * The detail screen of the handler's selected location, built by LocationDetailView.
 */
@SuppressLint("ValidFragment")
public class LocationDetailFragment extends TCAMapFragment {
    private static final String TAG = "LocationDetailFragment";

    public LocationDetailFragment() { }

    public LocationDetailFragment(LocationsHandler handler) {
        super(handler);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle onSavedInstanceState) {
        return createMapControllerView(onSavedInstanceState);
    }

    @Override
    protected void initializeMapController() {
        // A new view for each created view, since it holds the activity it was built with.
        Location location = handler != null ? ((LocationsHandler) handler).getSelectedItem() : null;
        // With no handler or no selection no controller is made, and initializeContent then only
        // calls showContent.
        if (location != null) {
            mapController = new LocationDetailView(location, getActivity());
        }
    }

    @Override
    public void initializeContent() {
        if (mapController != null) {
            // The title is read from the handler again here; it is not kept from when the
            // controller was created.
            setTitle(((LocationsHandler) handler).getSelectedItem().title);
            mapController.initialize();
        }
        showContent();
    }
}
