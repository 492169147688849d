/*
 * Builds new bitmaps on Android: tinted overlays, copies, a two-pass stack blur, blurred and
 * cropped thumbnails, rounded-corner images, scaled images and drawn drawables. The outer class's
 * static methods do the work. The nested BitmapOps methods wrap those calls in suppliers passed to
 * runSafely, which reports an OutOfMemoryError and returns null instead. A blurred thumbnail goes
 * through scaleBitmap, then stackBlur, then a central crop. Rounded corners scale first and then
 * mask. decodeSampled opens its stream source twice, once for the image bounds and once for the
 * pixels.
 */
package com.lanmetra.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public abstract class BitmapUtil {
   public abstract static class BitmapOps {

      /**
       * Must return a fresh stream on each call, because decodeSampled calls it twice and the
       * bounds pass consumes the first stream.
       */
      public interface BitmapStreamSource {
         InputStream getBitmapStream() throws IOException;
      }

      public interface BitmapSupplier {
         Bitmap get();
      }

      /**
       * Keeps the source's config and mutability; a null result can also mean runSafely caught an
       * OutOfMemoryError.
       */
      public static Bitmap copyBitmap( final Bitmap source ) {
         return runSafely( new BitmapSupplier() {
            @Override
            public Bitmap get() {
               return source.copy( source.getConfig(), source.isMutable() );
            }
         } );
      }

      public static Bitmap overlayBitmapSafely( final Bitmap source, final Bitmap overlay, final Rect dst, final int color ) {
         return runSafely( new BitmapSupplier() {
            @Override
            public Bitmap get() {
               return overlayBitmap( source, overlay, dst, color );
            }
         } );
      }

      /**
       * A null source returns null without reaching runSafely; decode and stream exceptions are
       * logged and also give null.
       */
      public static Bitmap decodeSampled( final BitmapStreamSource streamSource, final int reqSize ) {
         if( streamSource == null ) {
            return null;
         }
         return runSafely( new BitmapSupplier() {
            @Override
            public Bitmap get() {
               final BitmapFactory.Options options = new BitmapFactory.Options();
               Bitmap bitmap = null;
               InputStream stream = null;

               try {
                  stream = streamSource.getBitmapStream();
                  if( stream != null ) {
                     // The bounds-only pass fills outWidth and outHeight without allocating
                     // pixels, so the sample size is chosen from the full dimensions.
                     options.inJustDecodeBounds = true;
                     BitmapFactory.decodeStream( stream, null, options );
                     // Calculate inSampleSize
                     options.inSampleSize = ImageLoader.calculateInSampleSize( options, reqSize, reqSize );
                     stream.close();
                  }

                  // Reopen the stream to decode with the computed sample size
                  stream = streamSource.getBitmapStream();
                  // If the first open gave no stream, inSampleSize keeps its default and this pass
                  // decodes without subsampling.
                  if( stream != null ) {
                     options.inJustDecodeBounds = false;
                     bitmap = BitmapFactory.decodeStream( stream, null, options );
                     stream.close();
                  }

               } catch( Exception e ) {
                  Log.e( "ImageUtil", "Cannot decode bitmap stream: " + e.getMessage() );
               } finally {
                  // A stream left open by a failed decode is closed too
                  if( stream != null ) {
                     try { stream.close(); } catch( IOException ignored ) { }
                  }
               }

               return bitmap;
            }

         } );
      }

      public static Bitmap blurSafely( final Bitmap source ) {
         return runSafely( new BitmapSupplier() {
            @Override
            public Bitmap get() {
               return blurThumbnail( source );
            }
         } );
      }

      public static Bitmap roundCornersSafely( final Bitmap source, final int width, final int height, final double ratio ) {
         return runSafely( new BitmapSupplier() {
            @Override
            public Bitmap get() {
               return roundCorners( source, width, height, ratio );
            }
         } );
      }
      

      public static Bitmap scaleSafely( final Bitmap source, final int width, final int height, final boolean retainAspectRatio ) {
         return runSafely( new BitmapSupplier() {
            @Override
            public Bitmap get() {
               return scaleBitmap( source, width, height, retainAspectRatio );
            }
         } );
      }

      public static Bitmap drawableToBitmapSafely( final Drawable drawable, final int width, final int height, final boolean retainAspectRatio ) {
         return runSafely( new BitmapSupplier() {
            @Override
            public Bitmap get() {
               return drawableToBitmap( drawable, width, height, retainAspectRatio );
            }
         } );
      }

      public static Bitmap scaleByFactorSafely( final int width, final Bitmap source ) {
         return runSafely(new BitmapSupplier() {
            @Override
            public Bitmap get() {
               return scaleByFactor(width, source);
            }
         } );
      }

      /**
       * Only OutOfMemoryError is caught, reported through ErrorReporter and turned into null;
       * every other exception reaches the caller.
       */
      public static Bitmap runSafely( BitmapSupplier supplier ) {
         if( supplier == null ) {
            return null;
         }
         try {
            return supplier.get();
         } catch( OutOfMemoryError e ) {
            ErrorReporter.getInstance().reportError( e );
            return null;
         }
      }


   }

   /**
    * Adds 0.3 pixels to the converted value; roundCorners uses the result for both corner radii.
    */
   private static float cornerRadius( double ratio ) {
      return ViewUtils.ratioToPixels( ratio ) + 0.3f;
   }

   /**
    * The copy is mutable ARGB_8888, so the canvas can draw on it while source stays unchanged. A
    * color of 0 means no tint; any other color is applied with SRC_IN, filling the overlay's alpha
    * shape with that color. The null source rect scales the whole overlay into dst.
    */
   public static Bitmap overlayBitmap( Bitmap source, Bitmap overlay, Rect dst, int color ) {
      Bitmap bmOverlay = source.copy( Bitmap.Config.ARGB_8888, true );
      Canvas canvas = new Canvas( bmOverlay );
      Paint paint = new Paint();
      //add tint
      if( color != 0 ) {
         paint.setColorFilter( new PorterDuffColorFilter( color, PorterDuff.Mode.SRC_IN ) );
      }
      paint.setAntiAlias( true );
      canvas.drawBitmap( overlay, null, dst, paint );

      return bmOverlay;
   }

   /**
    * Blurs each pixel with a triangle-weighted window of 2*radius+1 samples, first along rows into
    * the r, g and b arrays, then along columns back into pix. A radius below 1 gives null.
    */
   public static Bitmap stackBlur( Bitmap sentBitmap, int radius ) {

      Bitmap bitmap = sentBitmap.copy( sentBitmap.getConfig(), true );

      if( radius < 1 ) {
         return null;
      }

      int w = bitmap.getWidth();
      int h = bitmap.getHeight();

      int[] pix = new int[w * h];
      bitmap.getPixels( pix, 0, w, 0, 0, w, h );

      int wm = w - 1;
      int hm = h - 1;
      int wh = w * h;
      int div = radius + radius + 1;

      int r[] = new int[wh];
      int g[] = new int[wh];
      int b[] = new int[wh];
      int rsum, gsum, bsum, x, y, i, p, yp, yi, yw;
      int vmin[] = new int[Math.max( w, h )];

      // divsum is the total window weight. For radius 20, div is 41 and divsum is 21*21 = 441,
      // which equals 21 + 2*(1+...+20). dv[i] = i / 441 turns a weighted sum into its average, and
      // the largest sum, 255*441, stays inside the 256*441 entries.
      int divsum = ( div + 1 ) >> 1;
      divsum *= divsum;
      int dv[] = new int[256 * divsum];
      for( i = 0; i < 256 * divsum; i++ ) {
         dv[i] = ( i / divsum );
      }

      yw = yi = 0;

      // A ring of div RGB entries holding the samples now in the window; stackpointer marks the
      // centre entry.
      int[][] stack = new int[div][3];
      int stackpointer;
      int stackstart;
      int[] sir;
      int rbs;
      int r1 = radius + 1;
      int routsum, goutsum, boutsum;
      int rinsum, ginsum, binsum;

      for( y = 0; y < h; y++ ) {
         rinsum = ginsum = binsum = routsum = goutsum = boutsum = rsum = gsum = bsum = 0;
         for( i = -radius; i <= radius; i++ ) {
            // Indices outside the row clamp to its first or last pixel, so edges repeat instead of
            // reading a neighbouring row.
            p = pix[yi + Math.min( wm, Math.max( i, 0 ) )];
            sir = stack[i + radius];
            sir[0] = ( p & 0xff0000 ) >> 16;
            sir[1] = ( p & 0x00ff00 ) >> 8;
            sir[2] = ( p & 0x0000ff );
            // Weights rise from 1 at the window ends to radius+1 at the centre; outsum holds the
            // centre and left half, insum the right half.
            rbs = r1 - Math.abs( i );
            rsum += sir[0] * rbs;
            gsum += sir[1] * rbs;
            bsum += sir[2] * rbs;
            if( i > 0 ) {
               rinsum += sir[0];
               ginsum += sir[1];
               binsum += sir[2];
            } else {
               routsum += sir[0];
               goutsum += sir[1];
               boutsum += sir[2];
            }
         }
         stackpointer = radius;

         for( x = 0; x < w; x++ ) {

            r[yi] = dv[rsum];
            g[yi] = dv[gsum];
            b[yi] = dv[bsum];

            // Sliding one step lowers every weight at or left of the centre by one, which is the
            // same as subtracting outsum.
            rsum -= routsum;
            gsum -= goutsum;
            bsum -= boutsum;

            // stackstart % div is the oldest, leftmost entry; it leaves outsum, and its slot is
            // reused for the sample entering on the right.
            stackstart = stackpointer - radius + div;
            sir = stack[stackstart % div];

            routsum -= sir[0];
            goutsum -= sir[1];
            boutsum -= sir[2];

            // Clamped entry columns depend only on x, so they are computed on the first row and
            // reused for every later row.
            if( y == 0 ) {
               vmin[x] = Math.min( x + radius + 1, wm );
            }
            p = pix[yw + vmin[x]];

            sir[0] = ( p & 0xff0000 ) >> 16;
            sir[1] = ( p & 0x00ff00 ) >> 8;
            sir[2] = ( p & 0x0000ff );

            rinsum += sir[0];
            ginsum += sir[1];
            binsum += sir[2];

            // Adding insum raises each right-half weight by one; the pointer then advances and the
            // new centre moves from insum to outsum.
            rsum += rinsum;
            gsum += ginsum;
            bsum += binsum;

            stackpointer = ( stackpointer + 1 ) % div;
            sir = stack[( stackpointer ) % div];

            routsum += sir[0];
            goutsum += sir[1];
            boutsum += sir[2];

            rinsum -= sir[0];
            ginsum -= sir[1];
            binsum -= sir[2];

            yi++;
         }
         yw += w;
      }
      for( x = 0; x < w; x++ ) {
         rinsum = ginsum = binsum = routsum = goutsum = boutsum = rsum = gsum = bsum = 0;
         yp = -radius * w;
         for( i = -radius; i <= radius; i++ ) {
            yi = Math.max( 0, yp ) + x;

            sir = stack[i + radius];

            sir[0] = r[yi];
            sir[1] = g[yi];
            sir[2] = b[yi];

            rbs = r1 - Math.abs( i );

            rsum += r[yi] * rbs;
            gsum += g[yi] * rbs;
            bsum += b[yi] * rbs;

            if( i > 0 ) {
               rinsum += sir[0];
               ginsum += sir[1];
               binsum += sir[2];
            } else {
               routsum += sir[0];
               goutsum += sir[1];
               boutsum += sir[2];
            }

            // yp stops advancing at the last row, so an image shorter than the window repeats that
            // row for the lower samples.
            if( i < hm ) {
               yp += w;
            }
         }
         yi = x;
         stackpointer = radius;
         for( y = 0; y < h; y++ ) {

            // The original top byte is kept, so alpha is never blurred.
            pix[yi] = ( 0xff000000 & pix[yi] ) | ( dv[rsum] << 16 ) | ( dv[gsum] << 8 ) | dv[bsum];

            rsum -= routsum;
            gsum -= goutsum;
            bsum -= boutsum;

            stackstart = stackpointer - radius + div;
            sir = stack[stackstart % div];

            routsum -= sir[0];
            goutsum -= sir[1];
            boutsum -= sir[2];

            if( x == 0 ) {
               // On the first column vmin is rebuilt as row offsets (row times w); the horizontal
               // pass no longer needs its old values.
               vmin[y] = Math.min( y + r1, hm ) * w;
            }
            p = x + vmin[y];

            sir[0] = r[p];
            sir[1] = g[p];
            sir[2] = b[p];

            rinsum += sir[0];
            ginsum += sir[1];
            binsum += sir[2];

            rsum += rinsum;
            gsum += ginsum;
            bsum += binsum;

            stackpointer = ( stackpointer + 1 ) % div;
            sir = stack[stackpointer];

            routsum += sir[0];
            goutsum += sir[1];
            boutsum += sir[2];

            rinsum -= sir[0];
            ginsum -= sir[1];
            binsum -= sir[2];

            yi += w;
         }
      }

      bitmap.setPixels( pix, 0, w, 0, 0, w, h );

      return bitmap;
   }

   public static Bitmap blurThumbnail( Bitmap bitmap ) {
      return createBlurredCrop( bitmap, 20, 128 );
   }

   /**
    * Downscales, keeping the aspect ratio, only when a side exceeds target, then blurs and keeps
    * the central 75% in each direction. A 128x96 blur is cropped from (16, 12) to a size of 96x72.
    */
   public static Bitmap createBlurredCrop( Bitmap preblur, int radius, int target ) {
      if( preblur.getWidth() > target || preblur.getHeight() > target ) {
         preblur = scaleBitmap( preblur, target, target, true );
      }

      Bitmap blurred = stackBlur( preblur, radius );
      return Bitmap.createBitmap( blurred, (int) ( blurred.getWidth() * .125 ), (int) ( blurred.getHeight() * .125 ), (int) ( blurred.getWidth() * .75 ), (int) ( blurred.getHeight() * .75 ) );
   }

   /**
    * Scales uniformly to fit inside target: 400x200 into 128x128 gives sx 0.32 and sy 0.64, so the
    * factor 0.32 yields 128x64, truncated toward zero.
    */
   private static Point fitInside( Point source, Point target ) {
      float sx = (float) target.x / source.x;
      float sy = (float) target.y / source.y;
      float factor = Math.min( sx, sy );

      return new Point( (int) ( source.x * factor ), (int) ( source.y * factor ) );
   }

   /**
    * Stretches to exactly width by height before masking. A ratio of 0 or less returns the
    * stretched bitmap with square corners.
    */
   public static Bitmap roundCorners( Bitmap source, int width, int height, double ratio ) {
      if( source == null ) {
         return null;
      }

      source = scaleBitmap( source, width, height, false );

      if( ratio > 0.0 ) {
         int imageWidth = source.getWidth();
         int imageHeight = source.getHeight();
         Bitmap output = Bitmap.createBitmap( imageWidth, imageHeight, Bitmap.Config.ARGB_8888 );
         Canvas canvas = new Canvas( output );

         final int color = 0xffffffff;
         final Paint paint = new Paint();
         final Rect rect = new Rect( 0, 0, imageWidth, imageHeight );
         final RectF rectF = new RectF( rect );
         final float roundPx = cornerRadius( ratio );

         paint.setAntiAlias( true );
         // Clears to transparent and draws an opaque white rounded rectangle as a mask. SRC_IN
         // then keeps source pixels only where the mask is opaque, which leaves the corners
         // transparent.
         canvas.drawARGB( 0, 0, 0, 0 );
         paint.setColor( color );
         canvas.drawRoundRect( rectF, roundPx, roundPx, paint );

         paint.setXfermode( new PorterDuffXfermode( PorterDuff.Mode.SRC_IN ) );
         canvas.drawBitmap( source, rect, rect, paint );

         return output;
      }

      return source;
   }

   /**
    * A non-positive width or height becomes the bitmap's own. With retainAspectRatio the result
    * fits inside the box; without it the bitmap is stretched to fill the box.
    */
   public static Bitmap scaleBitmap( Bitmap b, int inWidth, int inHeight, boolean retainAspectRatio ) {
      if( b == null ) {
         return null;
      }

      if( inWidth <= 0 ) {
         inWidth = b.getWidth();
      }
      if( inHeight <= 0 ) {
         inHeight = b.getHeight();
      }

      Point size = new Point( inWidth, inHeight );

      if( retainAspectRatio ) {
         Point bSize = new Point( b.getWidth(), b.getHeight() );
         size = fitInside( bSize, size );
      }

      int drWidth = size.x;
      int drHeight = size.y;

      return Bitmap.createScaledBitmap( b, drWidth, drHeight, true );
   }

   /**
    * Reaches imageWidth pixels wide at the height that keeps the aspect ratio: 800x600 with
    * imageWidth 400 gives ratio 2, height 300 and a matrix scale of 0.5 on both axes.
    */
   public static Bitmap scaleByFactor( int imageWidth, Bitmap mImg ){
      int width = mImg.getWidth();
      int originalHeight = mImg.getHeight();

      // Scale to the requested width, keeping the aspect ratio
      float ratio = mImg.getWidth() / (float)imageWidth;
      int height = (int)((float)originalHeight/ratio); 

      Matrix matrix = new Matrix();
      matrix.postScale( imageWidth/(float) width, height/(float) originalHeight);
      return Bitmap.createBitmap( mImg, 0, 0, width, originalHeight, matrix, true);
   }

   /**
    * Missing sizes fall back to the intrinsic size. The drawable's bounds are set to the whole new
    * bitmap and stay that way after the call.
    */
   public static Bitmap drawableToBitmap( Drawable d, int inWidth, int inHeight, boolean retainAspectRatio ) {
      if( d == null ) {
         return null;
      }

      if( inWidth <= 0 ) {
         inWidth = d.getIntrinsicWidth();
      }
      if( inHeight <= 0 ) {
         inHeight = d.getIntrinsicHeight();
      }

      Point size = new Point( inWidth, inHeight );

      if( retainAspectRatio ) {
         Point drSize = new Point( d.getIntrinsicWidth(), d.getIntrinsicHeight() );
         size = fitInside( drSize, size );
      }

      int drWidth = size.x;
      int drHeight = size.y;

      Bitmap bmp = Bitmap.createBitmap( drWidth, drHeight, Bitmap.Config.ARGB_8888 );
      Canvas canvas = new Canvas( bmp );
      canvas.drawARGB( 0, 0, 0, 0 );
      Rect bounds = new Rect( 0, 0, drWidth, drHeight );
      d.setBounds( bounds );
      d.draw( canvas );
      return bmp;
   }
}
