/*
 * Collects image URLs keyed first by kind of image and then by device variant, and picks the best
 * available variant for the running device. addImage fills the nested EnumMaps as URLs arrive,
 * getUrl(type) walks a fixed preference order and returns the first URL present, and hasImages
 * tells whether anything was stored. Nothing here is synchronized.
 */
package com.lanmetra.util;

import java.net.URL;
import java.util.EnumMap;

/**
 * The legacy XML feeds' images: one URL per kind of image and device variant (plain, double
 * density, tablet, tablet double density).
 */
public class ImageResourceSet {

   public enum ImageType {
      IMAGE, POSTERIMAGE, ALBUMART
   }

   /**
    * Each variant with the nominal width its images were made for.
    */
   public enum ImageDevice {
      NONE( 320 ), DOUBLE( 640 ), IPAD( 768 ), IPADDOUBLE( 1536 );

      public final int width;

      ImageDevice( int width ) {
         this.width = width;
      }
   }

   /**
    * A phone tries 640 first, then 320, and falls back to the tablet variants only when neither is
    * present; a tablet tries the widest variants first.
    */
   private static final ImageDevice[] PHONE_ORDER = { ImageDevice.DOUBLE, ImageDevice.NONE, ImageDevice.IPADDOUBLE, ImageDevice.IPAD };
   private static final ImageDevice[] TABLET_ORDER = { ImageDevice.IPADDOUBLE, ImageDevice.IPAD, ImageDevice.DOUBLE, ImageDevice.NONE };

   /**
    * An inner map is created only when a URL is first added for that kind, so a kind without
    * images has no entry at all.
    */
   private final EnumMap<ImageType, EnumMap<ImageDevice, URL>> images = new EnumMap<>( ImageType.class );

   public ImageResourceSet() {
   }

   /**
    * A null URL (one that did not parse) is not kept.
    */
   public void addImage( ImageDevice device, ImageType type, URL url ) {
      if( url == null ) {
         return;
      }
      EnumMap<ImageDevice, URL> byDevice = images.get( type );
      if( byDevice == null ) {
         byDevice = new EnumMap<>( ImageDevice.class );
         images.put( type, byDevice );
      }
      // A second URL for the same kind and variant replaces the first.
      byDevice.put( device, url );
   }

   /**
    * The URL of that kind of image and device variant, or null.
    */
   public URL getUrl( ImageType type, ImageDevice device ) {
      EnumMap<ImageDevice, URL> byDevice = images.get( type );
      return byDevice != null ? byDevice.get( device ) : null;
   }

   /**
    * The variant that suits this device best (tablet variants first on a tablet, double density
    * first on a phone), or null when there is no image of that kind.
    */
   public URL getUrl( ImageType type ) {
      // Example: on a phone that has only IPAD and IPADDOUBLE images, PHONE_ORDER reaches
      // IPADDOUBLE first and returns the 1536-wide URL.
      for( ImageDevice device : DeviceUtils.isTablet() ? TABLET_ORDER : PHONE_ORDER ) {
         URL url = getUrl( type, device );
         if( url != null ) {
            return url;
         }
      }
      return null;
   }

   public boolean hasImages() {
      for( EnumMap<ImageDevice, URL> byDevice : images.values() ) {
         // A single stored URL of any kind is enough for true.
         if( !byDevice.isEmpty() ) {
            return true;
         }
      }
      return false;
   }
}
