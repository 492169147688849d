/*
 * Hands view creation to a MapController. createMapControllerView asks the subclass for a
 * controller, frees the controller's map view from any old parent, and uses the controller's view
 * as the content root.
 */
package com.lanmetra.widgets.tcaMapView;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * Stand-in for a map fragment of the Google Maps SDK, which cannot be had here: a handler
 * fragment whose view is the one its MapController builds, with the map drawn by TCAMapView
 * (a plain background with the pins as marker views, no tiles). Subclasses make the controller
 * in initializeMapController and return createMapControllerView from onCreateView.
 */
@SuppressLint("ValidFragment")
public class TCAMapFragment extends HandlerFragment {
	protected MapController mapController;

	/**
	 * The system recreates the fragment through this no-argument constructor, so no handler is
	 * passed then; the ValidFragment lint check is suppressed for the constructor below.
	 */
	public TCAMapFragment() { }

	public TCAMapFragment(NavigationHandler handler) {
		super(handler);
	}

	/**
	 * Makes or refreshes the controller; without one the fragment has no view.
	 */
	protected View createMapControllerView(Bundle savedInstanceState) {
		initializeMapController();
		if (mapController == null) {
			return null;
		}
		// The instance is retained, so a controller kept from an earlier view must give up its map
		// view before building the new screen around it.
		ViewGroup parent = (ViewGroup) mapController.mapView.getParent();
		if (parent != null) {
			// A view can have only one parent, so adding the map view to a new screen without
			// removing it first would throw.
			parent.removeView(mapController.mapView);
		}
		contentRootView = mapController.createView();
		return contentRootView;
	}

	protected void initializeMapController() {
		// let derived class create the controller
	}
}
