/*
 * Wraps Glide so that screens can load remote or local images into views, preload them, and build
 * requests with shared options. loadImageWithListener and preload record each url that Glide
 * delivers in a synchronized set, which isCached consults. That set lasts for the process and
 * nothing in this class removes entries, so it tells only that a url was once delivered, not that
 * Glide still holds the image. Further helpers work out a decode sample size and load tinted
 * drawables by name.
 */
package com.lanmetra.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import androidx.core.widget.ImageViewCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.lanmetra.thechurchapp.TheChurchApp;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The app's image loading on Glide (configured by TCAGlideModule). The RequestManager passed in
 * ties a load to its fragment or context.
 */
public class ImageLoader {
   private static final ImageLoader INSTANCE = new ImageLoader();

   // Urls that finished loading (or preloading) in this process, so their images are cached.
   private static final Set<String> loadedUrls = Collections.synchronizedSet( new HashSet<String>() );

   /**
    * onStart runs on the caller's thread before the request is made; onComplete runs once, when
    * Glide delivers the image or gives up.
    */
   public interface LoadListener {
      void onStart( ImageView view );

      void onComplete( ImageView view, boolean success );
   }

   public static ImageLoader getInstance() {
      return INSTANCE;
   }

   /**
    * Sets Glide up now, so the first screen's images do not wait for it.
    */
   public static void init() {
      Glide.get( TheChurchApp.getAppContext() );
   }

   public static RequestOptions getDefaultOptions() {
      // A new object on every call, so adding a transformation to it changes no other caller's
      // options.
      return new RequestOptions();
   }

   public RequestOptions buildOptions( Transformation<Bitmap> transformation ) {
      return getDefaultOptions().transform( transformation );
   }

   public static RequestBuilder<Drawable> load( String url, RequestManager requestManager ) {
      return requestManager.load( url );
   }

   public static RequestBuilder<Drawable> load( Object model, RequestManager requestManager, RequestOptions options,
                                                RequestListener<Drawable> listener ) {
      // A null options or a null listener is simply not applied.
      RequestBuilder<Drawable> builder = requestManager.load( model );
      if( options != null ) {
         builder = builder.apply( options );
      }
      return listener != null ? builder.listener( listener ) : builder;
   }

   /**
    * A bitmap request, e.g. for a notification icon fetched with submit(w, h).get().
    */
   public static RequestBuilder<Bitmap> loadBitmap( String url, RequestManager requestManager ) {
      // asBitmap comes before load, so the request yields a Bitmap instead of a Drawable.
      return requestManager.asBitmap().load( url );
   }

   public static void loadImage( ImageView view, String url, boolean crossFade ) {
      loadImageWithListener( view, url, crossFade, null );
   }

   /**
    * Loads the url into the view, which keeps the url as its tag; the listener hears the start and
    * the outcome.
    */
   public static void loadImageWithListener( final ImageView view, final String url, boolean crossFade, final LoadListener listener ) {
      // The tag records the url this view was last asked to show, even while an earlier request
      // for the view is still running.
      view.setTag( url );
      if( listener != null ) {
         listener.onStart( view );
      }
      // Glide.with(view) ties the request to the lifecycle of the view's fragment or activity.
      // into(view) clears any earlier request on the same view.
      RequestBuilder<Drawable> builder = Glide.with( view ).load( url );
      if( crossFade ) {
         builder = builder.transition( DrawableTransitionOptions.withCrossFade() );
      }
      builder.listener( new RequestListener<Drawable>() {
         @Override
         public boolean onLoadFailed( GlideException e, Object model, Target<Drawable> target, boolean isFirstResource ) {
            if( listener != null ) {
               listener.onComplete( view, false );
            }
            // Returning false leaves the failure to Glide's own handling of the target.
            return false;
         }

         @Override
         public boolean onResourceReady( Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource ) {
            // onResourceReady also fires for memory-cache hits, so repeated loads of one url keep
            // it in the set; the set ignores duplicates.
            loadedUrls.add( url );
            if( listener != null ) {
               listener.onComplete( view, true );
            }
            // Returning false lets Glide set the drawable on the view and run the cross-fade.
            return false;
         }
      } ).into( view );
   }

   public static void preload( final String url ) {
      // The application context keeps the preload running when a screen closes. preload() fetches
      // into Glide's caches without any view.
      Glide.with( TheChurchApp.getAppContext() ).load( url ).listener( new RequestListener<Drawable>() {
         @Override
         public boolean onLoadFailed( GlideException e, Object model, Target<Drawable> target, boolean isFirstResource ) {
            return false;
         }

         @Override
         public boolean onResourceReady( Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource ) {
            loadedUrls.add( url );
            return false;
         }
      } ).preload();
   }

   public static boolean isCached( String url ) {
      // A null url counts as not cached.
      return url != null && loadedUrls.contains( url );
   }

   /**
    * A url with a scheme, or the path of an existing file.
    */
   public static boolean isLoadable( String url ) {
      if( TextUtil.isBlank( url ) ) {
         return false;
      }
      if( url.startsWith( "/" ) ) {
         // An absolute path must point at an existing file, so "/missing.png" is false.
         return new File( url ).exists();
      }
      return Uri.parse( url ).getScheme() != null;
   }

   /**
    * The largest power of two that keeps the decoded image at least reqWidth x reqHeight.
    */
   public static int calculateInSampleSize( BitmapFactory.Options options, int reqWidth, int reqHeight ) {
      int inSampleSize = 1;
      int halfHeight = options.outHeight / 2;
      int halfWidth = options.outWidth / 2;
      // options must already hold outWidth and outHeight, as after a bounds-only decode. Example:
      // a 4000x3000 image with a 1000x750 request has halves 2000x1500; with 1 they fit, giving 2;
      // with 2 they become 1000x750 and still fit, giving 4; with 4 they become 500x375 and fail.
      // The result is 4, which decodes to exactly 1000x750.
      while( halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth ) {
         inSampleSize *= 2;
      }
      return inSampleSize;
   }

   /**
    * Loads the app drawable of the given name at size x size, tinted with color (0 = untinted).
    */
   public static void loadTintedImage( RequestManager requestManager, ImageView view, int size, int color, String imageName ) {
      Context context = view.getContext();
      // The drawable is looked up by name at runtime; 0 means there is no drawable with that name,
      // and the view is left as it was.
      int drawableId = context.getResources().getIdentifier( imageName, "drawable", context.getPackageName() );
      if( drawableId == 0 ) {
         return;
      }
      // The tint goes on the view, not the drawable, so it also applies to later images in that
      // view; color 0 clears a tint left from earlier use.
      ImageViewCompat.setImageTintList( view, color != 0 ? ColorStateList.valueOf( color ) : null );
      // override(size) with a single value requests size x size.
      requestManager.load( drawableId ).override( size ).into( view );
   }
}
