/*
 * Gets the device location through a lazily created singleton that is also the platform
 * LocationListener. requestLocation checks permission and may return a cached fix from the network
 * or GPS provider. It starts network updates when no fix is known or the fix is older than five
 * minutes. The first fix, a provider failure or a 30-second timeout notifies the single stored
 * callback, and then stopUpdates unregisters the listener, cancels the timeout and clears the
 * callback. Static helpers format distances by locale and measure from the cached fix.
 */
package com.lanmetra.util;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.lanmetra.thechurchapp.TheChurchApp;

import java.util.HashMap;
import java.util.Locale;

public class LocationUtil implements LocationListener {

   public enum DistanceUnit {
      IMPERIAL,
      METRIC
   }

   public enum LocationProvider {
      UNKNOWN,
      GOOGLE,
      NONE
   }

   public interface LocationCallback {
      void onLocation( Location location );


      void onError( String error );

      String getNotificationId();
   }

   private static LocationUtil instance = null;

   private LocationManager locationManager;
   private String provider;
   private Location lastLocation;
   /**
    * The no-argument Handler binds to the looper of the thread that creates the instance, and the
    * timeout runs on that thread.
    */
   private Handler handler;
   /**
    * Non-null while a request is in progress; startUpdates treats it as the running flag.
    */
   private Runnable timeoutTask;
   /**
    * Only one callback is held; a later request with a non-null callback replaces it, even in
    * mid-request.
    */
   private LocationCallback callback = null;
   private boolean firstRequest = true;

   /**
    * Empty when no callback is set, though a callback may itself return null.
    */
   private String getNotificationId() {
      if( callback != null ) {
         return callback.getNotificationId();
      }
      return "";
   }

   private LocationUtil() {
      provider = LocationManager.NETWORK_PROVIDER;
      handler = new Handler();
      lastLocation = null;
      callback = null;
      firstRequest = true;
      locationManager = (LocationManager)TheChurchApp.getAppContext().getSystemService( Context.LOCATION_SERVICE );
   }

   // ======== LocationManager Integration ========

   @Override
   public void onLocationChanged( Location location ) {

      Log.d( "LocationUtil", "Found new location" );
      // The callback and the analytics id are read before stopUpdates clears the field.
      LocationCallback cb = callback;
      lastLocation = location;

      AnalyticsTracker.INSTANCE.trackEvent( "get_user_location_succeeded", new HashMap() { { put( "notification_id",getNotificationId() ); } } );

      if( cb != null ) {
         cb.onLocation( lastLocation );
      }

      stopUpdates();
   }


   @Override
   public void onProviderDisabled( String provider ) {
      // Falls back to GPS only once a session. The field stays "gps" until the next session
      // starts, so a later disable reports failure.
      if( this.provider.equals( LocationManager.NETWORK_PROVIDER ) ) {
         Log.d( "LocationUtil", "Network provider is not enabled, attempting GPS." );
         try {
            this.provider = LocationManager.GPS_PROVIDER;
            locationManager.requestLocationUpdates( this.provider, 0, 0, this );
            return;
         } catch( IllegalArgumentException | SecurityException e ) {
            Log.d( "LocationUtil", "GPS attempt failed." );
         }
      }

      // Else if GPS failed, or if network failed
      Log.d( "LocationUtil", "Neither network nor GPS providers are enabled." );
      AnalyticsTracker.INSTANCE.trackEvent( "get_user_location_failed", new HashMap() { {
         put( "context", getNotificationId() );
         put( "error_description", "Neither network nor GPS providers are enabled." );
      } } );

      LocationCallback cb = callback;
      if( cb != null ) {
         cb.onError( "Neither network nor GPS providers are enabled." );
      }

      stopUpdates();
   }

   @Override
   public void onProviderEnabled( String provider ) {
   }

   @Override
   public void onStatusChanged( String provider, int status, Bundle extras ) {
   }

   /**
    * A call during an active session changes nothing, so the timeout is not restarted.
    */
   private void startUpdates() {
      // Already started updating? Then quit early
      if( timeoutTask != null ) {
         return;
      }

      // Has not started updating yet, so begin now
      timeoutTask = new Runnable( ) {
         @Override
         public void run( ) {
            String msg = "Attempting to get the current location took too long";
            Log.d( "LocationUtil", msg );
            AnalyticsTracker.INSTANCE.trackEvent( "get_user_location_failed", new HashMap() { { put( "context", getNotificationId() );put( "error_description", msg ); } } );

            LocationCallback cb = callback;
            if( cb != null ) {
               cb.onError( msg );
            }
            stopUpdates();
         }
      };

      provider = LocationManager.NETWORK_PROVIDER;
      locationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 0, 0, this );
      // If neither a fix nor a provider failure arrives within 30000 ms, the task reports an error
      // and stops updates.
      handler.postDelayed( timeoutTask, 30000 );

   }

   private void stopUpdates() {
      locationManager.removeUpdates( this );
      if( timeoutTask != null ) {
         handler.removeCallbacks( timeoutTask );
         timeoutTask = null;
      }
      callback = null;
   }

   // ======== Methods ========

   public Location getLocation( LocationCallback locationCallback ) {
      return requestLocation( locationCallback, true );
   }

   public Location requestLocation( LocationCallback locationCallback, boolean useLastKnown ) {

      // A final local, so the anonymous analytics maps can capture it; a null id becomes an empty
      // string.
      final String notificationID = locationCallback != null && locationCallback.getNotificationId() != null ? locationCallback.getNotificationId() : "";

      if( firstRequest ) {
         firstRequest = false;
         TheChurchApp.ensurePermission( Manifest.permission.ACCESS_FINE_LOCATION );
      }

      // Either fine or coarse permission is enough; without both, no updates start and only the
      // cached fix, if asked for, is returned.
      if( !TheChurchApp.isPermissionGranted( Manifest.permission.ACCESS_FINE_LOCATION ) &&
            !TheChurchApp.isPermissionGranted( Manifest.permission.ACCESS_COARSE_LOCATION ) ) {
         AnalyticsTracker.INSTANCE.trackEvent( "get_user_location_failed", new HashMap() { {
            put( "context", notificationID );
            put( "error_description", "App does not have permission to access location" );
            put( "will_use_cached_location", useLastKnown && lastLocation != null );

         } } );

         return useLastKnown ? lastLocation : null;
      }

      AnalyticsTracker.INSTANCE.trackEvent( "get_user_location_started", new HashMap() { { put( "notification_id",notificationID ); } } );

      Location lastKnownLocation = null;
      if( useLastKnown ) {
         // The network fix is preferred; GPS is asked only when network has none and the device
         // lists a GPS provider.
         lastKnownLocation = locationManager.getLastKnownLocation( LocationManager.NETWORK_PROVIDER );

         if( lastKnownLocation == null && locationManager.getAllProviders().contains( LocationManager.GPS_PROVIDER ) ) {
            lastKnownLocation = locationManager.getLastKnownLocation( LocationManager.GPS_PROVIDER );
         }

         if( lastKnownLocation != null && lastLocation != lastKnownLocation ) {
            lastLocation = lastKnownLocation;
         }
      }

      long currentTime = System.currentTimeMillis();
      long fiveMinutes = 5 * 60 * 1000;
      // Refreshes when nothing is known or the fix is older than 300000 ms. When lastKnownLocation
      // is non-null, lastLocation was just set to it, so getTime() has a value. With useLastKnown
      // false, updates always start.
      if( lastKnownLocation == null || currentTime - lastLocation.getTime() > fiveMinutes ) {
         // A null callback keeps any earlier one, so getLocation(null) does not drop a waiting
         // caller.
         if( locationCallback != null ) {
            this.callback = locationCallback;
         }

         startUpdates();
      }

      // Return the last known location when requested
      return useLastKnown ? lastLocation : null;
   }


   // ======== Static Utilities ========

   public static String formatDistance( float meters ) {
      // Negative input, such as distanceFrom's -1, prints as "-- km" or "-- mi". At 10 or more the
      // decimals are dropped: 12345 m gives "12 km" and 2500 m gives "2.5 km". String.format uses
      // the default locale.
      String unit = "";
      float value = 0;

      if( getUnitSystem() == DistanceUnit.IMPERIAL ) {

         value = meters / 1609.344f;
         unit = "mi";

      } else {

         value = meters / 1000.0f;
         unit = "km";

      }

      if( value < 0 ) {

         return String.format( "-- %s", unit );

      } else if( value >= 10.0f ) {

         return String.format( "%.0f %s", value, unit );

      } else {

         return String.format( "%.1f %s", value, unit );

      }
   }

   public static float distanceFrom( Location location ) {

      // Returns the cached fix at once and may start updates with no callback; -1 means no fix is
      // known yet.
      Location currentLocation =  LocationUtil.getInstance().getLocation( null );
      if( currentLocation == null ) {

         return -1.0f;

      } else {

         return currentLocation.distanceTo( location );

      }
   }

   public static float distanceFromFeedLocation( com.lanmetra.thechurchapp.handlers.location.Location location ) {
      Location target = new Location( "feedProvider" );
      target.setLatitude( location.getLatitude() );
      target.setLongitude( location.getLongitude() );

      return distanceFrom( target );
   }

   // ======== Static Getters ========

   public static LocationUtil getInstance() {
      if( instance == null ) {
         instance = new LocationUtil();
      }
      return instance;
   }

   public static DistanceUnit getUnitSystem() {
      String countryCode = Locale.getDefault().getISO3Country();
      DistanceUnit unitSystem = DistanceUnit.METRIC;

      if( "USA".equals( countryCode ) ||
            "GBR".equals( countryCode ) ||
            "LBR".equals( countryCode ) ||
            "MMR".equals( countryCode ) ) {

         unitSystem = DistanceUnit.IMPERIAL;
      }

      return unitSystem;
   }

   private static LocationProvider defaultProvider = LocationProvider.UNKNOWN;
   public static LocationProvider getLocationProvider() {

      // Decided once: the first call checks Play services and caches GOOGLE or NONE for every
      // later call.
      if( defaultProvider == LocationProvider.UNKNOWN ) {
         defaultProvider = LocationProvider.NONE;

         if( AppUtil.isPlayServicesAvailable( TheChurchApp.getAppContext() ) ) {
            defaultProvider = LocationProvider.GOOGLE;
         }
      }

      return defaultProvider;
   }
}
