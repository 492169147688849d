package com.lanmetra.util;

import java.io.File;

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
         new File( path ).delete();
      }
   }

   /**
    * An absolute path or a file: URL, as opposed to a remote URL or an asset path.
    */
   public static boolean isLocalFile( String path ) {
      return path != null && ( path.startsWith( "/" ) || path.startsWith( "file:" ) );
   }
}
