/*
 * Holds one place read from location XML (a title, address lines, a coordinate pair and extra
 * field items) and turns it into display text and a Google Maps link. LocationParser fills a new
 * instance through addAddressLine, the setters, the public title and addFieldItems. Views then
 * read getCompleteAddress, getDisplayAddress and getFormattedDescription, which all build on
 * getAddressLine. Instances move between components as a Parcelable whose write and read follow
 * one field order. They sort by LocationUtil's distance when it is non-negative, else by title.
 */
package com.lanmetra.thechurchapp.handlers.location;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.dataObjects.FieldItem;
import com.lanmetra.util.LocationUtil;
import com.lanmetra.util.StringUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Location implements Comparable<Location>, Parcelable {
    private static final String TAG = "Location";

    /**
     * Public and set straight from the parser's name element; it stays null when the XML has no
     * name.
     */
    @Expose public String title;

    /*
    address is populated at parse time in LocationParser. It is not an
    object graph representing an address but a list of strings. Each
    element in the list is shown on its own line in the display address.
     */
    @Expose private ArrayList<String> address;
    @Expose private double latitude;
    @Expose private double longitude;

    // Field items are added by LocationParser.
    @Expose private ArrayList<FieldItem> items;

    /**
     * Not written to the parcel, so a Location rebuilt from a Parcel starts with no pin.
     */
    private Drawable mMapPin = null;

    /**
     * Both lists start empty, so the add methods and hasAddress never meet null on an instance
     * built here.
     */
    public Location() {
        address = new ArrayList<>();
        items = new ArrayList<>();
    }

    public void addAddressLine(final String line) {
        address.add(line);
    }

    public void addFieldItems(final List<FieldItem> items) {
        this.items.addAll(items);
    }

    /**
     * The line number is 1-based, and callers here pass 1, 2 or 3. A line past the end gives ""
     * instead of null, so the formatters can ask for lines that don't exist. Example: with two
     * lines stored, getAddressLine(3) tests 2 < 2, which fails, and returns "".
     */
    public String getAddressLine(final int line) {
        final String value = line - 1 < address.size() ? address.get(line - 1) : null;
        return value != null ? value : "";
    }

    /**
     * Only the first three lines are used, joined by spaces. Example: ["1 Main St", "Springfield"]
     * formats to "1 Main St Springfield " and trims to "1 Main St Springfield".
     */
    public String getCompleteAddress() {
        return getFormattedAddress("%s %s %s");
    }

    /**
     * trim only strips the ends. Missing trailing lines vanish, but a blank middle line leaves a
     * double separator inside.
     */
    private String getFormattedAddress(final String format) {
        return String.format(format, getAddressLine(1), getAddressLine(2), getAddressLine(3)).trim();
    }

    /**
     * Puts one address line per row using the platform line separator. Example: a single line
     * "Hall" formats to "Hall" plus two separators, which trim removes. All-blank lines give null
     * instead of "", and LocationDetailView.addAddressItem relies on that null.
     */
    public String getDisplayAddress() {
        final String displayAddress = getFormattedAddress("%s%n%s%n%s");
        return StringUtils.isNotEmpty(displayAddress) ? displayAddress : null;
    }

    /**
     * Puts the title above the address when both exist, otherwise returns whichever one exists,
     * otherwise null.
     */
    public String getFormattedDescription() {
        final boolean hasTitle = StringUtils.isNotEmpty(title);
        final String displayAddress = getDisplayAddress();
        final boolean hasAddress = StringUtils.isNotEmpty(displayAddress);
        if (hasTitle && hasAddress) {
            return String.format("%s%n%s", title, displayAddress);
        } else if (hasTitle) {
            return title;
        } else if (hasAddress) {
            return displayAddress;
        }
        return null;
    }

    /**
     * Picks one of four query shapes. It checks whether LocationUtil returns a device location and
     * whether this place has coordinates. With a device location it builds a directions link from
     * saddr to the encoded address, and adds sll with this place's coordinates. Without one it
     * builds a search link, q, centred by ll when coordinates exist, at zoom 16.
     */
    public Uri getGoogleMapsUri() {
        final String format;
        final android.location.Location androidDeviceLocation = LocationUtil.getInstance().getLocation(null);
        if (androidDeviceLocation != null) {
            if (hasPosition()) {
                format = "%s?saddr=%f,%f&daddr=%s&sll=%f,%f";
            } else {
                format = "%s?saddr=%f,%f&daddr=%s";
            }
        } else {
            if (hasPosition()) {
                format = "%s?q=%s&ll=%f,%f&z=16";
            } else {
                format = "%s?q=%s&z=16";
            }
        }
        // Each branch below must pass arguments in the order of the placeholders in the format
        // chosen above. Locale.US makes %f print a dot, e.g. 51.500000 and not 51,500000.
        final String uriString;
        if (androidDeviceLocation != null) {
            if (hasPosition()) {
                // URLEncoder turns spaces into '+', e.g. "1 Main St" becomes "1+Main+St".
                uriString = String.format(Locale.US, format, "https://maps.google.com/maps", androidDeviceLocation.getLatitude(), androidDeviceLocation.getLongitude(), URLEncoder.encode(getCompleteAddress()), latitude, longitude);
            } else {
                uriString = String.format(Locale.US, format, "https://maps.google.com/maps", androidDeviceLocation.getLatitude(), androidDeviceLocation.getLongitude(), URLEncoder.encode(getCompleteAddress()));
            }
        } else {
            if (hasPosition()) {
                uriString = String.format(Locale.US, format, "https://maps.google.com/maps", URLEncoder.encode(getCompleteAddress()), latitude, longitude);
            } else {
                uriString = String.format(format, "https://maps.google.com/maps", URLEncoder.encode(getCompleteAddress()));
            }
        }

        Log.d(TAG, "Google Maps Uri: " + uriString);
        return Uri.parse(uriString);
    }

    public List<FieldItem> getItems() {
        return items;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public Drawable getMapPin() {
        return mMapPin;
    }

    public boolean hasAddress() {
        return !address.isEmpty();
    }

    /**
     * A zero on either axis counts as no position, which is also what an unset double holds. So a
     * place with latitude exactly 0 is treated as having no coordinates.
     */
    public boolean hasPosition() {
        return (latitude != 0 && longitude != 0);
    }

    /**
     * A location counts as valid if it has either coordinates or at least one address line.
     */
    public boolean isValid() {
        return (hasPosition() || hasAddress());
    }

    public void setLatitude(final double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(final double longitude) {
        this.longitude = longitude;
    }

    public void setMapPin(final Drawable mapPin) { mMapPin = mapPin; }

    //region Comparable
    @Override
    public int compareTo(final Location another) {
        // The float difference is cast to int, so distances less than one unit apart compare
        // equal. Example: 2.7 against 2.2 gives (int) 0.5 = 0. Only this location's distance picks
        // the branch.
        final float myDistance = LocationUtil.distanceFromFeedLocation(this);
        if (myDistance >= 0.0F) {
            final float otherDistance = LocationUtil.distanceFromFeedLocation(another);
            return (int) (myDistance - otherDistance);
        } else {
            // Location unknown: by title, untitled locations last
            if (title == null || another.title == null)
                return (title == null ? 1 : 0) - (another.title == null ? 1 : 0);
            return title.compareTo(another.title);
        }
    }
    //endregion

    //region Parcelable code
    public static final Creator<Location> CREATOR = new Creator<Location>() {
        @Override
        public Location createFromParcel(final Parcel source) {
            return new Location(source);
        }

        @Override
        public Location[] newArray(final int size) {
            return new Location[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order is title, latitude, longitude, address, items. The private Parcel
     * constructor reads them back in exactly that order.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(title);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeStringList(address);
        dest.writeTypedList(items);
    }

    /**
     * The items list is created before readTypedList fills it. The map pin is left null.
     */
    private Location(final Parcel parcel) {
        title = parcel.readString();
        latitude = parcel.readDouble();
        longitude = parcel.readDouble();
        address = parcel.createStringArrayList();
        items = new ArrayList<>();
        parcel.readTypedList(items, FieldItem.CREATOR);
    }
    //endregion
}
