/*
 * HeaderViewBuilder builds a FrameLayout from a data-binding layout. build inflates the layout
 * into the new view, binds the header's first item and the theme palette, then finds the
 * background and content views by the ids given. getScrimColor reads the background view's colour
 * when it is called, so it reflects that background as it is at that moment.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.lanmetra.thechurchapp.BR;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.ApplicationInstance;

/**
 * Icon header of a list (the settings screen): a data-binding layout showing the header's first
 * item (variables headerItem, palette) over a background view whose colour is the scrim colour.
 */
public class HeaderView extends FrameLayout {
	private View backgroundView;
	private ColorPalette palette;

	public HeaderView(Context context) {
		super(context);
	}

	/**
	 * The colour of the background view, else the palette's primary colour.
	 */
	public int getScrimColor() {
		// Only a plain ColorDrawable gives a colour. Any other background, or no background view,
		// falls back to the palette; with no palette the result is 0, which is fully transparent.
		Drawable background = backgroundView != null ? backgroundView.getBackground() : null;
		if (background instanceof ColorDrawable) {
			return ((ColorDrawable) background).getColor();
		}
		return palette != null ? palette.getPrimaryColor() : 0;
	}

	public static class HeaderViewBuilder {
		private final Context context;
		private Header header;
		/**
		 * With NO_ID, findViewById returns null. An unset background id therefore means the
		 * palette colour is used, and an unset content id means nothing is hidden.
		 */
		private int backgroundViewId = View.NO_ID;
		private int contentId = View.NO_ID;
		private int layoutResourceId;

		public HeaderViewBuilder(Context context) {
			this.context = context;
		}

		public HeaderViewBuilder setHeader(Header header) {
			this.header = header;
			return this;
		}

		/** The view whose colour is the scrim colour. */
		public HeaderViewBuilder setBackgroundViewId(int backgroundViewId) {
			this.backgroundViewId = backgroundViewId;
			return this;
		}

		/** The view holding the item; hidden when the header has no item. */
		public HeaderViewBuilder setContentId(int contentId) {
			this.contentId = contentId;
			return this;
		}

		public HeaderViewBuilder setLayoutResourceId(int layoutResourceId) {
			this.layoutResourceId = layoutResourceId;
			return this;
		}

		public HeaderView build() {
			HeaderView view = new HeaderView(context);
			view.palette = ApplicationInstance.getThemePalette();
			NavigationItem item = header != null ? header.getItem(0) : null;

			// The layout is attached to the new HeaderView, so it becomes its child and the ids
			// below are searched within it.
			ViewDataBinding binding = DataBindingUtil.inflate(LayoutInflater.from(context), layoutResourceId, view, true);
			binding.setVariable(BR.headerItem, item);
			binding.setVariable(BR.palette, view.palette);
			// Applies the variables now instead of on the next frame, so the views hold their
			// bound values when build returns.
			binding.executePendingBindings();

			view.backgroundView = view.findViewById(backgroundViewId);
			View content = view.findViewById(contentId);
			if (content != null && item == null) {
				content.setVisibility(View.GONE);
			}
			return view;
		}
	}
}
