/*
 * Navigation handler for a list of locations. It holds the locations, the selected index and a
 * flag that picks the detail screen over the list screen. getFragment builds and caches one
 * fragment per mode, and the list mode picks a map or a nearby list from LocationUtil's provider.
 * resetFragment drops both caches. navigate and navigateToLocationDetail set the flag around the
 * base class's navigate call and change it again afterwards. Parcel state follows the base class
 * state in a fixed order.
 */
package com.lanmetra.thechurchapp.handlers.location;

import android.content.Context;
import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.FragmentCompatNavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.util.LocationUtil;

import java.util.ArrayList;
import java.util.Collections;

public class LocationsHandler extends FragmentCompatNavigationHandler {
    public static final String TAG = "LocationsHandler";

    @Expose private ArrayList<Location> locations;
    /**
     * -1 means nothing is selected, and getSelectedItem then returns null.
     */
    @Expose public int selectedIndex = -1;
    /**
     * Not exposed to Gson, but it is written to the parcel.
     */
    public boolean showLocationDetail = false;

    private HandlerFragment mFragment;
    private LocationDetailFragment mDetailFragment;

    public LocationsHandler() {
        super();
        type = HandlerType.Locations;
        locations = new ArrayList<>();
    }

    //region Base Overrides
    @Override
    public void clearData() {
        super.clearData();
        // Gives a fresh empty list instead of clearing the old one, so any list already handed out
        // through getLocations is left untouched.
        locations = new ArrayList<>();
    }

    @Override
    public ContentParser getParser() {
        return new LocationsParser();
    }

    @Override
    public HandlerFragment getFragment() {
        // Each mode's fragment is built once and reused until resetFragment. The GOOGLE provider
        // gets the map fragment, and any other provider gets the nearby list.
        if (showLocationDetail) {
            if (mDetailFragment == null) {
                mDetailFragment = new LocationDetailFragment(this);
            }
            return(mDetailFragment);
        } else {
            if (mFragment == null) {
                if (LocationUtil.getLocationProvider() == LocationUtil.LocationProvider.GOOGLE) {
                    mFragment = new LocationsMapFragment(this);
                } else {
                    mFragment = new LocationsNearbyFragment(this);
                }
            }
            return(mFragment);
        }
    }

    @Override
    public void resetFragment() {
        mFragment = null;
        mDetailFragment = null;
    }

    /*
     * Without a location provider and with a selected location, go straight to the
     * detail screen. The previous value of showLocationDetail is restored afterwards.
     */
    @Override
    public void navigate(Context context, int freshnessPolicy, int animationType) {
        boolean previousShowLocationDetail = showLocationDetail;
        if (hasData() && LocationUtil.getLocationProvider() == LocationUtil.LocationProvider.NONE && selectedIndex >= 0) {
            showLocationDetail = true;
        }

        super.navigate(context, freshnessPolicy, animationType);
        this.showLocationDetail = previousShowLocationDetail;
    }
    //endregion

    public void addLocation(Location location) {
        locations.add(location);
    }

    @Override
    public void readFromParcel(Parcel source) {
        super.readFromParcel(source);
        selectedIndex = source.readInt();
        showLocationDetail = source.readByte() > 0;
        source.readTypedList(locations, Location.CREATOR);
    }

    public ArrayList<Location> getLocations() {
        return(locations);
    }

    public int getSelectedIndex() {
        return(selectedIndex);
    }

    public Location getSelectedItem() {
        return(selectedIndex >= 0 ? locations.get(selectedIndex) : null);
    }

    /**
     * An index outside the list is ignored; with 3 locations, index 3 does nothing. The flag is
     * set back to false afterwards, not to its earlier value.
     */
    public void navigateToLocationDetail(int locationIndex, Context context) {
        if (locationIndex >= 0 && locationIndex < locations.size()) {
            showLocationDetail = true;
            selectedIndex = locationIndex;
            navigate(context);
            showLocationDetail = false;
        }
    }

    public void sortLocations() {
        // The order comes from Location.compareTo: by distance when known, else by title.
        Collections.sort(locations);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(selectedIndex);
        // Stored as 1 or 0 and read back as true when greater than 0.
        dest.writeByte(showLocationDetail ? (byte) 1 : 0);
        dest.writeTypedList(locations);
    }
}
