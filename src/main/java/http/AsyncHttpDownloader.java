/*
 * Runs HTTP requests on a shared pool of background threads and posts every outcome to one
 * HttpCallback on the main thread. download only queues the work. request adds the options'
 * parameters to the URL and answers straight from CacheManager when cacheOnly is set. Otherwise it
 * sends the request and hands the outcome to onNotModified, to onRedirect followed by onResponse,
 * to onResponse alone, or to onError. A network failure with useCache set falls back to
 * CacheManager's copy, reported as a 200 cache hit with no headers.
 */
package http;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lanmetra.util.CacheManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's HTTP client: runs one request per download call on a background thread over
 * HttpURLConnection and reports to its HttpCallback on the main thread. Responses go through the
 * HTTP response cache that CacheManager installs; when the network fails, a cached copy is
 * answered instead (cacheHit set).
 */
public class AsyncHttpDownloader {
   private static final String TAG = "AsyncHttpDownloader";
   private static final int TIMEOUT_MS = 30000;
   /**
    * Shared by all downloaders, so at most four requests run at once and the rest wait in its
    * queue.
    */
   private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool( 4 );
   private static final Map<String, List<String>> NO_HEADERS = Collections.emptyMap();

   private final HttpCallback callback;
   private final Handler mainHandler = new Handler( Looper.getMainLooper() );

   public AsyncHttpDownloader( HttpCallback callback ) {
      this.callback = callback;
   }

   /**
    * Starts the request and returns at once.
    *
    * @param param   unused by this client; callers pass null
    * @param options the request options; null means a cached GET
    */
   public void download( final String url, Object param, HttpUrlOptions options ) {
      // Missing options become the defaults: a cached GET that follows redirects.
      final HttpUrlOptions opts = options != null ? options : new HttpUrlOptions();
      EXECUTOR.execute( new Runnable() {
         @Override
         public void run() {
            request( url, opts );
         }
      } );
   }

   private void request( String url, final HttpUrlOptions opts ) {
      final String requestUrl = withParameters( url, opts.parameters );
      final String method = opts.method != null ? opts.method : "GET";

      // No connection is opened: a cached body is reported as 200, a miss as status 0 with null
      // data, both flagged as cache hits.
      if( opts.cacheOnly ) {
         final byte[] cached = CacheManager.INSTANCE.getCachedData( requestUrl, method );
         deliverResponse( cached, cached != null ? HttpURLConnection.HTTP_OK : 0, NO_HEADERS, true, false );
         return;
      }

      HttpURLConnection connection = null;
      try {
         connection = (HttpURLConnection) new URL( requestUrl ).openConnection();
         // HttpURLConnection knows no PATCH: it goes as a POST that names the method it stands for.
         connection.setRequestMethod( method.equals( "PATCH" ) ? "POST" : method );
         if( method.equals( "PATCH" ) ) {
            connection.setRequestProperty( "X-HTTP-Method-Override", "PATCH" );
         }
         connection.setInstanceFollowRedirects( opts.followRedirects );
         // With useCache false the installed response cache is neither read nor written, and the
         // offline fallback in the catch block is skipped too.
         connection.setUseCaches( opts.useCache );
         connection.setConnectTimeout( TIMEOUT_MS );
         connection.setReadTimeout( TIMEOUT_MS );
         // Under standard HTTP rules, no-cache makes the cache revalidate with the server rather
         // than answer from its stored copy.
         if( opts.forceRefresh ) {
            connection.setRequestProperty( "Cache-Control", "no-cache" );
         }
         if( opts.headers != null ) {
            for( HttpHeader header : opts.headers ) {
               connection.setRequestProperty( header.getName(), header.getValue() );
            }
         }
         // Set after the custom headers, so it replaces any Content-Type given among them.
         if( opts.contentType != null ) {
            connection.setRequestProperty( "Content-Type", opts.contentType );
         }
         if( opts.body != null ) {
            // Output must be enabled before getOutputStream; the whole body is sent before the
            // status is read.
            connection.setDoOutput( true );
            OutputStream out = connection.getOutputStream();
            out.write( opts.body );
            out.close();
         }

         int status = connection.getResponseCode();
         // Copied once, so every callback of this request gets the same case-insensitive map.
         final Map<String, List<String>> headers = copyHeaders( connection.getHeaderFields() );

         // A 304 goes only to onNotModified, never to onResponse; its body is read and passed
         // along as it is.
         if( status == HttpURLConnection.HTTP_NOT_MODIFIED ) {
            final byte[] data = readFully( connection.getInputStream() );
            mainHandler.post( new Runnable() {
               @Override
               public void run() {
                  callback.onNotModified( data, headers );
               }
            } );
            return;
         }

         String location = connection.getHeaderField( "Location" );
         // A 3xx with Location gets here when followRedirects is false, or when HttpURLConnection
         // does not follow it itself, as between http and https. The target is made absolute
         // against the request URL, and the 3xx body still goes to onResponse below.
         if( status >= 300 && status < 400 && location != null ) {
            final String target = new URL( new URL( requestUrl ), location ).toString();
            mainHandler.post( new Runnable() {
               @Override
               public void run() {
                  callback.onRedirect( target );
               }
            } );
         } else if( !connection.getURL().toString().equals( requestUrl ) ) {
            // Followed redirects are remembered, so a later cache lookup of the original URL finds the target's entry.
            CacheManager.INSTANCE.putRedirect( requestUrl, connection.getURL().toString() );
         }

         // Statuses of 400 and above carry their body in the error stream; when there is none,
         // data is null.
         byte[] data = readFully( status >= 400 ? connection.getErrorStream() : connection.getInputStream() );
         deliverResponse( data, status, headers, false, false );
      } catch( final IOException e ) {
         Log.w( TAG, "Request failed: " + requestUrl + " (" + e.getMessage() + ")" );
         // Connect, send and read failures all land here; with useCache off, or with no cached
         // copy, the exception goes to onError.
         byte[] cached = opts.useCache ? CacheManager.INSTANCE.getCachedData( requestUrl, method ) : null;
         if( cached != null ) {
            deliverResponse( cached, HttpURLConnection.HTTP_OK, NO_HEADERS, true, false );
         } else {
            mainHandler.post( new Runnable() {
               @Override
               public void run() {
                  callback.onError( e );
               }
            } );
         }
      } finally {
         if( connection != null ) {
            connection.disconnect();
         }
      }
   }

   private void deliverResponse( final byte[] data, final int status, final Map<String, List<String>> headers,
                                 final boolean cacheHit, final boolean notModified ) {
      mainHandler.post( new Runnable() {
         @Override
         public void run() {
            callback.onResponse( data, status, headers, cacheHit, notModified );
         }
      } );
   }

   /**
    * Adds a '?' before the first pair, or '&' when the URL already has a query, and encodes both
    * parts as UTF-8 form data. For example, "p?x=1" with (q, "a b") and (n, null) gives
    * "p?x=1&q=a+b&n=".
    */
   private static String withParameters( String url, List<NameValuePair> parameters ) {
      if( parameters == null || parameters.isEmpty() ) {
         return url;
      }
      StringBuilder builder = new StringBuilder( url );
      char separator = url.indexOf( '?' ) >= 0 ? '&' : '?';
      try {
         for( NameValuePair pair : parameters ) {
            builder.append( separator ).append( URLEncoder.encode( pair.getName(), "UTF-8" ) ).append( '=' )
                  .append( pair.getValue() != null ? URLEncoder.encode( pair.getValue(), "UTF-8" ) : "" );
            separator = '&';
         }
      } catch( UnsupportedEncodingException e ) {
         throw new IllegalStateException( e );
      }
      return builder.toString();
   }

   /**
    * The status line (null key) is left out; names are matched case-insensitively.
    */
   private static Map<String, List<String>> copyHeaders( Map<String, List<String>> fields ) {
      Map<String, List<String>> headers = new TreeMap<>( String.CASE_INSENSITIVE_ORDER );
      if( fields != null ) {
         for( Map.Entry<String, List<String>> entry : fields.entrySet() ) {
            if( entry.getKey() != null ) {
               // Two names that differ only in case keep the later entry; the value lists are put
               // in as they are.
               headers.put( entry.getKey(), entry.getValue() );
            }
         }
      }
      return headers;
   }

   /**
    * Reads to the end in 8 KB chunks and always closes the stream; a null stream gives null, not
    * an empty array.
    */
   private static byte[] readFully( InputStream in ) throws IOException {
      if( in == null ) {
         return null;
      }
      try {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] buffer = new byte[8192];
         int count;
         while( ( count = in.read( buffer ) ) != -1 ) {
            out.write( buffer, 0, count );
         }
         return out.toByteArray();
      } finally {
         in.close();
      }
   }
}
