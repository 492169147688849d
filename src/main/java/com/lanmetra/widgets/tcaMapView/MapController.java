/*
 * Base for screens built around one TCAMapView, which is created with the controller and kept for
 * the controller's whole life. The activity is taken from the context when the context is one, and
 * can also be set later; the Glide request manager is supplied from outside.
 */
package com.lanmetra.widgets.tcaMapView;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.bumptech.glide.RequestManager;

/**
 * Owns one map view and builds the screen around it. Subclasses build the view in createView and
 * fill it in initialize, once the handler has data.
 */
public abstract class MapController {
	protected Context context;
	protected Activity activity;
	protected RequestManager requestManager;
	protected TCAMapView mapView;

	public MapController(Context context) {
		this.context = context;
		if (context instanceof Activity) {
			activity = (Activity) context;
		}
		mapView = new TCAMapView(context);
	}

	public abstract View createView();

	public abstract void initialize();

	/**
	 * Centres the map on the position at its zoom level.
	 */
	public void setStartPosition(MapPosition position) {
		// The view keeps this same MapPosition object, so later edits to it take effect at the
		// next layout.
		mapView.setPosition(position);
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void setRequestManager(RequestManager requestManager) {
		this.requestManager = requestManager;
	}
}
