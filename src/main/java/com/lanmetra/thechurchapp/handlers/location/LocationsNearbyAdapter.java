/*
 * Binds one Location to a nearby-list row. Base binding runs first, then the checked state, the
 * title as content description, the title, the display address and a formatted distance.
 */
package com.lanmetra.thechurchapp.handlers.location;

import android.content.Context;
import android.view.View;

import com.lanmetra.thechurchapp.dataObjects.BaseArrayAdapter;
import com.lanmetra.util.LocationUtil;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.widgets.CheckableFrameLayout;

import java.util.List;

import com.lanmetra.thechurchapp.R;

public class LocationsNearbyAdapter extends BaseArrayAdapter {
    /**
     * Only rows that are CheckableFrameLayout show this. The default -1 leaves every row
     * unchecked.
     */
    public int selectedPosition = -1;

	public LocationsNearbyAdapter(Context context, View.OnClickListener listener, int rowItemResourceId, List<Location> items) {
		super(context, listener, rowItemResourceId, items, null);
	}

	@Override
	protected void bindItemView(int position, View view, Object item) {
		bindLocationView(position, view, (Location) item);
	}

	protected void bindLocationView(int position, View view, Location location) {
		super.bindItemView(position, view, location);

		if (view instanceof CheckableFrameLayout) {
			((CheckableFrameLayout) view).setChecked(selectedPosition == position);
		}

		final String distance;
        final float distanceFromLocation = LocationUtil.distanceFromFeedLocation(location);
        // A negative distance means it is unknown, and the distance text is then set to null.
        if (distanceFromLocation < 0.0F) {
			distance = null;
		} else {
        	distance = LocationUtil.formatDistance(distanceFromLocation);
		}

		view.setContentDescription(location.title);
        ViewUtils.setText(view, R.id.title, location.title, false);
        ViewUtils.setText(view, R.id.address, location.getDisplayAddress(), false);
		ViewUtils.setText(view, R.id.distance, distance, true);
	}
}
