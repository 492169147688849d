/*
 * Subclasses override only the results they need; a client that just wants text needs only
 * onTextResponse.
 */
package http;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Results of an AsyncHttpDownloader request, delivered on the main thread. Every method does
 * nothing unless overridden, except onResponse, which hands a body to onTextResponse.
 */
public abstract class HttpCallback {

   /**
    * A response arrived (any status, 0 when none was read from the network).
    *
    * @param headers     response headers, names matched case-insensitively; empty for a cache answer
    * @param cacheHit    the data came from the HTTP cache, not the network
    * @param notModified the server answered 304 for a cached response
    */
   public void onResponse( byte[] data, int status, Map<String, List<String>> headers, boolean cacheHit, boolean notModified ) {
      // Every status with a body reaches onTextResponse, error bodies included, decoded as UTF-8;
      // null data, as from a cache miss, skips it.
      if( data != null ) {
         onTextResponse( new String( data, StandardCharsets.UTF_8 ) );
      }
   }

   public void onTextResponse( String response ) {
   }

   /**
    * A redirect that was not followed (HttpUrlOptions.followRedirects false), with its absolute target.
    */
   public void onRedirect( String url ) {
   }

   public void onNotModified( byte[] data, Map<String, List<String>> headers ) {
   }

   public void onCancelled() {
   }

   public void onError( Exception error ) {
   }
}
