/*
 * Builds the detail screen for one Location: a fixed map near the place, a header with title,
 * address and a directions button, and a list of detail rows. createView inflates the layout and
 * then runs setupMap, bindInfoSection and addFieldItems on it in that order. The map widget,
 * mapView, comes from MapController and is inserted into the layout. The same object listens for
 * clicks on the directions button and on navigable rows, and onClick tells them apart by view id.
 */
package com.lanmetra.thechurchapp.handlers.location;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import com.lanmetra.thechurchapp.dataObjects.FieldItem;
import com.lanmetra.thechurchapp.handlers.browser.ExternalBrowserHandler;
import com.lanmetra.thechurchapp.handlers.browser.InternalBrowserHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.system.PhoneHandler;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.widgets.TypefaceTextView;
import com.lanmetra.widgets.tcaMapView.MapController;
import com.lanmetra.widgets.tcaMapView.MapPosition;

import java.util.Arrays;
import java.util.List;

import com.lanmetra.thechurchapp.R;

public class LocationDetailView extends MapController implements View.OnClickListener {
	private Context context;
	private Location location;

	public LocationDetailView(Location location, Context context) {
		super(context);
		this.location = location;
		this.context = context;
	}

	@Override
	public View createView() {
        // The layout is inflated with no parent. Each later step looks up its children by id in v,
        // so they all need this layout.
        View v = ViewUtils.inflate(R.layout.location_detail, null, context);
		setupMap(v);
		bindInfoSection(v);
		addFieldItems(v);
		return v;
	}

	@Override
	public void initialize() {

	}

	private void setupMap(View v) {
		// The camera starts offset from the place: +0.001 in latitude and -0.0075 in longitude.
		// Example: a place at (40.0, -75.0) starts the map at (40.001, -75.0075), zoom 14.
		MapPosition startPosition = new MapPosition();
		startPosition.latitude = location.getLatitude() + 0.001;
		startPosition.longitude = location.getLongitude() - 0.0075;
		startPosition.zoom = 14;
		setStartPosition(startPosition);
		// The map is disabled and given this location as its only pin.
		mapView.setEnabled(false);
		mapView.setLocationPins(Arrays.asList(location));

		Resources res = context.getResources();
		boolean isPortrait = res.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		if (isPortrait) {
			// 16:9 aspect ratio
			mapView.setHeightRatio(0.5625f);
		} else {
			// 40:28 aspect ratio
			mapView.setWidthRatio(0.7f);
		}

        ViewGroup mapContainer = (ViewGroup) v.findViewById(R.id.mapContainer);
		// Index 0 places the map ahead of any children the container already has in the layout.
		mapContainer.addView(mapView, 0);
	}

	private void bindInfoSection(View v) {
        View infoView = v.findViewById(R.id.infoContainer);
        ViewUtils.setText(infoView, R.id.title, location.title, true);
        // The header shows the single-line complete address, while the rows below show the
        // multi-line display address.
        ViewUtils.setText(infoView, R.id.address, location.getCompleteAddress(), true);
        infoView.findViewById(R.id.directions).setOnClickListener(this);
	}

	/**
	 * The address row is added first, then one detail_item row per field item in list order.
	 */
	private void addFieldItems(View v) {
		addAddressItem(v);

		ViewGroup container = (ViewGroup) v.findViewById(R.id.itemsContainer);
		List<FieldItem> items = location.getItems();
		if (items != null) {
			for (FieldItem item : items) {
                View itemView = ViewUtils.inflate(R.layout.detail_item, null, context);

				ViewUtils.setText(itemView, R.id.title, item.getName(), false);
                ViewUtils.setText(itemView, R.id.subtitle, item.subtitle, false);
				// A row with an empty subtitle gets the title-only style.
				if (StringUtils.isEmpty(item.subtitle)) {
					// no subtitle text
                    ViewUtils.setTitleOnlyStyle(itemView, R.id.title);
				}

				// Only items with a navigation handler are made clickable. The item is stored as
				// the tag so onClick can get it back, and the subtitle is coloured opaque blue
				// (0xFF1D8DFE).
				NavigationHandler navHandler = item.getNavigationHandler();
				if (navHandler != null) {
                    itemView.setTag(item);
                    itemView.setClickable(true);
                    itemView.setOnClickListener(this);

                    TypefaceTextView rightTextView = (TypefaceTextView) itemView.findViewById(R.id.subtitle);
                    rightTextView.setTextColor(0xFF1D8DFE);
					// The single-line and fading-edge treatment is applied only to browser and
					// phone handlers.
					if (navHandler instanceof ExternalBrowserHandler || navHandler instanceof InternalBrowserHandler || navHandler instanceof PhoneHandler) {
						// Single line so the fading edge shows at the end of long text
						rightTextView.setSingleLine(true);
						rightTextView.setFadingEdge(TypefaceTextView.FadingEdge.HORIZONTAL);
					}
				}

				container.addView(itemView);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Rows are matched by R.id.detailItem, so a clickable row only navigates if its view
		// carries that id. Any other id is ignored.
		int id = v.getId();
		if (id == R.id.directions) {
			// Opens the Google Maps URI with ACTION_VIEW, leaving it to whatever app handles that
			// link.
			final Intent intent = new Intent(Intent.ACTION_VIEW, location.getGoogleMapsUri());
			context.startActivity(intent);
		} else if (id == R.id.detailItem) {
			FieldItem item = (FieldItem) v.getTag();
			NavigationHandler navHandler = item != null ? item.getNavigationHandler() : null;
			if (navHandler != null) {
				navHandler.navigate(context);
			}
		}
	}

    /**
     * The row is skipped when the location is null or its display address is null because all
     * address lines are blank. The row is labelled "Location" and is not clickable. Its text is
     * selectable so it can be copied.
     */
    private void addAddressItem(View v) {
        if (location != null) {
            final String address = location.getDisplayAddress();
            if (address != null) {
                final ViewGroup container = (ViewGroup) v.findViewById(R.id.itemsContainer);
                final ViewGroup detailItemView = (ViewGroup) ViewUtils.inflate(R.layout.detail_item, null, context);
                ViewUtils.setText(detailItemView, R.id.title, "Location", false);
                final TypefaceTextView addressSubTextView = (TypefaceTextView) detailItemView.findViewById(R.id.subtitle);
                if(addressSubTextView != null) {
                    addressSubTextView.setText(address);
                    addressSubTextView.setTextIsSelectable(true);
                }
                container.addView(detailItemView);
            }
        }
    }
}
