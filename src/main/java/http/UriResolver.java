/*
 * Each resolve call starts its own thread. That thread sends HEAD requests one hop at a time, with
 * automatic redirects turned off, and posts the result to the listener on the main thread.
 */
package http;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Follows the redirects of a link on a background thread (HEAD requests, so a video is not
 * downloaded) and tells its listener the final address on the main thread. When a request fails,
 * the last address reached is the answer.
 */
public class UriResolver {
   private static final String TAG = "UriResolver";
   private static final int TIMEOUT_MS = 15000;
   /**
    * Bounds the hops: after ten redirects, the last Location is returned without being requested.
    */
   private static final int MAX_REDIRECTS = 10;

   private final UriListener listener;

   public UriResolver( UriListener listener ) {
      this.listener = listener;
   }

   public void resolve( final String url ) {
      new Thread( new Runnable() {
         @Override
         public void run() {
            // follow turns network and URL errors into its current answer, so the listener is
            // always called, at worst with the address it was given.
            final String finalUrl = follow( url );
            new Handler( Looper.getMainLooper() ).post( new Runnable() {
               @Override
               public void run() {
                  listener.onUriResolved( Uri.parse( finalUrl ) );
               }
            } );
         }
      }, TAG ).start();
   }

   private static String follow( String url ) {
      String current = url;
      for( int hop = 0; hop < MAX_REDIRECTS; hop++ ) {
         HttpURLConnection connection = null;
         try {
            connection = (HttpURLConnection) new URL( current ).openConnection();
            connection.setRequestMethod( "HEAD" );
            // Redirects are followed here, so a change of scheme (http to https) is followed too.
            connection.setInstanceFollowRedirects( false );
            connection.setConnectTimeout( TIMEOUT_MS );
            connection.setReadTimeout( TIMEOUT_MS );
            int status = connection.getResponseCode();
            String location = connection.getHeaderField( "Location" );
            // A status outside 3xx, or a 3xx without Location, ends the chain at the current
            // address; a 404 is returned just like a 200.
            if( status < 300 || status >= 400 || location == null ) {
               return current;
            }
            // A relative Location is resolved against the current address before the next hop.
            current = new URL( new URL( current ), location ).toString();
         } catch( IOException e ) {
            Log.w( TAG, "Could not resolve " + current + " (" + e.getMessage() + ")" );
            return current;
         } finally {
            if( connection != null ) {
               connection.disconnect();
            }
         }
      }
      return current;
   }
}
