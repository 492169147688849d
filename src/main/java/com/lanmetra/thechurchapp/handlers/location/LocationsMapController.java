/*
 * Puts every location of the handler on a full-screen map and picks a start position that frames
 * them. initialize hands over the pins, takes the bounding box of the locations that have a
 * position, centres on it, and derives a zoom from the larger of the box's two spans. A pin tap
 * finds the location's index in the handler's list and opens its detail screen.
 */
package com.lanmetra.thechurchapp.handlers.location;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.RequestManager;
import com.lanmetra.widgets.tcaMapView.MapController;
import com.lanmetra.widgets.tcaMapView.MapPosition;
import com.lanmetra.widgets.tcaMapView.TCAMapView;

import java.util.List;

/**
 * A map filling the screen with one pin per location that has a position, framed to show them
 * all. Tapping a pin opens that location's detail screen.
 */
public class LocationsMapController extends MapController implements TCAMapView.OnPinClickListener {
    private static final float MAX_ZOOM = 14;

    private final LocationsHandler handler;

    public LocationsMapController(RequestManager requestManager, LocationsHandler handler, Activity activity) {
        super(activity);
        this.handler = handler;
        setRequestManager(requestManager);
    }

    @Override
    public View createView() {
        mapView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mapView.setOnPinClickListener(this);
        return mapView;
    }

    @Override
    public void initialize() {
        List<Location> locations = handler.getLocations();
        mapView.setLocationPins(locations);

        // Starting from inverted extremes lets the first positioned location replace all four
        // bounds.
        double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
        boolean any = false;
        for (Location location : locations) {
            if (location.hasPosition()) {
                any = true;
                minLat = Math.min(minLat, location.getLatitude());
                maxLat = Math.max(maxLat, location.getLatitude());
                minLon = Math.min(minLon, location.getLongitude());
                maxLon = Math.max(maxLon, location.getLongitude());
            }
        }
        // With no positioned location no start position is set, though the pins were already
        // handed to the map.
        if (!any) {
            return;
        }
        MapPosition position = new MapPosition();
        position.latitude = (minLat + maxLat) / 2;
        position.longitude = (minLon + maxLon) / 2;
        // The largest zoom at which both spans fit in 256 dp, the world's width at zoom 0.
        double lonFraction = (maxLon - minLon) / 360;
        double latFraction = Math.abs(mercatorY(maxLat) - mercatorY(minLat));
        double fraction = Math.max(lonFraction, latFraction);
        // For example, a 0.5° longitude span gives 0.5 / 360 ≈ 1/720, and -log2 of that is about
        // 9.49, floored to 9. A 0.01° span gives about 15.1 and is capped at MAX_ZOOM. A single
        // location (fraction 0) also gets MAX_ZOOM.
        position.zoom = fraction > 0 ? (float) Math.min(MAX_ZOOM, Math.floor(-Math.log(fraction) / Math.log(2))) : MAX_ZOOM;
        setStartPosition(position);
    }

    @Override
    public void onPinClick(Location location) {
        // indexOf returns the position of the first list entry equal to the tapped location.
        handler.navigateToLocationDetail(handler.getLocations().indexOf(location), activity);
    }

    /**
     * Web Mercator y of a latitude, as a fraction of the world's height.
     */
    private static double mercatorY(double latitude) {
        // At latitude 0, sin is 0, the log is 0 and y is 0.5, the middle of the map; northern
        // latitudes give a smaller y.
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
