/*
 * Small file operations on local paths, the app's bundled assets and its private download folder,
 * plus a blocking HTTP download into that folder. getDownloadDirectory chooses external app
 * storage and falls back to internal storage; downloadFile writes there, so the same folder is
 * where a downloaded file has to be looked up. On bad input or I/O failure, every method returns
 * quietly with false, null or 0 instead of throwing.
 */
package com.lanmetra.util;

import android.content.Context;
import android.os.Environment;

import com.lanmetra.thechurchapp.TheChurchApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * File helpers. Every method takes a null path.
 */
public abstract class FileUtil {

   public static boolean exists( String path ) {
      return path != null && new File( path ).exists();
   }

   /**
    * 0 for a null path or a missing file.
    */
   public static long getSize( String path ) {
      return path != null ? new File( path ).length() : 0;
   }

   public static void delete( String path ) {
      if( path != null ) {
         // A file that is already missing is not treated as an error.
         new File( path ).delete();
      }
   }

   /**
    * An absolute path or a file: URL, as opposed to a remote URL or an asset path.
    */
   public static boolean isLocalFile( String path ) {
      // A relative path such as "LocalCache/logo.png" does not count as local.
      return path != null && ( path.startsWith( "/" ) || path.startsWith( "file:" ) );
   }

   /**
    * The text (UTF-8) of an asset of the app, e.g. "templates/rss_item.html"; null when missing.
    */
   public static String readFile( String assetPath ) {
      if( assetPath == null ) {
         return null;
      }
      try( InputStream in = TheChurchApp.getAppContext().getAssets().open( assetPath ) ) {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] buffer = new byte[8192];
         // read returns -1 at the end of the stream, which ends the loop.
         for( int n; ( n = in.read( buffer ) ) > 0; ) {
            out.write( buffer, 0, n );
         }
         // Decoding happens only after all bytes are collected, so a multi-byte UTF-8 character
         // split across two reads stays intact.
         return out.toString( "UTF-8" );
      } catch( IOException e ) {
         // A missing asset throws FileNotFoundException, which is an IOException, and ends up
         // here.
         return null;
      }
   }

   /**
    * The app's own download folder (external files "Download", else internal files "Download"), created when missing.
    */
   public static File getDownloadDirectory() {
      Context context = TheChurchApp.getAppContext();
      // getExternalFilesDir returns null when shared storage is not available, which leads to the
      // internal fallback.
      File directory = context.getExternalFilesDir( Environment.DIRECTORY_DOWNLOADS );
      if( directory == null ) {
         directory = new File( context.getFilesDir(), Environment.DIRECTORY_DOWNLOADS );
      }
      // mkdirs returns false for a folder that already exists; that result is ignored, and the
      // folder is returned either way.
      directory.mkdirs();
      return directory;
   }

   /**
    * Downloads the url into fileName in the download folder, replacing the file there; blocks, so call it off the
    * main thread. True when the whole body was stored; a transfer that breaks off deletes the partial file.
    *
    * @param param unused; callers pass null
    */
   public static boolean downloadFile( String url, String fileName, Object param ) {
      if( url == null || fileName == null ) {
         return false;
      }
      File file = new File( getDownloadDirectory(), fileName );
      HttpURLConnection connection = null;
      try {
         connection = (HttpURLConnection) new URL( url ).openConnection();
         // These are limits on connecting and on each stalled read, not on the whole transfer, so
         // a slow but steady download can take longer than 30 s.
         connection.setConnectTimeout( 30000 );
         connection.setReadTimeout( 30000 );
         int status = connection.getResponseCode();
         // A non-2xx answer such as 404 returns before the file is opened, so an older file with
         // that name stays as it was.
         if( status < 200 || status >= 300 ) {
            return false;
         }
         // try-with-resources closes the output stream before true is returned, so the whole body
         // is on disk when the caller sees success.
         try( InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream( file ) ) {
            byte[] buffer = new byte[16384];
            for( int n; ( n = in.read( buffer ) ) != -1; ) {
               out.write( buffer, 0, n );
            }
         }
         return true;
      } catch( IOException e ) {
         file.delete();
         return false;
      } finally {
         if( connection != null ) {
            // The connection is released after success, refusal and failure alike.
            connection.disconnect();
         }
      }
   }
}
