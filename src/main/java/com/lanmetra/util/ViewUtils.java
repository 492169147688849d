/*
 * Null-tolerant helpers for Android views: inflating layouts, releasing recycled views, showing
 * and hiding with an optional fade, and setting text, HTML, sizes and colours on views found by
 * id. Others convert dp and text-scaled sizes to pixels and push a margin fraction into a data
 * binding. Every visibility change passes through setVisibility, which cancels any running
 * animation first, so a new call overrides a fade still in flight. Colour setters that take hex go
 * through ColorUtils.parseColor and treat 0 as no colour. The size helpers read the display
 * metrics from DeviceUtils.
 */
package com.lanmetra.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.core.widget.TextViewCompat;
import androidx.databinding.ViewDataBinding;

import com.lanmetra.thechurchapp.BR;

/**
 * View helpers: inflating, visibility, text and colours by view id, sizes. Every method accepts a
 * null view and then does nothing.
 */
public abstract class ViewUtils {

   private static final long FADE_DURATION_MS = 200;

   // ======== Inflating ========

   /**
    * With a parent the layout is attached to it and the parent is returned; without one the new
    * root is returned.
    */
   public static View inflate( int layoutId, ViewGroup parent, Context context ) {
      // With no parent, the layout root's layout_ attributes have no parent to build params from
      // and are dropped.
      return LayoutInflater.from( context ).inflate( layoutId, parent, parent != null );
   }

   /**
    * Inflates a custom view's own layout into it while the layout editor previews it.
    */
   public static View inflatePreview( int layoutId, ViewGroup parent, Context context ) {
      // Nothing here checks edit mode; it behaves exactly like inflate.
      return inflate( layoutId, parent, context );
   }

   /**
    * Drops what a recycled page holds: image drawables and pending animations.
    */
   public static void releaseView( View view ) {
      if( view == null ) {
         return;
      }
      // Cancelling stops any running fade; a cancelled animation's end action is not run.
      view.animate().cancel();
      // The recursion walks the whole tree, but only ImageViews lose their drawables; other views
      // keep their content.
      if( view instanceof ImageView ) {
         ( (ImageView) view ).setImageDrawable( null );
      } else if( view instanceof ViewGroup ) {
         ViewGroup group = (ViewGroup) view;
         for( int i = 0; i < group.getChildCount(); i++ ) {
            releaseView( group.getChildAt( i ) );
         }
      }
   }

   // ======== Visibility ========

   public static void setVisible( View view, boolean visible ) {
      // GONE is used, so a hidden view gives up its layout space.
      setVisibility( view, visible, View.GONE, false );
   }

   public static void animateVisibility( View view, boolean visible, Context context ) {
      // The context is not used.
      setVisibility( view, visible, View.GONE, true );
   }

   /**
    * Shows the view or gives it hiddenVisibility (GONE or INVISIBLE), fading when animate is set.
    */
   public static void setVisibility( final View view, boolean visible, final int hiddenVisibility, boolean animate ) {
      if( view == null ) {
         return;
      }
      // Cancelling first means a pending hide never reaches its end action, so the latest call
      // always wins.
      view.animate().cancel();
      if( !animate ) {
         // Alpha goes back to 1 in case a cancelled fade left it partway.
         view.setAlpha( 1f );
         view.setVisibility( visible ? View.VISIBLE : hiddenVisibility );
      } else if( visible ) {
         // A view that is already VISIBLE, for example one stopped mid fade-out, keeps its current
         // alpha and fades up from there instead of jumping to 0.
         if( view.getVisibility() != View.VISIBLE ) {
            view.setAlpha( 0f );
            view.setVisibility( View.VISIBLE );
         }
         view.animate().alpha( 1f ).setDuration( FADE_DURATION_MS );
      } else if( view.getVisibility() == View.VISIBLE ) {
         // Visibility changes only when the fade ends, and alpha returns to 1 so a later plain
         // show is opaque. A view that is already hidden is left alone, so an INVISIBLE view stays
         // INVISIBLE even when GONE is asked for.
         view.animate().alpha( 0f ).setDuration( FADE_DURATION_MS ).withEndAction( new Runnable() {
            @Override
            public void run() {
               view.setVisibility( hiddenVisibility );
               view.setAlpha( 1f );
            }
         } );
      }
   }

   public static void setVisibleOnUiThread( final View view, final boolean visible, Activity activity ) {
      if( activity == null ) {
         return;
      }
      // Views must be changed on the UI thread; runOnUiThread runs at once when already there,
      // otherwise it posts. A null view is tolerated inside setVisible.
      activity.runOnUiThread( new Runnable() {
         @Override
         public void run() {
            setVisible( view, visible );
         }
      } );
   }

   // ======== Text ========

   /**
    * Sets the text of the TextView with the given id under root; an empty text hides the view when
    * hideWhenEmpty is set (and shows it otherwise).
    */
   public static void setText( View root, int id, String text, boolean hideWhenEmpty ) {
      View view = root != null ? root.findViewById( id ) : null;
      if( view instanceof TextView ) {
         setText( (TextView) view, text, hideWhenEmpty );
      }
   }

   public static void setText( TextView view, String text, boolean hideWhenEmpty ) {
      if( view == null ) {
         return;
      }
      // The text is set even when the view ends up hidden.
      view.setText( text );
      if( hideWhenEmpty ) {
         // Visibility changes only when hideWhenEmpty is set; non-blank text then also shows a
         // view that was hidden.
         setVisible( view, TextUtil.isNotBlank( text ) );
      }
   }

   /**
    * Like setText, with the text read as HTML and its links clickable.
    */
   public static void setChildHtml( View root, int id, String html, boolean hideWhenEmpty ) {
      View view = root != null ? root.findViewById( id ) : null;
      if( view instanceof TextView ) {
         TextView textView = (TextView) view;
         // COMPACT mode separates block elements with single line breaks, and a null html clears
         // the text.
         textView.setText( html != null ? HtmlCompat.fromHtml( html, HtmlCompat.FROM_HTML_MODE_COMPACT ) : null );
         // Links respond to taps only with LinkMovementMethod set.
         textView.setMovementMethod( LinkMovementMethod.getInstance() );
         if( hideWhenEmpty ) {
            // The blank check reads the raw markup, so html with no visible text, such as "<br>",
            // still shows the view.
            setVisible( textView, TextUtil.isNotBlank( html ) );
         }
      }
   }

   public static void setTextSize( View root, int id, float px ) {
      View view = root != null ? root.findViewById( id ) : null;
      if( view instanceof TextView ) {
         ( (TextView) view ).setTextSize( TypedValue.COMPLEX_UNIT_PX, px );
      }
   }

   public static void setTextStyle( View view, int styleId ) {
      if( view instanceof TextView ) {
         TextViewCompat.setTextAppearance( (TextView) view, styleId );
      }
   }

   /**
    * A title without a subtitle: centred vertically in its row, up to two lines.
    */
   public static void setTitleOnlyStyle( View root, int id ) {
      View view = root != null ? root.findViewById( id ) : null;
      if( view instanceof TextView ) {
         TextView textView = (TextView) view;
         // The horizontal part of the current gravity is kept, and only the vertical part becomes
         // CENTER_VERTICAL.
         textView.setGravity( ( textView.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK ) | Gravity.CENTER_VERTICAL );
         textView.setMaxLines( 2 );
      }
   }

   // ======== Colours ========

   public static void setTextColor( View root, int id, String hex ) {
      setTextColor( root, id, ColorUtils.parseColor( hex ) );
   }

   /**
    * 0 (no colour) keeps the current colour.
    */
   public static void setTextColor( View root, int id, int color ) {
      View view = root != null ? root.findViewById( id ) : null;
      // Because 0 is skipped, fully transparent black can never be set through these setters.
      if( view instanceof TextView && color != 0 ) {
         ( (TextView) view ).setTextColor( color );
      }
   }

   public static void setTextColor( TextView view, String hex ) {
      int color = ColorUtils.parseColor( hex );
      if( view != null && color != 0 ) {
         view.setTextColor( color );
      }
   }

   public static void setBackgroundColor( View view, int color ) {
      if( view != null ) {
         // The background drawable is replaced by a plain colour, so a shape or ripple is lost;
         // applyBackgroundColor keeps it.
         view.setBackgroundColor( color );
      }
   }

   /**
    * Colours the view's background; unlike setBackgroundColor, the drawable's shape stays.
    */
   public static void applyBackgroundColor( View view, String hex ) {
      setBackgroundTint( view, hex );
   }

   public static void setBackgroundTint( View view, String hex ) {
      int color = ColorUtils.parseColor( hex );
      if( color != 0 ) {
         setBackgroundTint( view, color );
      }
   }

   public static void setBackgroundTint( View view, int color ) {
      if( view != null ) {
         ViewCompat.setBackgroundTintList( view, ColorStateList.valueOf( color ) );
         // SRC_IN paints the tint inside the drawable's own outline, replacing its colours, so a
         // rounded shape stays rounded.
         ViewCompat.setBackgroundTintMode( view, PorterDuff.Mode.SRC_IN );
      }
   }

   /**
    * Tints the view's foreground: an image's drawable, a text's colour and icons, else its background.
    */
   public static void setTintColor( View view, int color ) {
      setTintList( view, ColorStateList.valueOf( color ) );
   }

   public static void setTintList( View view, ColorStateList tint ) {
      if( view instanceof ImageView ) {
         ImageViewCompat.setImageTintList( (ImageView) view, tint );
      } else if( view instanceof TextView ) {
         ( (TextView) view ).setTextColor( tint );
         TextViewCompat.setCompoundDrawableTintList( (TextView) view, tint );
      } else if( view != null ) {
         ViewCompat.setBackgroundTintList( view, tint );
      }
   }

   public static void setSpinnerColor( View view, String hex ) {
      int color = ColorUtils.parseColor( hex );
      if( view instanceof ProgressBar && color != 0 ) {
         ( (ProgressBar) view ).setIndeterminateTintList( ColorStateList.valueOf( color ) );
      }
   }

   public static void setThumbColor( SeekBar bar, int color ) {
      if( bar != null ) {
         bar.setThumbTintList( ColorStateList.valueOf( color ) );
      }
   }

   public static void setProgressColor( SeekBar bar, int color ) {
      if( bar != null ) {
         bar.setProgressTintList( ColorStateList.valueOf( color ) );
      }
   }

   // ======== Sizes ========

   public static int dpToPx( double dp ) {
      // Rounds to the nearest pixel: 1.5 dp at density 2.75 is 4.125, giving 4 px.
      return (int) Math.round( dp * DeviceUtils.getDisplayMetrics().density );
   }

   /**
    * A size given in density-independent units (a ratio of the density) as pixels.
    */
   public static float ratioToPixels( double ratio ) {
      // Unlike dpToPx, this neither rounds nor returns an int: 0.5 at density 3 gives 1.5.
      return (float) ( ratio * DeviceUtils.getDisplayMetrics().density );
   }

   /**
    * Scales a pixel dimension with the user's text size setting, so spacing grows with the text.
    */
   public static float scaleDimension( int px ) {
      // scaledDensity divided by density is the font scale, so at a scale of 1.3, 20 px becomes
      // 26.
      return px * DeviceUtils.getDisplayMetrics().scaledDensity / DeviceUtils.getDisplayMetrics().density;
   }

   public static float getDimension( Context context, int dimenId ) {
      // The context must not be null; unlike the other helpers, this one does not tolerate null.
      return context.getResources().getDimension( dimenId );
   }

   public static void setSize( View view, int width, int height ) {
      if( view == null ) {
         return;
      }
      ViewGroup.LayoutParams params = view.getLayoutParams();
      if( params == null ) {
         view.setLayoutParams( new ViewGroup.LayoutParams( width, height ) );
      } else {
         // Reusing the existing params keeps their subclass, and with it any margins or weights.
         // setLayoutParams is still called so that a new layout is requested.
         params.width = width;
         params.height = height;
         view.setLayoutParams( params );
      }
   }

   public static void setAlpha( View view, float alpha ) {
      if( view != null ) {
         view.setAlpha( alpha );
      }
   }

   // ======== Data binding ========

   /**
    * Sets the binding's "sdwRelativeMargin" from a float dimen (a fraction of the width).
    */
   public static void applyMarginPercent( ViewDataBinding binding, int dimenId ) {
      if( binding == null ) {
         return;
      }
      TypedValue value = new TypedValue();
      // resolveRefs follows a reference to its final value. The dimen must be a float resource,
      // because getFloat reads the raw data as a float.
      binding.getRoot().getResources().getValue( dimenId, value, true );
      binding.setVariable( BR.sdwRelativeMargin, value.getFloat() );
      // executePendingBindings applies the margin at once rather than at the next frame.
      binding.executePendingBindings();
   }
}
