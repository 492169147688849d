/*
 * Drives the sample church's location screens through Robolectric, against the content server that
 * ContentServerTest provides, and feeds device locations through the shadow LocationManager.
 * Before each test, freshProcess resets AppDriver and, by reflection, two static fields of
 * LocationUtil, so each test starts with no stored location and with the Play services check
 * undone. Tests that need the nearby list instead of the map set defaultProvider to NONE before
 * opening the screen. openLocations goes from the sample's main screen to Our Locations, and the
 * helpers read row titles, find the map view and build location readings.
 */
package com.lanmetra.thechurchapp.handlers.location;

import static com.lanmetra.thechurchapp.host.AppDriver.clickText;
import static com.lanmetra.thechurchapp.host.AppDriver.find;
import static com.lanmetra.thechurchapp.host.AppDriver.launch;
import static com.lanmetra.thechurchapp.host.AppDriver.tapAndOpen;
import static com.lanmetra.thechurchapp.host.AppDriver.texts;
import static com.lanmetra.thechurchapp.host.AppDriver.waitFor;
import static com.lanmetra.thechurchapp.host.AppDriver.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import com.lanmetra.thechurchapp.R;
import com.lanmetra.thechurchapp.host.AppDriver;
import com.lanmetra.thechurchapp.host.ContentServerTest;
import com.lanmetra.util.LocationUtil;
import com.lanmetra.widgets.tcaMapView.TCAMapView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The sample church's campuses (Ministries, Our Locations): the map of all locations (with Play services), a
 * location's detail with its map, directions, phone and website, and, without Play services, the nearby list sorted
 * by distance from the device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp") // every row of the sample's tables on screen
public class LocationsTest extends ContentServerTest {

    /** A fresh process: no app loaded, no location known yet, location allowed (Play services checked anew). */
    @Before
    public void freshProcess() throws Exception {
        AppDriver.reset();
        AppDriver.parcelStartedExtras();
        // Both fields are static, so a location or provider choice kept by LocationUtil in one
        // test could otherwise carry over into the next.
        setStatic("instance", null);
        setStatic("defaultProvider", LocationUtil.LocationProvider.UNKNOWN);
        // The permission is granted on the shadow application so that location requests go ahead
        // instead of stopping at a permission check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void nearbyListIsByTitleUntilAFixThenNearestFirstWithDistances() throws Exception {
        // This must be set before openLocations, because the screen chooses between the map and
        // the nearby list as it opens.
        setStatic("defaultProvider", LocationUtil.LocationProvider.NONE); // a device without Play services
        Activity list = openLocations().get();
        // With no device location yet, the rows fall back to title order, and no row shows a
        // distance in miles or kilometres.
        assertEquals(List.of("Downtown Campus", "Northgate Campus", "Riverside Campus"), rowTitles(list));
        assertFalse(texts(list).stream().anyMatch(t -> t.endsWith(" mi") || t.endsWith(" km")));

        // A fix arrives next to Northgate: the list re-sorts, nearest first, with distances.
        shadowOf(locationManager()).simulateLocation(fix(47.7050, -122.3250));
        // The list re-sorts only after the reading is delivered, so the test polls until Northgate
        // is on top and only then checks the full order.
        waitFor(() -> rowTitles(list).get(0).equals("Northgate Campus"));
        assertEquals(List.of("Northgate Campus", "Riverside Campus", "Downtown Campus"), rowTitles(list));
        assertTrue(texts(list).contains("0.1 mi"));
    }

    @Test
    public void mapPinsEveryLocationAndAPinOpensItsDetailWithDirectionsPhoneAndWebsite() {
        // Set before the screen opens, this last known location becomes the start of the
        // directions below: 47.6210, -122.3490 comes back in the URL as 47.621000,-122.349000,
        // printed with six decimals.
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(47.6210, -122.3490));
        Activity map = openLocations().get();
        TCAMapView mapView = waitFor(() -> findMap(map.getWindow().getDecorView()));
        // There is one pin per sample location, and the pins appear only once the map's data
        // arrives, hence the wait for three children.
        waitFor(() -> mapView.getChildCount() == 3);
        // The click only records a started intent, so launch has to create the detail activity
        // from it.
        find(mapView, "Riverside Campus").performClick();
        Activity detail = launch(waitFor(() -> shadowOf(map).getNextStartedActivity())).get();

        waitForText(detail, "Sundays 9:00 and 11:00");
        List<String> shown = texts(detail);
        assertTrue(shown.containsAll(List.of("400 Broad St Seattle, WA 98109", "Service Times", "Phone", "(206) 555-0140",
                "Website", "https://www.example.org/riverside")));
        TCAMapView pin = findMap(detail.getWindow().getDecorView());
        assertEquals(1, pin.getChildCount());
        assertEquals("Riverside Campus", pin.getChildAt(0).getContentDescription());

        detail.findViewById(R.id.directions).performClick();
        Intent directions = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // The destination is the address with its spaces encoded as plus signs, and it follows the
        // start point taken from the last known location.
        assertTrue(directions.getData().toString().startsWith("https://maps.google.com/maps?saddr=47.621000,-122.349000&daddr=400+Broad+St"));

        clickText(detail, "(206) 555-0140");
        assertTrue(shadowOf(detail).getNextStartedActivity().getData().toString().startsWith("tel:"));
        clickText(detail, "https://www.example.org/riverside");
        // The website's intent may come after a delay or after other intents, so each poll takes
        // the next started intent until one carries the site's address.
        waitFor(() -> {
            Intent next = shadowOf(detail).getNextStartedActivity();
            return next != null && next.getData() != null && next.getData().toString().contains("www.example.org/riverside");
        });
    }

    @Test
    public void aFixArrivingAfterTheNearbyListClosedIsStillTaken() throws Exception {
        setStatic("defaultProvider", LocationUtil.LocationProvider.NONE);
        // The nearby list opens and asks for a location, then is fully torn down before any
        // reading arrives.
        openLocations().pause().stop().destroy();

        shadowOf(locationManager()).simulateLocation(fix(47.7050, -122.3250));
        shadowOf(Looper.getMainLooper()).idle();
        // LocationUtil still keeps the reading even though no screen is listening any more; the
        // tolerance of 0.0001 degrees covers rounding.
        assertEquals(47.7050, LocationUtil.getInstance().getLocation(null).getLatitude(), 0.0001);
    }

    @Test
    public void untitledLocationsSortLastWhileTheDeviceLocationIsUnknown() {
        Location titled = new Location();
        titled.title = "Downtown Campus";
        List<Location> locations = new ArrayList<>(List.of(new Location(), titled));
        // Collections.sort uses Location's own ordering: with no device location known, an
        // untitled location goes after a titled one, whatever their order in the list.
        Collections.sort(locations);
        assertEquals(titled, locations.get(0));
    }

    @Test
    public void everyRequestFallsBackToGpsWhileTheNetworkProviderIsOff() {
        // With the network provider off, every request has to use GPS, so the reading below is
        // labelled with the GPS provider to match.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        List<Object> results = new ArrayList<>();
        LocationUtil.LocationCallback callback = new LocationUtil.LocationCallback() {
            public void onLocation(android.location.Location location) { results.add(location); }
            public void onError(String error) { results.add(error); }
            public String getNotificationId() { return "test"; }
        };
        android.location.Location gps = fix(47.7050, -122.3250);
        gps.setProvider(LocationManager.GPS_PROVIDER);
        // Two rounds check that the fallback also holds for a second request, not only for the
        // first one.
        for (int request = 0; request < 2; request++) {
            LocationUtil.getInstance().requestLocation(callback, false);
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(locationManager()).simulateLocation(gps);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Errors go into the list as strings, so this counts only delivered locations: one for
        // each request.
        assertEquals(2, results.stream().filter(result -> result instanceof android.location.Location).count());
    }

    /** Ministries, then its Our Locations row. */
    private static ActivityController<? extends Activity> openLocations() {
        Activity main = AppDriver.openSample().get();
        BottomNavigationView tabs = main.findViewById(R.id.bottom_tabbar);
        // The tab bar fills in only after the sample loads, so the test waits for more than one
        // item before selecting index 1, the Ministries tab.
        waitFor(() -> tabs.getMenu().size() > 1);
        tabs.setSelectedItemId(tabs.getMenu().getItem(1).getItemId());
        ActivityController<? extends Activity> locations = tapAndOpen(main, "Our Locations");
        waitForText(locations.get(), "Riverside Campus");
        return locations;
    }

    /** The titles of the list's rows, top to bottom. */
    private static List<String> rowTitles(Activity list) {
        List<String> titles = new ArrayList<>();
        // Only texts ending in Campus count as row titles, and a title shown more than once is
        // kept once, at its first place.
        for (String text : texts(list))
            if (text.endsWith("Campus") && !titles.contains(text))
                titles.add(text);
        return titles;
    }

    private static TCAMapView findMap(View view) {
        // A depth-first search that returns the first map found, or null so that waitFor keeps
        // polling.
        if (view instanceof TCAMapView)
            return (TCAMapView) view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                TCAMapView map = findMap(((android.view.ViewGroup) view).getChildAt(i));
                if (map != null)
                    return map;
            }
        return null;
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    private static android.location.Location fix(double latitude, double longitude) {
        // Readings default to the network provider, and callers relabel them where they need
        // another; the time is set to now instead of left at zero.
        android.location.Location location = new android.location.Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** LocationUtil keeps the device's location and the Play services check for the process. */
    private static void setStatic(String name, Object value) throws Exception {
        // setAccessible lets this write the static field even when it is private.
        Field field = LocationUtil.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
