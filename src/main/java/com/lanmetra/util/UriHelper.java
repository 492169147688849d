package com.lanmetra.util;

import android.net.Uri;

import com.lanmetra.thechurchapp.TheChurchApp;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import http.HttpHeader;
import http.HttpUrlOptions;

/**
 * HTTP status checks, the app's own link schemes, header tables and video ids.
 */
public abstract class UriHelper {

   // Own deep links: lanmetra://action/<payload> and lanmetra://app/<payload>, where the first
   // path segment is the encoded action (ActionHandler.extractBase64FromSapUri).
   private static final String SAP_SCHEME = "lanmetra";
   private static final String ACTION_HOST = "action";
   private static final String APP_HOST = "app";
   // Web hosts of the app's universal links (as UniversalLinks matches them).
   private static final String[] SAP_LINK_HOSTS = { "lanmetra.com", "lanmetra.net" };

   public static boolean isSuccessfulStatus( int status ) {
      // Only 2xx is success; 3xx is neither a success nor an error by these two checks.
      return status >= 200 && status < 300;
   }

   /**
    * 0 (no response) counts as an error too.
    */
   public static boolean isErrorStatus( int status ) {
      return status < 200 || status >= 400;
   }

   public static boolean isAuthErrorStatus( int status ) {
      // Covers 401 and 403.
      return status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN;
   }

   public static boolean isSapUri( Uri uri ) {
      // Scheme and host are compared ignoring case; the path is not checked here.
      return uri != null && SAP_SCHEME.equalsIgnoreCase( uri.getScheme() )
            && ( ACTION_HOST.equalsIgnoreCase( uri.getHost() ) || APP_HOST.equalsIgnoreCase( uri.getHost() ) );
   }

   /**
    * An http(s) link on one of the app's link hosts that carries a payload, e.g. https://lanmetra.net/abc
   */
   public static boolean isSapHttpUri( Uri uri ) {
      if( uri == null || uri.getScheme() == null || uri.getHost() == null || uri.getPathSegments().isEmpty() ) {
         return false;
      }
      String scheme = uri.getScheme().toLowerCase( Locale.US );
      if( !scheme.equals( "http" ) && !scheme.equals( "https" ) ) {
         return false;
      }
      String host = uri.getHost().toLowerCase( Locale.US );
      for( String linkHost : SAP_LINK_HOSTS ) {
         if( host.contains( linkHost ) ) {
            return true;
         }
      }
      return false;
   }

   public static boolean isActionUri( Uri uri ) {
      return isSapUri( uri ) && ACTION_HOST.equalsIgnoreCase( uri.getHost() );
   }

   public static boolean isAppUri( Uri uri ) {
      return isSapUri( uri ) && APP_HOST.equalsIgnoreCase( uri.getHost() );
   }

   /**
    * The request headers of the options as a name to value map (for WebView.loadUrl); never null.
    */
   public static Map<String, String> toHeaderMap( HttpUrlOptions options ) {
      Map<String, String> map = new HashMap<>();
      if( options != null && options.headers != null ) {
         for( HttpHeader header : options.headers ) {
            map.put( header.getName(), header.getValue() );
         }
      }
      return map;
   }

   /**
    * The authorization headers the app sends with its requests, as a name to value table.
    */
   public static Object getHeaders() {
      Map<String, String> map = new HashMap<>();
      // The result is typed Object although it is always a HashMap of Strings, so callers must
      // cast; a null header list gives an empty map.
      List<HttpHeader> headers = TheChurchApp.addAuthorizationHeader( null );
      if( headers != null ) {
         for( HttpHeader header : headers ) {
            map.put( header.getName(), header.getValue() );
         }
      }
      return map;
   }

   public static String decode( String value ) {
      if( value == null ) {
         return null;
      }
      try {
         // Turns %XX escapes into characters and '+' into a space. A malformed escape such as
         // "%zz" throws IllegalArgumentException, and the input is then returned unchanged.
         return URLDecoder.decode( value, "UTF-8" );
      } catch( UnsupportedEncodingException | IllegalArgumentException e ) {
         return value;
      }
   }

   /**
    * The YouTube video id of a watch, short or embed link; null for any other URL.
    */
   public static String getVideoId( Uri uri ) {
      if( uri == null || uri.getHost() == null ) {
         return null;
      }
      String host = uri.getHost().toLowerCase( Locale.US );
      List<String> segments = uri.getPathSegments();
      if( host.equals( "youtu.be" ) ) {
         // For youtu.be the first path segment is the id, so youtu.be/abc gives "abc".
         return segments.isEmpty() ? null : segments.get( 0 );
      }
      if( host.equals( "youtube.com" ) || host.endsWith( ".youtube.com" ) || host.equals( "youtube-nocookie.com" )
            || host.endsWith( ".youtube-nocookie.com" ) ) {
         // /embed/ID, /v/ID, /shorts/ID and /live/ID take the second segment as the id.
         if( segments.size() >= 2 && ( segments.get( 0 ).equals( "embed" ) || segments.get( 0 ).equals( "v" )
               || segments.get( 0 ).equals( "shorts" ) || segments.get( 0 ).equals( "live" ) ) ) {
            return segments.get( 1 );
         }
         // Otherwise the id comes from the watch query "?v=ID". Android's getQueryParameter throws
         // for opaque URIs, hence the isHierarchical guard.
         if( uri.isHierarchical() ) {
            return uri.getQueryParameter( "v" );
         }
      }
      return null;
   }
}
