/*
 * Answers network questions and reshapes URLs: whether the system reports internet access,
 * conversions between URL and String, how streams and asset urls are recognised, and where a short
 * link of one host redirects to. Most methods are pure string and Uri checks that give false or
 * null for null input. isNetworkAvailable reads ConnectivityManager through the application
 * context, and resolveShortLink blocks its caller for up to five seconds while a helper thread
 * makes the HEAD request.
 */
package com.lanmetra.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.util.Log;

import com.lanmetra.thechurchapp.TheChurchApp;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Connectivity and URL helpers.
 */
public abstract class NetworkUtils {

   private static final String ASSET_URL_PREFIX = "file:///android_asset/";
   // Asset folder of the default cache manifest, whose item urls are relative to it.
   private static final String LOCAL_CACHE_ASSET_DIR = "LocalCache/";
   private static final String SHORT_LINK_HOST = "lanmetra.net";
   private static final int SHORT_LINK_TIMEOUT_MS = 5000;

   /**
    * Whether the active network reaches the internet, as the system reports it.
    */
   public static boolean isNetworkAvailable() {
      // The system service lookup can return null, which counts as no network.
      ConnectivityManager manager = (ConnectivityManager) TheChurchApp.getAppContext().getSystemService( Context.CONNECTIVITY_SERVICE );
      if( manager == null ) {
         return false;
      }
      // With no active network, getActiveNetwork returns null and so do the capabilities, which
      // gives false.
      NetworkCapabilities capabilities = manager.getNetworkCapabilities( manager.getActiveNetwork() );
      // NET_CAPABILITY_INTERNET marks a network meant to reach the internet even before the system
      // has validated it, so a network behind a sign-in page still counts.
      return capabilities != null && capabilities.hasCapability( NetworkCapabilities.NET_CAPABILITY_INTERNET );
   }

   public static String urlToString( URL url, String fallback ) {
      return url != null ? url.toExternalForm() : fallback;
   }

   public static URL toUrl( String url ) {
      try {
         // A string without a known protocol, such as "logo.png", throws MalformedURLException, is
         // logged, and gives null.
         return url != null ? new URL( url ) : null;
      } catch( MalformedURLException e ) {
         Log.w( "NetworkUtils", "Invalid url: " + url );
      }
      return null;
   }

   /**
    * Lower-case scheme ("HTTP://x" becomes "http://x"); null stays null.
    */
   public static Uri normalizeUri( Uri uri ) {
      return uri != null ? uri.normalizeScheme() : null;
   }

   /**
    * Live streams and playlists, which cannot be downloaded as one file.
    */
   public static boolean isStreamUrl( String url ) {
      if( url == null ) {
         return false;
      }
      String path = Uri.parse( url ).getPath();
      path = path != null ? path.toLowerCase( Locale.US ) : "";
      return path.endsWith( ".m3u8" ) || path.endsWith( ".m3u" ) || path.endsWith( ".pls" ) || path.endsWith( ".mpd" )
            || url.toLowerCase( Locale.US ).startsWith( "rtmp" );
   }

   public static boolean isShortLink( String url ) {
      String host = url != null ? Uri.parse( url ).getHost() : null;
      return host != null && host.toLowerCase( Locale.US ).contains( SHORT_LINK_HOST );
   }

   /**
    * The target of the short link's redirect, or the link itself when there is none or it does not answer within
    * five seconds. The request runs on its own thread, since callers may be on the main thread.
    */
   public static Uri resolveShortLink( final String url ) {
      FutureTask<String> task = new FutureTask<>( new Callable<String>() {
         @Override
         public String call() throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL( url ).openConnection();
            try {
               // With redirects off, the Location of the first hop is read rather than followed,
               // and HEAD asks for no body.
               connection.setInstanceFollowRedirects( false );
               connection.setRequestMethod( "HEAD" );
               connection.setConnectTimeout( SHORT_LINK_TIMEOUT_MS );
               connection.setReadTimeout( SHORT_LINK_TIMEOUT_MS );
               int status = connection.getResponseCode();
               String location = connection.getHeaderField( "Location" );
               return status >= 300 && status < 400 && location != null ? new URL( new URL( url ), location ).toString() : url;
            } finally {
               connection.disconnect();
            }
         }
      } );
      // Every call starts a new thread.
      new Thread( task, "resolveShortLink" ).start();
      try {
         // The wait is five seconds in total, while the connect and read timeouts are five seconds
         // each, so the thread may finish after the caller has given up; its late result is then
         // dropped.
         return Uri.parse( task.get( SHORT_LINK_TIMEOUT_MS, TimeUnit.MILLISECONDS ) );
      } catch( Exception e ) {
         Log.w( "NetworkUtils", "Short link not resolved: " + url + " (" + e + ")" );
         return Uri.parse( url );
      }
   }

   public static boolean isAssetUrl( String url ) {
      // A relative "LocalCache/..." url, as the cache manifest's items use, counts as an asset
      // too.
      return url != null && ( url.startsWith( ASSET_URL_PREFIX ) || url.startsWith( LOCAL_CACHE_ASSET_DIR ) );
   }

   /**
    * The path inside the app's assets, e.g. "LocalCache/logo.png".
    */
   public static String getAssetPath( String url ) {
      if( url != null && url.startsWith( ASSET_URL_PREFIX ) ) {
         return url.substring( ASSET_URL_PREFIX.length() );
      }
      return url;
   }
}
