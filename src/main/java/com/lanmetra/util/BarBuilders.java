/*
 * Themes one bar through a builder that collects optional colour overrides and a target. apply
 * then resolves the colours from explicit values, then the chosen palette. It finds the bar (an
 * explicit view, else the activity's toolbar or bottom tab bar) and compares a style key with the
 * one last applied to that target, skipping unchanged work. Otherwise it colours the window's
 * status or navigation bar, the bar's background, elevation and shadow, the toolbar or tab bar
 * contents, and any action mode bar. The last-applied map is held weakly, so recycled windows and
 * views drop out of it.
 */
package com.lanmetra.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanmetra.thechurchapp.R;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Themes the app's bars: the toolbar (gravity TOP) with the status bar, or the bottom tab bar
 * (gravity BOTTOM) with the navigation bar, of an activity or of a dialog's window.
 */
public class BarBuilders {

	// The style last applied to each bar, so an unchanged style is not applied again unless forced.
	private static final Map<Object, String> appliedStyles = new WeakHashMap<>();

	/**
	 * Colours come from the palette (set explicitly, or named from the app's display options, falling
	 * back to "theme"): background = primary, title and icons = primaryAccent, divider = block. An
	 * explicit colour overrides its palette colour; null clears the override. A foreground given
	 * without a tint colours the icons too.
	 */
	public static class BarBuilder {
		private final Context context;
		private String barName;
		private int gravity = Gravity.TOP;
		private View barView;
		private Window window;
		private ActionMode actionMode;
		private boolean forced;
		/**
		 * -1 leaves the tab selection as it is; themeTabBar only checks an index inside the menu's
		 * range.
		 */
		private int index = -1;
		/**
		 * The Integer overrides stay null until set; null means "take the palette colour", and a
		 * null elevation leaves the bar's elevation untouched.
		 */
		private Integer backgroundColor;
		private Integer foregroundColor;
		private Integer tintColor;
		private Integer statusBarColor;
		private Integer dividerColor;
		private Integer elevation;
		private ColorPalette palette;
		private Drawable backgroundImage;

		public BarBuilder(Context context) {
			this.context = context;
		}

		/** Name of the display-options palette: "topBar", "bottomBar", "theme"... */
		public BarBuilder setBarName(String barName) {
			this.barName = barName;
			return this;
		}

		/** Gravity.TOP (0x30) for the toolbar, Gravity.BOTTOM (0x50) for the bottom bar. */
		public BarBuilder setGravity(int gravity) {
			this.gravity = gravity;
			return this;
		}

		/** The bar to theme instead of the activity's toolbar or bottom tab bar. */
		public BarBuilder setBarView(View barView) {
			this.barView = barView;
			return this;
		}

		/** A dialog's window, whose status or navigation bar is themed. */
		public BarBuilder setWindow(Window window) {
			this.window = window;
			return this;
		}

		public BarBuilder setActionMode(ActionMode actionMode) {
			this.actionMode = actionMode;
			return this;
		}

		/** Apply even when the bar already shows this style. */
		public BarBuilder setForced(boolean forced) {
			this.forced = forced;
			return this;
		}

		/** The tab of the bottom bar to mark as selected. */
		public BarBuilder setIndex(int index) {
			this.index = index;
			return this;
		}

		public BarBuilder setBackgroundColor(Integer color) {
			this.backgroundColor = color;
			return this;
		}

		/** Title and text colour. */
		public BarBuilder setForegroundColor(Integer color) {
			this.foregroundColor = color;
			return this;
		}

		/** Icon colour. */
		public BarBuilder setTintColor(Integer color) {
			this.tintColor = color;
			return this;
		}

		public BarBuilder setStatusBarColor(Integer color) {
			this.statusBarColor = color;
			return this;
		}

		/** Colour of the bar's edge shadow. */
		public BarBuilder dividerColor(Integer color) {
			this.dividerColor = color;
			return this;
		}

		/** Elevation in pixels. */
		public BarBuilder elevation(int elevation) {
			this.elevation = elevation;
			return this;
		}

		public BarBuilder setPalette(ColorPalette palette) {
			this.palette = palette;
			return this;
		}

		public BarBuilder setBackgroundImage(Drawable image) {
			this.backgroundImage = image;
			return this;
		}

		/**
		 * Themes the bar and returns the palette used (null when the app has none).
		 */
		public ColorPalette apply() {
			ColorPalette resolved = resolvePalette();
			// With no override and no palette the colour is 0, a fully transparent black in ARGB,
			// and the same holds for the foreground.
			int background = backgroundColor != null ? backgroundColor : (resolved != null ? resolved.getPrimaryColor() : 0);
			int foreground = foregroundColor != null ? foregroundColor : (resolved != null ? resolved.getPrimaryAccentColor() : 0);
			// Tint falls back to the foreground and the status bar colour to the background. So a
			// bar given only setForegroundColor(white) gets white icons and a status bar matching
			// its background.
			int tint = tintColor != null ? tintColor : foreground;
			int status = statusBarColor != null ? statusBarColor : background;
			Integer divider = dividerColor != null ? dividerColor : (resolved != null ? (Integer) resolved.getBlockColor() : null);

			Activity activity = findActivity(context);
			// Only a vertical part equal to BOTTOM counts as the bottom bar. Gravity.BOTTOM (0x50)
			// masked by 0x70 gives 0x50, so it is bottom. TOP, CENTER_VERTICAL or no vertical
			// gravity all count as top.
			boolean top = (gravity & Gravity.VERTICAL_GRAVITY_MASK) != Gravity.BOTTOM;
			View bar = barView;
			// The activity's bar is looked up only when neither a view nor a window was given. A
			// window alone themes just that window's system bar.
			if (bar == null && window == null && activity != null) {
				bar = activity.findViewById(top ? R.id.main_toolbar : R.id.bottom_tabbar);
			}

			// The style is remembered per window first, then per bar view, then per activity.
			Object target = window != null ? window : (bar != null ? bar : activity);
			// Every input is in the key. Identity hashes stand for the image and action mode, so a
			// new drawable or a new action mode object makes the key differ and the bar is
			// restyled.
			String style = background + "/" + foreground + "/" + tint + "/" + status + "/" + divider + "/" + elevation + "/"
					+ System.identityHashCode(backgroundImage) + "/" + index + "/" + System.identityHashCode(actionMode);
			// With no target there is nothing to colour, but the resolved palette is still
			// returned.
			if (target == null || (!forced && style.equals(appliedStyles.get(target)))) {
				return resolved;
			}
			appliedStyles.put(target, style);

			Window barWindow = window != null ? window : (activity != null ? activity.getWindow() : null);
			if (barWindow != null) {
				if (top) {
					// A top bar colours the status bar with the status colour. A bottom bar
					// colours the navigation bar with the bar background.
					barWindow.setStatusBarColor(status);
				} else {
					barWindow.setNavigationBarColor(background);
				}
			}

			if (bar != null) {
				// An image replaces the background entirely; the background colour is then not
				// applied to the view.
				if (backgroundImage != null) {
					ViewCompat.setBackground(bar, backgroundImage);
				} else {
					bar.setBackgroundColor(background);
				}
				if (elevation != null) {
					ViewCompat.setElevation(bar, elevation);
				}
				// Outline shadow colours exist only from API 28 (P). Older devices keep their
				// default shadow, and a null divider leaves it untouched.
				if (divider != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
					bar.setOutlineAmbientShadowColor(divider);
					bar.setOutlineSpotShadowColor(divider);
				}
				// Views that are neither a Toolbar nor a BottomNavigationView get only background,
				// elevation and shadow.
				if (bar instanceof Toolbar) {
					themeToolbar((Toolbar) bar, foreground, tint);
				} else if (bar instanceof BottomNavigationView) {
					themeTabBar((BottomNavigationView) bar, foreground, tint);
				}
			}

			if (actionMode != null && activity != null) {
				// The action mode bar is found in the activity by the appcompat id, so an action
				// mode shown outside this activity is not coloured.
				View modeBar = activity.findViewById(androidx.appcompat.R.id.action_mode_bar);
				if (modeBar != null) {
					modeBar.setBackgroundColor(background);
				}
				// Only a custom view that is a TextView gets the foreground; other custom views
				// are left as they are.
				if (actionMode.getCustomView() instanceof TextView) {
					((TextView) actionMode.getCustomView()).setTextColor(foreground);
				}
			}
			return resolved;
		}

		private ColorPalette resolvePalette() {
			if (palette != null) {
				return palette;
			}
			ApplicationInstance instance = ApplicationInstance.getInstanceForTheming();
			DisplayOptions options = instance != null ? instance.displayOptions : null;
			ColorPalette named = options != null ? options.getPalette(barName) : null;
			// An explicit palette wins. Otherwise the bar's named palette is used, then "theme".
			// Each step tolerates a missing instance or display options by yielding null.
			return named != null ? named : (options != null ? options.getPalette("theme") : null);
		}

		private void themeToolbar(Toolbar toolbar, int foreground, int tint) {
			toolbar.setTitleTextColor(foreground);
			toolbar.setSubtitleTextColor(foreground);
			// The toolbar's own title colour does not reach a custom title view, so
			// actionbar_title is coloured separately when it is a TextView.
			View title = toolbar.findViewById(R.id.actionbar_title);
			if (title instanceof TextView) {
				((TextView) title).setTextColor(foreground);
			}
			tintDrawable(toolbar.getNavigationIcon(), tint);
			tintDrawable(toolbar.getOverflowIcon(), tint);
			Menu menu = toolbar.getMenu();
			// Only items present in the menu at apply time are tinted. Items added later keep
			// their own colours unless apply runs again with setForced.
			for (int i = 0; i < menu.size(); i++) {
				tintDrawable(menu.getItem(i).getIcon(), tint);
			}
		}

		/**
		 * The selected tab shows the icon colour; the others show the text colour, faded.
		 */
		private void themeTabBar(BottomNavigationView tabBar, int foreground, int tint) {
			// A ColorStateList takes the first matching state set. Checked tabs match the first
			// entry, and the empty set catches every other tab.
			int[][] states = { { android.R.attr.state_checked }, {} };
			// Unselected tabs use the foreground at alpha round(0.6 × 255) = 153, whatever alpha
			// the foreground had.
			ColorStateList colors = new ColorStateList(states, new int[] { tint, ColorUtils.withAlpha(foreground, 0.6f) });
			tabBar.setItemIconTintList(colors);
			tabBar.setItemTextColor(colors);
			if (index >= 0 && index < tabBar.getMenu().size()) {
				tabBar.getMenu().getItem(index).setChecked(true);
			}
		}

		private static void tintDrawable(Drawable drawable, int color) {
			if (drawable != null) {
				// mutate gives this drawable its own state, so tinting it does not recolour other
				// views sharing the same drawable resource.
				DrawableCompat.setTint(drawable.mutate(), color);
			}
		}

		private static Activity findActivity(Context context) {
			// Unwraps context wrappers until an Activity is found. A context that is no wrapper,
			// such as the application, gives null, and then only an explicit bar or window can be
			// themed.
			while (context instanceof ContextWrapper) {
				if (context instanceof Activity) {
					return (Activity) context;
				}
				context = ((ContextWrapper) context).getBaseContext();
			}
			return null;
		}
	}
}
