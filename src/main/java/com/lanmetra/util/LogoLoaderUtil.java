/*
 * Sizes and shows a tinted logo used as a loading indicator inside a parent view. The create
 * methods fill in defaults, the theme's block accent color and a 0.7 scale, and pass them to
 * setupLogoLoader. setupLogoLoader finds the container and the image view by id, optionally
 * resizes the container, makes the image square and loads the tinted logo through ImageLoader.
 * setLogoVisibility later toggles the same views.
 */
package com.lanmetra.util;

import android.view.View;
import android.widget.ImageView;

import com.lanmetra.thechurchapp.R;
import com.bumptech.glide.RequestManager;

public abstract class LogoLoaderUtil {

   /**
    * Uses the smaller side when both are positive, otherwise the larger one, then scales it:
    * 200x100 at 0.7 gives 70, and 0x150 gives 105.
    */
   private static int computeLogoSize( int width, int height, float scale ) {
      int size = 0;
      if( width > 0 && height > 0 ) {
         size = Math.min( width, height );
      } else {
         size = Math.max( width, height );
      }

      return (int) ( size * scale );
   }

   public static View createLogoLoader( final RequestManager requestManager, final View parentView, int width, int height ) {
      int color = ColorUtils.parseColor( ApplicationInstance.getThemePalette().blockAccent );
      return createLogoLoaderWithColor( requestManager, parentView, width, height, color );
   }

   public static View createLogoLoaderWithColor( final RequestManager requestManager, final View parentView, int width, int height, int color ) {
      return createLogoLoaderWithScale( requestManager, parentView, width, height, color, .7f );
   }

   public static View createLogoLoaderWithScale( final RequestManager requestManager, final View parentView, int width, int height, int color, float scale ) {
      return setupLogoLoader( requestManager, parentView, width, height, color, scale, true );
   }

   public static View setupLogoLoader( final RequestManager requestManager, final View parentView, int width, int height, int color, float scale, boolean resizeContainer ) {
      View container = null;
      if( parentView != null ) {
         container = parentView.findViewById( R.id.logo_loader_container );
      }

      if( resizeContainer ) {
         ViewUtils.setSize( container, width, height );
      }

      ImageView logoLoader = null;
      if( parentView != null ) {
         logoLoader = (ImageView) parentView.findViewById( R.id.logo_loader );
      }

      if( logoLoader != null ) {
         width = computeLogoSize( width, height, scale );
         height = width;
         ViewUtils.setSize( logoLoader, width, height );

         ImageLoader.loadTintedImage( requestManager, logoLoader, width,
               color,
               "logo_loader" );
      }

      // Returns the container when the layout has one, otherwise the image view, which may also be
      // null.
      return container != null ? container : logoLoader;
   }

   public static void setLogoVisibility( View rootView, int visibility ) {
      if( rootView == null ) {
         return;
      }

      // The container takes precedence, so the image view's own visibility is left alone when a
      // container exists.
      View container = rootView.findViewById( R.id.logo_loader_container );
      if( container != null ) {
         container.setVisibility( visibility );
         return;
      }

      View logoLoader = rootView.findViewById( R.id.logo_loader );
      if( logoLoader != null ) {
         logoLoader.setVisibility( visibility );
      }
   }
}
