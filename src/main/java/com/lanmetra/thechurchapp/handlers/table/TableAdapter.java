/*
 * Binds the TableRow items of a RecyclerView. Each row gets name and subtitle text, a
 * day-and-month or position section, and a thumbnail loaded with Glide, while the header shows the
 * table's poster image and title. The many protected hooks return neutral defaults (0 sizes and
 * colours, thumbnails on, no image spec) for subclasses to override. Selection is a parallel list
 * of flags that initChecked must size to the item count. Selection mode lasts while an action mode
 * is open or any flag is set.
 */
package com.lanmetra.thechurchapp.handlers.table;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.lanmetra.thechurchapp.R;
import com.lanmetra.thechurchapp.dataObjects.BaseArrayAdapter;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.common.HeaderType;
import com.lanmetra.util.ColorUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * RecyclerView adapter for TableRows: binds name, subtitle, the date or position section and the
 * thumbnail of each row, shows the table header, and keeps the multi-select state of the rows.
 */
public class TableAdapter extends BaseArrayAdapter<Object> {

	/**
	 * When this is null, no image is loaded or cleared, and thumbnails only get their empty and
	 * logo state.
	 */
	protected RequestManager requestManager;

	/**
	 * Non-null while an action mode is open, and reorder mode follows it exactly.
	 */
	protected ActionMode actionMode = null;

	/**
	 * One flag per item, by item index.
	 */
	protected List<Boolean> checkedStates = new ArrayList<>();

	@SuppressWarnings("unchecked")
	public TableAdapter(Context context, View.OnClickListener listener, RequestManager requestManager, int itemLayoutResId,
						List<?> items, Header header) {
		super(context, listener, itemLayoutResId, (List<Object>) items, header);
		this.requestManager = requestManager;
	}

	public int getDimensionPixelSize(int dimenId) {
		return getContext().getResources().getDimensionPixelSize(dimenId);
	}

	// -----------------------
	// Row binding

	@Override
	protected void bindItemView(int position, View itemView, Object item) {
		super.bindItemView(position, itemView, item);

		// Items that are not rows get only the base binding.
		if (!(item instanceof TableRow)) {
			return;
		}
		TableRow row = (TableRow) item;

		setText(itemView, R.id.row_name, row.getName());
		setText(itemView, R.id.row_alt, row.getAlternative());

		bindSection(itemView, getHeaderType(position, itemView, row), row);

		View thumbnail = itemView.findViewById(R.id.row_thumbnail);
		if (thumbnail instanceof ImageView && thumbnailsEnabled()) {
			ImageSet.ImageSpec spec = row.getOptimalImageSpec(getThumbnailWidth(), getThumbnailHeight(), null);
			// An image counts when the spec has a URL or a cache key. A spec with only a cache key
			// shows the indicator but starts no load in bindThumbnail, so the logo stays visible.
			boolean hasImage = spec != null && (spec.url != null || spec.imageCacheKey != null);
			bindThumbnail(position, itemView, (ImageView) thumbnail, hasImage ? spec : null, hasImage);
		}
	}

	/**
	 * A row with a position gets a position header, a dated row a date header.
	 */
	protected HeaderType getHeaderType(int position, View view, TableRow currentRow) {
		if (currentRow == null) {
			return HeaderType.NONE;
		}
		// Position wins over date, so a row with position "3" and a date gets a position section.
		// An empty position string counts as none.
		if (currentRow.getPosition() != null && currentRow.getPosition().length() > 0) {
			return HeaderType.POSITION;
		}
		if (currentRow.getDate() != null) {
			return HeaderType.DATE;
		}
		return HeaderType.NONE;
	}

	private void bindSection(View itemView, HeaderType headerType, TableRow row) {
		boolean showSection = isSectionEnabled(headerType);
		String day = null;
		String month = null;
		String positionText = null;

		// For a date of 5 March, day is "5" and month is "MAR" in an English locale, since the
		// month name follows the device locale.
		if (showSection && headerType == HeaderType.DATE) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(row.getDate());
			day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
			month = DateFormat.format("MMM", calendar).toString().toUpperCase();
		} else if (showSection && headerType == HeaderType.POSITION) {
			positionText = row.getPosition();
		}

		// Every section view is set on each bind, and setText hides those left null, so a recycled
		// view never keeps its previous row's section.
		setText(itemView, R.id.row_dayOfMonth, day);
		setText(itemView, R.id.row_month, month);
		setText(itemView, R.id.row_position, positionText);

		// The section's block is drawn in the block colour where a divider separates it.
		View sectionText = itemView.findViewById(headerType == HeaderType.POSITION ? R.id.row_position : R.id.row_dayOfMonth);
		// Only the parent of the section text is coloured, never the row itself when the text sits
		// directly in it. Colour 0 leaves the block transparent.
		if (sectionText != null && sectionText.getParent() instanceof View && sectionText.getParent() != itemView) {
			View block = (View) sectionText.getParent();
			boolean divider = showSection && headerType != HeaderType.NONE && isDividerEnabled(headerType);
			block.setBackgroundColor(divider ? getBlockColor() : 0);
		}
	}

	protected boolean isSectionEnabled(HeaderType headerType) {
		return headerType != HeaderType.NONE;
	}

	protected boolean isDividerEnabled(HeaderType headerType) {
		return headerType != HeaderType.NONE;
	}

	protected boolean thumbnailsEnabled() {
		return true;
	}

	/**
	 * Whether the table's header (its title) is shown above the rows.
	 */
	protected boolean hasTitle() {
		return true;
	}

	@Override
	protected boolean headerViewEnabled() {
		// Both this class and the base class must allow the header.
		return hasTitle() && super.headerViewEnabled();
	}

	/**
	 * Thumbnails bound through bindImageSpec (placeholder colour, then the image) instead of a
	 * plain load.
	 */
	protected boolean usesImageSpec() {
		return false;
	}

	protected void bindThumbnail(int position, View view, ImageView imageView, ImageSet.ImageSpec imageSpec,
								 boolean indicatorVisible) {
		View indicator = view.findViewById(getIndicatorId());
		if (indicator != null) {
			indicator.setVisibility(indicatorVisible ? View.VISIBLE : View.GONE);
			if (indicator instanceof CardView) {
				((CardView) indicator).setCardBackgroundColor(getBlockColor());
			}
		}

		String url = (imageSpec != null && imageSpec.url != null) ? imageSpec.url.toString() : null;
		if (requestManager != null) {
			// Clearing cancels any load still running for this recycled view, so an earlier row's
			// image cannot land on it after this bind.
			requestManager.clear(imageView);
		}
		imageView.setImageDrawable(null);

		View logoLoader = view.findViewById(R.id.logo_loader);
		if (logoLoader != null) {
			int size = url != null ? getLoaderSize() : getLoaderSizeAlt();
			// A size of 0 keeps the layout's own size.
			if (size > 0 && logoLoader.getLayoutParams() != null) {
				logoLoader.getLayoutParams().width = size;
				logoLoader.getLayoutParams().height = size;
			}
			// The logo stands in for the thumbnail only when there is no URL to load.
			logoLoader.setVisibility(url == null ? View.VISIBLE : View.GONE);
		}

		if (url != null) {
			loadImage(position, imageView, url);
		}
		if (usesImageSpec()) {
			// The flag passed on is whether a URL was found, not whether the load has finished.
			bindImageSpec(position, view, imageView, imageSpec, url != null);
		}
	}

	/**
	 * Shows the spec's colour behind the image until it loads.
	 */
	protected void bindImageSpec(int position, View itemView, ImageView imageView, ImageSet.ImageSpec imageSpec,
								 boolean isImageLoaded) {
		// No spec, or a colour that parses to 0, removes the background.
		int color = imageSpec != null ? ColorUtils.parseColor(imageSpec.color) : 0;
		imageView.setBackground(color != 0 ? new ColorDrawable(color) : null);
	}

	protected void loadImage(int position, ImageView imageView, String url) {
		if (requestManager != null) {
			requestManager.load(url).into(imageView);
		}
	}

	/**
	 * Width to height of the thumbnails; 0 = as the layout sizes them.
	 */
	protected float getImageAspectRatio() {
		return 0;
	}

	/**
	 * Size of the logo shown while a thumbnail has an image (getLoaderSize) or has none
	 * (getLoaderSizeAlt); 0 = as laid out.
	 */
	protected int getLoaderSize() {
		return 0;
	}

	protected int getLoaderSizeAlt() {
		return getLoaderSize();
	}

	protected int getBlockColor() {
		return 0;
	}

	protected int getBlockAccentColor() {
		return 0;
	}

	public String getBlockName() {
		return null;
	}

	public String getBlockAccentName() {
		return null;
	}

	protected int getIndicatorId() {
		return R.id.row_indicator;
	}

	protected int getCellHeight() {
		return 0;
	}

	protected int getIndicatorHeight() {
		return 0;
	}

	/**
	 * Width asked of the image set; the indicator's size where the adapter sets one.
	 */
	protected int getThumbnailWidth() {
		return getIndicatorHeight();
	}

	protected int getThumbnailHeight() {
		float ratio = getImageAspectRatio();
		// With a ratio, height follows width: width 160 and ratio 1.6 give 100, and the int cast
		// drops fractions, so ratio 1.5 gives 106. With ratio 0 or less the cell height is used,
		// so the defaults ask for 0 by 0.
		return ratio > 0 ? (int) (getThumbnailWidth() / ratio) : getCellHeight();
	}

	// -----------------------
	// Header

	@Override
	protected View createHeaderView(ViewGroup parent, Header.HeaderStyle headerStyle) {
		LinearLayout headerView = new LinearLayout(getContext());
		headerView.setOrientation(LinearLayout.VERTICAL);
		headerView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		ImageView image = new ImageView(getContext());
		// bindHeaderView looks up these ids, so any header view must keep them.
		image.setId(R.id.poster_image);
		image.setAdjustViewBounds(true);
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		headerView.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		TextView title = new TextView(getContext());
		title.setId(R.id.title);
		title.setGravity(Gravity.CENTER_HORIZONTAL);
		// 16 density-independent pixels converted to pixels, for example 32 at density 2,
		// truncated by the cast. The text size below is in sp, the default unit of setTextSize.
		int padding = (int) (16 * getContext().getResources().getDisplayMetrics().density);
		title.setPadding(padding, padding, padding, padding);
		title.setTextSize(18);
		headerView.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		return headerView;
	}

	@Override
	protected void bindHeaderView(View headerView, Header header) {
		if (header == null) {
			return;
		}
		setText(headerView, R.id.title, header.title);

		ImageView image = headerView.findViewById(R.id.poster_image);
		// Asks the image set for a URL fitting the screen width, with height 0, and hides the
		// image when there is none.
		String url = header.images != null ? header.images.getOptimalUrlString(
				getContext().getResources().getDisplayMetrics().widthPixels, 0, null) : null;
		if (image != null) {
			image.setVisibility(url != null ? View.VISIBLE : View.GONE);
			if (url != null && requestManager != null) {
				requestManager.load(url).into(image);
			}
		}
	}

	// -----------------------
	// Selection

	public void initChecked(int count) {
		checkedStates = new ArrayList<>();
		// Every row starts unchecked. Flags are matched to items by index, so this must run again
		// whenever the item count changes.
		for (int i = 0; i < count; i++) {
			checkedStates.add(Boolean.FALSE);
		}
	}

	public int getCheckedCount() {
		int count = 0;
		for (Boolean checked : checkedStates) {
			// Boolean.TRUE.equals counts a null flag as unchecked instead of failing on unboxing.
			if (Boolean.TRUE.equals(checked)) {
				count++;
			}
		}
		return count;
	}

	public boolean isSelectionMode() {
		// An open action mode means selection mode even when nothing is checked.
		return actionMode != null || getCheckedCount() > 0;
	}

	/**
	 * Rows are reordered while the edit mode is on.
	 */
	public boolean isReorderMode() {
		return actionMode != null;
	}

	/**
	 * Unchecks every row and ends the edit mode.
	 */
	public void clearSelection() {
		for (int i = 0; i < checkedStates.size(); i++) {
			checkedStates.set(i, Boolean.FALSE);
		}
		if (actionMode != null) {
			// actionMode is nulled before finish, so if finishing calls clearSelection again, that
			// call finds no mode and does not finish it twice.
			ActionMode mode = actionMode;
			actionMode = null;
			mode.finish();
		}
		notifyDataSetChanged();
	}

	/**
	 * Called when the adapter is attached to a (new) list, whose layout may differ.
	 */
	protected void onReset() {
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
		// onReset follows the base attach each time the adapter joins a list, so layout-dependent
		// state can be rebuilt there.
		onReset();
	}

	// -----------------------

	private static void setText(View parent, int id, String text) {
		View view = parent.findViewById(id);
		if (view instanceof TextView) {
			((TextView) view).setText(text);
			// Null and empty text both hide the view, so callers pass null to clear a field. Views
			// that are not TextViews are left alone.
			view.setVisibility(text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
		}
	}
}
