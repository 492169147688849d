/*
 * Downloads files one at a time on a single background thread, into the app's external files
 * folder or, when there is none, internal storage. Two maps guarded by the active lock hold the
 * state. In active, TRUE means a queued or running URL should go on and FALSE means it was
 * cancelled; stored remembers where finished downloads were saved. startDownload marks a URL TRUE
 * and queues transfer, remove flips it to FALSE, and transfer checks the flag before starting and
 * after each chunk. finish clears the entry and tells the listener one of complete, cancelled or
 * failed.
 */
package http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.MimeTypeMap;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.util.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Queued file downloads into the app's storage, one at a time on a background thread.
 * shouldBeginDownload and progress are called on that thread; the other listener calls arrive on
 * the main thread.
 */
public abstract class DownloadManager {
   private static final int TIMEOUT_MS = 30000;
   /**
    * A single thread, so downloads run strictly in the order they were queued.
    */
   private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
   private static final Handler MAIN = new Handler( Looper.getMainLooper() );

   /** Queued or running downloads, by URL. */
   private static final Map<String, Boolean> active = new HashMap<>();
   /** Files stored by finished downloads, by URL. */
   private static final Map<String, String> stored = new HashMap<>();

   public interface DownloadListener {
      /** Called before the transfer starts; false skips the download. */
      boolean shouldBeginDownload( String url, String filePath, Object param );

      /** data is null: the downloaded bytes are in filePath. */
      void onDownloadComplete( byte[] data, String url, String filePath, Object param );

      void onDownloadFailed( String url, String filePath, Object param );

      void onDownloadCancelled( String url, String filePath, Object param );

      /**
       * The fifth value is the time left in ms (not a speed), estimated at the average speed so far,
       * -1 while unknown: PlaylistLibrary keeps it as downloadTimeRemaining and PlaylistItem shows
       * it as "remaining"; LocalCache ignores it.
       */
      void onProgressChanged( String url, Object param, long current, long total, long remainingMsec );
   }

   public static boolean isStorageAvailable() {
      File base = getBaseDirectory();
      // mkdirs creates the folder on first use; false means no files folder could be found or
      // created.
      return base != null && ( base.isDirectory() || base.mkdirs() );
   }

   public static boolean canDownload() {
      return isStorageAvailable();
   }

   /**
    * The folder of one owner's files, e.g. ".../LocalCache" for LocalCache.class.
    */
   public static String getStorageDirectory( Class<?> owner ) {
      return getDirectory( owner.getSimpleName() );
   }

   /**
    * "<storage>/<dirName>/<hash of url>.<extension of url>".
    */
   public static String getDownloadPath( String dirName, String url ) {
      String extension = MimeTypeMap.getFileExtensionFromUrl( url );
      // The name depends only on the URL, so one URL always maps to the same file in a folder; a
      // URL with no extension gives a bare hash.
      String name = TextUtils.hash( url ) + ( extension != null && !extension.isEmpty() ? "." + extension : "" );
      return new File( getDirectory( dirName ), name ).getPath();
   }

   public static boolean isDownloadQueued( String url ) {
      synchronized( active ) {
         return url != null && active.containsKey( url );
      }
   }

   public static boolean hasDownload( String url ) {
      return isDownloadQueued( url );
   }

   /**
    * A URL already queued is not queued again.
    */
   public static void startDownload( final String url, final Object param, final DownloadListener listener, final String filePath ) {
      synchronized( active ) {
         // A second start for a queued URL is dropped, along with its listener and param, so only
         // the first caller hears the outcome.
         if( url == null || active.containsKey( url ) ) {
            return;
         }
         active.put( url, Boolean.TRUE );
      }
      EXECUTOR.execute( new Runnable() {
         @Override
         public void run() {
            transfer( url, param, listener, filePath );
         }
      } );
   }

   /**
    * Drops what is held for the URL: a queued or running download is cancelled and a stored file
    * deleted.
    */
   public static void remove( String url ) {
      synchronized( active ) {
         if( active.containsKey( url ) ) {
            // Only sets the cancel flag: the transfer sees it at its next check, and finish then
            // reports onDownloadCancelled. A URL that is not queued is left alone.
            active.put( url, Boolean.FALSE );
         }
         String path = stored.remove( url );
         if( path != null ) {
            new File( path ).delete();
         }
      }
   }

   private static void transfer( final String url, final Object param, final DownloadListener listener, final String filePath ) {
      // A download cancelled while queued, or declined by the listener, never opens a connection;
      // setting FALSE makes finish report it as cancelled.
      if( !isRunning( url ) || !listener.shouldBeginDownload( url, filePath, param ) ) {
         synchronized( active ) {
            active.put( url, Boolean.FALSE );
         }
         finish( url, filePath, param, listener, false );
         return;
      }
      HttpURLConnection connection = null;
      boolean completed = false;
      try {
         connection = (HttpURLConnection) new URL( url ).openConnection();
         connection.setConnectTimeout( TIMEOUT_MS );
         connection.setReadTimeout( TIMEOUT_MS );
         int status = connection.getResponseCode();
         // Any other status leaves completed false and writes no file, which finish reports as
         // failed unless the URL was cancelled meanwhile.
         if( status >= 200 && status < 300 ) {
            File file = new File( filePath );
            file.getParentFile().mkdirs();
            // getContentLength is -1 when the length is unknown, which keeps the remaining time at
            // -1.
            long total = connection.getContentLength();
            long current = 0;
            long start = System.currentTimeMillis();
            byte[] buffer = new byte[16384];
            try( InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream( file ) ) {
               int read;
               // The flag is checked after each read, so a cancel stops the copy within one 16 KB
               // buffer.
               while( ( read = in.read( buffer ) ) != -1 && isRunning( url ) ) {
                  out.write( buffer, 0, read );
                  current += read;
                  long elapsed = System.currentTimeMillis() - start;
                  // Time left at the average speed so far: with a total of 1000 bytes and 250 read
                  // in 500 ms, it is 750 * 500 / 250 = 1500 ms.
                  long remaining = ( total > 0 && current > 0 && elapsed > 0 ) ? ( total - current ) * elapsed / current : -1;
                  listener.onProgressChanged( url, param, current, total, remaining );
               }
            }
            // Checked again after the streams close, so a cancel that came during the last chunk
            // still deletes the partial file.
            completed = isRunning( url );
            if( !completed ) {
               file.delete();
            }
         }
      } catch( Exception e ) {
         // Any failure, such as a bad URL or a write error, removes whatever part of the file was
         // written.
         new File( filePath ).delete();
      } finally {
         if( connection != null ) {
            connection.disconnect();
         }
      }
      finish( url, filePath, param, listener, completed );
   }

   private static boolean isRunning( String url ) {
      synchronized( active ) {
         return Boolean.TRUE.equals( active.get( url ) );
      }
   }

   private static void finish( final String url, final String filePath, final Object param, final DownloadListener listener, final boolean completed ) {
      final boolean cancelled;
      synchronized( active ) {
         // A FALSE or missing entry means the download was cancelled. The path is recorded before
         // the listener runs, so remove can delete the file later.
         cancelled = !Boolean.TRUE.equals( active.remove( url ) );
         if( completed ) {
            stored.put( url, filePath );
         }
      }
      // Exactly one of the three listener methods runs on the main thread for each download that
      // was queued.
      MAIN.post( new Runnable() {
         @Override
         public void run() {
            if( completed ) {
               listener.onDownloadComplete( null, url, filePath, param );
            } else if( cancelled ) {
               listener.onDownloadCancelled( url, filePath, param );
            } else {
               listener.onDownloadFailed( url, filePath, param );
            }
         }
      } );
   }

   private static File getBaseDirectory() {
      Context context = TheChurchApp.getAppContext();
      File external = context.getExternalFilesDir( null );
      return external != null ? external : context.getFilesDir();
   }

   private static String getDirectory( String name ) {
      File directory = new File( getBaseDirectory(), name );
      directory.mkdirs();
      return directory.getPath();
   }
}
