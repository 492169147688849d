/*
 * Lays out table rows in a RecyclerView as a grid, as stacked cards or as separated rows, with
 * column count, spacing and cell size derived from the screen width and the display options.
 * updateDisplay stores the options and runs computeLayout to set columnCount, spacing and
 * cellWidth. It then installs the shared item decoration and a GridLayoutManager whose span lookup
 * lets header, top-margin and footer views span every column. createItemView fixes those sizes
 * into each new cell container, while bindItemView and bindRowText apply theme colours, text
 * placement and margins on every bind. The colour getters return 0 or null when no options are
 * set.
 */
package com.lanmetra.thechurchapp.handlers.grid;

import androidx.core.content.ContextCompat;

import androidx.core.view.ViewCompat;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.BaseArrayAdapter;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.dataObjects.ItemDisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.ListDisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.HeaderType;
import com.lanmetra.thechurchapp.handlers.table.TableAdapter;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.List;

import com.lanmetra.thechurchapp.R;

import com.bumptech.glide.RequestManager;

public class GridAdapter extends TableAdapter {

	/**
	 * Field initialisers, including gridDecoration, run after the super call returns and before
	 * updateDisplay, so the decoration exists when updateDisplay attaches it. A null recyclerView
	 * leaves displayOptions unset and no layout computed.
	 */
	public GridAdapter(Context context, RecyclerView recyclerView, View.OnClickListener listener,
					   ListDisplayOptions displayOptions, RequestManager requestManager, List<?> items, Header header) {
		super(context, listener, requestManager, R.layout.grid_item_container, items, header);
		updateDisplay(displayOptions, recyclerView);
	}

    /**
     * Overlay text sizes in pixels, chosen by loadOverlayTextSizes from the cell width; they keep
     * their last values when the text position is not Overlay.
     */
    private float overlayTitleSize;
    private float overlaySubtitleSize;

	public ListDisplayOptions displayOptions;

	/**
	 * Display width in pixels, read in updateDisplay; a change from the previous value makes
	 * updateDisplay re-attach the adapter.
	 */
	private int screenWidth;

	// horizontal spacing, in pixels, on each side of a cell.
	private int spacing;

	/**
	 * Cell width in pixels from computeLayout; getColumnWidth returns it as the width of each new
	 * row view.
	 */
	private int cellWidth;

	// the number of columns.
	protected int columnCount;

    /**
     * Shared decoration that gives item cells their horizontal gaps and, in Rows style, draws a
     * bordered separator around each cell; updateDisplay removes every other decoration before
     * adding this one.
     */
    RecyclerView.ItemDecoration gridDecoration = new RecyclerView.ItemDecoration() {
        // Loaded once through the application context and reused for every cell, with its first
        // layer's stroke reset before each draw.
        private LayerDrawable separatorDrawable = (LayerDrawable) ContextCompat.getDrawable(TheChurchApp.getAppContext(), R.drawable.item_separator_border);

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int adapterPosition = parent.getChildAdapterPosition(view);
            // itemIndexOffset is subtracted so the first data item is position 0 and leading
            // header rows come out negative and get no offsets; the last adapter item is skipped
            // when a footer is shown.
            int position = adapterPosition - itemIndexOffset();

            if (position >= 0 && !(footerViewEnabled() && adapterPosition == getItemCount() - 1)) {
                int s = spacing;
                int cols = columnCount;
                // Each cell gets spacing on both sides, doubled on the left in the first column
                // and dropped on the right in the last; with 3 columns and spacing 10 the
                // left/right offsets are 20/10, 10/10 and 10/0. With one column both rules apply,
                // giving 20/0.
                int left = s;
                if (position % cols == 0) { // item is in first column
                    left += s;
                }
                int right = s;
                if (position % cols >= (cols - 1)) { // item is in last column
                    right = 0;
                }
                outRect.left = left;
                outRect.right = right;
            }
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            DisplayOptions displayOptions = GridAdapter.this.displayOptions;

            if (displayOptions != null && displayOptions.style == DisplayOptions.Style.Rows) {

                // Each visible child's adapter position, shifted by the header rows, gives its
                // column; header rows and the footer are left out, as in getItemOffsets.
                int start = 0;
                int end = parent.getChildCount() - 1;

                for (int index = start; index <= end; index++) {
                    View child = parent.getChildAt(index);
                    int adapterPosition = parent.getChildAdapterPosition(child);
                    int position = adapterPosition - itemIndexOffset();
                    if (position < 0 || footerViewEnabled() && adapterPosition == getItemCount() - 1) {
                        continue;
                    }

                    int left = child.getLeft();
                    if (position % columnCount == 0) {
                        // First-column cells have their drawn bounds extended 1dp to the left.
                        left -= ViewUtils.dpToPx(1.0);
                    }
                    int top = child.getTop();
                    int right = child.getRight();
                    int bottom = child.getBottom();

                    // The stroke colour is parsed from the theme block colour for each cell and
                    // written into the shared drawable just before it is drawn.
                    int color = ColorUtils.parseColor(displayOptions.getPalette("theme").block);
                    GradientDrawable gradientDrawable = (GradientDrawable) separatorDrawable.getDrawable(0);
                    gradientDrawable.setStroke(ViewUtils.dpToPx(1.0), color);
                    separatorDrawable.setBounds(left, top, right, bottom);
                    separatorDrawable.draw(c);
                }

            }
        }
    };

    /**
     * Palette under the "theme" key, or null before any options are set.
     */
    private ColorPalette getThemePalette() {
        if (displayOptions != null) {
            return displayOptions.getPalette("theme");
        }
        return null;
    }

    /**
     * Gives a CardView indicator the standard corner radius, or square corners when Grid or
     * Stacked content spans the full width (contentWidthRatio of 1 or more); createItemView calls
     * it once per new cell.
     */
    private void applyCardRadius(View itemView) {
        if (displayOptions != null) {
            View indicator = itemView.findViewById(R.id.row_indicator);
            if (indicator !=  null && indicator instanceof CardView) {
                float cornerRadius = getDimensionPixelSize(R.dimen.list_cell_indicator_corner_radius);
                if (displayOptions.contentWidthRatio >= 1 && (
                        displayOptions.style == DisplayOptions.Style.Grid
                                || displayOptions.style == DisplayOptions.Style.Stacked)) {
                    cornerRadius = 0;
                }
                ((CardView) indicator).setRadius(cornerRadius);
            }
        }
    }

    /**
     * Tints the selection indicator's background with the selection colour. A RippleDrawable gets
     * that colour, carrying the alpha of the tintable selection colour resource, for the enabled
     * state; any other background gets a tint list covering the pressed-but-not-selected and the
     * selected states.
     */
    private void applySelectionTint(View itemView) {
        View selectionIndicator = itemView.findViewById(R.id.selection_indicator);
        Drawable mask = null;
        if (selectionIndicator != null) {
            mask = selectionIndicator.getBackground();
        }
        if (mask != null) {
            int color = getSelectionTintColor();
            if (mask instanceof RippleDrawable) {
                // Alpha is scaled to the 0 to 1 range; a resource alpha of 51 gives 0.2.
                float selectionAlpha = Color.alpha(ContextCompat.getColor(getContext(), R.color.selection_background_tintable_color)) / 255f;
                color = ColorUtils.withAlpha(color, selectionAlpha);
                int[][] states = {
                        new int[]{android.R.attr.state_enabled}, // enabled
                };
                int[] colors = {
                        color};
                ColorStateList colorStateList = new ColorStateList(states, colors);
                ((RippleDrawable) mask).setColor(colorStateList);
            } else {
                int[][] states = {{-android.R.attr.state_selected, android.R.attr.state_pressed}, { android.R.attr.state_selected}};
                int[] colors = {color, color};
                ColorStateList colorStateList = new ColorStateList(states, colors);
                ViewCompat.setBackgroundTintList(selectionIndicator, colorStateList);
            }
        }
    }

    /**
     * Uses the standard indicator elevation unless indicator shadows are off, or the style is Rows
     * and the row's header type is POSITION or DATE; in those cases the card is flat.
     */
    private void applyCardElevation(View itemView, HeaderType headerType) {
        if (displayOptions != null) {
            View indicator = itemView.findViewById(R.id.row_indicator);
            if (indicator !=  null && indicator instanceof CardView) {
                float elevation = getDimensionPixelSize(R.dimen.list_cell_indicator_elevation);
                if (!displayOptions.itemOptions.indicatorShadowEnabled || displayOptions.style == DisplayOptions.Style.Rows && (headerType == HeaderType.POSITION || headerType == HeaderType.DATE)) {
                    elevation = 0;
                }
                ((CardView) indicator).setCardElevation(elevation);
            }
        }
    }

	/**
	 * Picks the overlay title and subtitle sizes by cell width in dp: 650 or more uses the large
	 * sizes, 450 or more the medium ones, anything less the default ones. For example 1600px at
	 * density 2 is 800dp and gets the large sizes. It reads cellWidth, so computeLayout calls it
	 * last.
	 */
	private void loadOverlayTextSizes() {
        if (displayOptions.itemOptions.textPosition == ItemDisplayOptions.TextPosition.Overlay) {
            float density = getContext().getResources().getDisplayMetrics().density;
            int dp = (int) (cellWidth / density);
            int titleSizeId, subtitleSizeId;
            if (dp >= 650) {
                titleSizeId = R.dimen.list_cell_text_overlay_title_size_large;
                subtitleSizeId = R.dimen.list_cell_text_overlay_subtitle_size_large;
            } else if (dp >= 450) {
                titleSizeId = R.dimen.list_cell_text_overlay_title_size_medium;
                subtitleSizeId = R.dimen.list_cell_text_overlay_subtitle_size_medium;
            } else {
                titleSizeId = R.dimen.list_cell_text_overlay_title_size;
                subtitleSizeId = R.dimen.list_cell_text_overlay_subtitle_size;
            }
            overlayTitleSize = ViewUtils.getDimension(getContext(), titleSizeId);
            overlaySubtitleSize = ViewUtils.getDimension(getContext(), subtitleSizeId);
        }
    }

	/**
	 * On each bind, applies theme colours to the row texts and, for Grid and Stacked styles, sets
	 * text margins and chooses between text below the image and text over it.
	 */
	private void bindRowText(View itemView, TableRow row) {
		if (row != null && displayOptions != null) {
			ColorPalette palette = displayOptions.getPalette("theme");

			ViewUtils.setTextColor(itemView, R.id.row_name, palette.primaryAccent);
			ViewUtils.setTextColor(itemView, R.id.row_alt, palette.secondaryAccent);

			// Date and position labels use the block accent colour in Rows style and the secondary
			// accent in Grid and Stacked styles.
			String dateColor = palette.blockAccent;

			if (displayOptions.style == DisplayOptions.Style.Grid
                    || displayOptions.style == DisplayOptions.Style.Stacked) {
				dateColor = palette.secondaryAccent;
			}

			ViewUtils.setTextColor(itemView, R.id.row_dayOfMonth, dateColor);
			ViewUtils.setTextColor(itemView, R.id.row_month, dateColor);
			ViewUtils.setTextColor(itemView, R.id.row_position, dateColor);

			if (displayOptions.style == DisplayOptions.Style.Grid
                    || displayOptions.style == DisplayOptions.Style.Stacked) {
				int[] textViewViewIds = { R.id.row_name, R.id.row_alt };

				for (int viewId : textViewViewIds) {
					View view = itemView.findViewById(viewId);
					ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                    int marginId = R.dimen.list_grid_cell_text_below_margin;
                    // Full-width Stacked cells use their own text margin; every other Grid or
                    // Stacked cell uses the grid margin.
                    if (displayOptions.style == DisplayOptions.Style.Stacked && displayOptions.contentWidthRatio >= 1) {
                        marginId = R.dimen.list_stacked_cell_text_below_margin;
                    }
                    int margin = getDimensionPixelSize(marginId);
					AppUtil.setMarginStart(params, margin);
					AppUtil.setMarginEnd(params, margin);
					view.setLayoutParams(params);
				}

                boolean textOverlay = displayOptions.itemOptions.textPosition == ItemDisplayOptions.TextPosition.Overlay;
                boolean textBelow = displayOptions.itemOptions.textPosition == ItemDisplayOptions.TextPosition.Below;
                ViewUtils.setVisible(itemView.findViewById(R.id.row_name), textBelow);
                ViewUtils.setVisible(itemView.findViewById(R.id.row_alt), textBelow);

                // Outside Overlay mode the overlay labels are given null; the name and alternative
                // labels below the image are shown only in Below mode.
                String title = textOverlay ? row.getName() : null;
                ViewUtils.setText(itemView, R.id.grid_indicator_name, title, true);
                String subtitle = textOverlay ? row.getAlternative() : null;
                ViewUtils.setText(itemView, R.id.grid_indicator_alt, subtitle, true);

                if (textOverlay) {
                    ViewUtils.setTextSize(itemView, R.id.grid_indicator_name, overlayTitleSize);
                    ViewUtils.setTextSize(itemView, R.id.grid_indicator_alt, overlaySubtitleSize);
                }

                // The indicator_tint view is hidden when both overlay strings are blank.
                boolean hideTint = StringUtils.isBlank(title) && StringUtils.isBlank(subtitle);
                ViewUtils.setVisible(itemView.findViewById(R.id.indicator_tint), !hideTint);
			}
		}
	}

    /**
     * Wraps the base header type lookup so that each call also sets the card elevation for that
     * row's header type.
     */
    @Override
    protected HeaderType getHeaderType(int position, View view, TableRow currentRow) {
        HeaderType headerType = super.getHeaderType(position, view, currentRow);
        applyCardElevation(view, headerType);
        return headerType;
    }

    /**
     * Selection colour parsed from the theme primary accent; 0 when no options are set.
     */
    protected int getSelectionTintColor() {
        if (displayOptions == null) {
            return 0;
        } else {
            return ColorUtils.parseColor(displayOptions.getPalette("theme").primaryAccent);
        }
    }

	/**
	 * Full cell container height in pixels. Grid and Stacked: image height plus spacing above and
	 * below, plus a text allowance when text sits below; a 303px image with spacing 10 and no text
	 * below gives 323. Rows: the rows cell height dimension, replaced by the wide-indicator height
	 * when that dimension is under 130dp and the aspect ratio is above 1. The Rows branch does not
	 * call getCellHeight, so the two methods do not recurse.
	 */
	protected int computeItemHeight() {
		if (displayOptions == null)
			return 0;
		switch (displayOptions.style) {
			case Grid:
            case Stacked:
				int extraHeight = displayOptions.itemOptions.textPosition == ItemDisplayOptions.TextPosition.Below ?
						getDimensionPixelSize(R.dimen.list_cell_text_below_vertical_offset) : 0;
				return getCellHeight() + spacing * 2 + extraHeight;
			default:
				float density = getContext().getResources().getDisplayMetrics().density;
				int defaultHeight = getDimensionPixelSize(R.dimen.list_rows_cell_height);
				if (defaultHeight / density < 130 && displayOptions.itemOptions.indicatorAspectRatio > 1) {
					return getDimensionPixelSize(R.dimen.list_rows_cell_height_for_wide_indicator);
				}
				return defaultHeight;
		}
	}

	/**
	 * Rows style inflates the rows cell layout; Grid, Stacked and missing options use the grid
	 * item layout.
	 */
	protected int getRowLayoutId() {
		if (displayOptions != null && displayOptions.style == DisplayOptions.Style.Rows) {
			return R.layout.list_rows_cell;
		} else {
			return R.layout.grid_item;
		}
	}

	protected int getColumnWidth() {
		return cellWidth;
	}

	/**
	 * Inflates a row view and sizes the indicator, thumbnail and thumbnail shadow, using the
	 * indicator height as their width and the cell height as their height.
	 */
	protected View createRowView() {
		int layoutId = getRowLayoutId();
		View rowView = ViewUtils.inflate(layoutId, null, getContext());

		int cellHeight = getCellHeight();
		int indicatorHeight = getIndicatorHeight();

		setChildSize(rowView, R.id.row_indicator, indicatorHeight, cellHeight);
		setChildSize(rowView, R.id.row_thumbnail, indicatorHeight, cellHeight);
		setChildSize(rowView, R.id.row_thumbnail_shadow, indicatorHeight, cellHeight);
		return rowView;
	}

	/**
	 * Writes width and height into the child's existing layout params in place; a missing child is
	 * skipped. createRowView calls this before the row view is added to its container.
	 */
	protected void setChildSize(View parentView, int childViewId, int childWidth, int childHeight) {
		View childView = parentView.findViewById(childViewId);
		if (childView != null) {
			ViewGroup.LayoutParams params = childView.getLayoutParams();
			params.width = childWidth;
			params.height = childHeight;
		}
	}

	/**
	 * Derives column count, spacing and cell width from screenWidth and the options. At density 3
	 * with maxWidth 300dp (900px) on a 1080px screen, ratio 1 gives 2 columns of 540px and spacing
	 * 0. Ratio 0.8 gives 864px of content, 1 column, spacing (1080 - 864) / 2 / 2 = 54px and an
	 * 864px cell.
	 */
	protected void computeLayout() {
		int maxContentWidth = (int) (screenWidth * displayOptions.contentWidthRatio);
		int columnCount = (int) Math.ceil((double) maxContentWidth / ViewUtils.dpToPx(displayOptions.itemOptions.maxWidth));
		this.columnCount = columnCount;
		float exactCellWidth = (float) maxContentWidth / columnCount;

		int spacing = (int) (screenWidth - exactCellWidth * columnCount);
		spacing /= (columnCount + 1);
		spacing /= 2; // left and right sides.
		// Spacing below 1dp per gap (columns + 1 times the density) is dropped to 0.
		if (spacing < (columnCount + 1) * getContext().getResources().getDisplayMetrics().density) {
			spacing = 0;
		}
		this.spacing = spacing;

		// Without spacing the width is rounded up, so the columns together cover at least the full
		// content width; with spacing it is rounded down.
		if (spacing > 0) {
			cellWidth = (int) exactCellWidth;
		} else {
			cellWidth = (int) Math.ceil(exactCellWidth);
		}

        // When the XML fallback flag is set, the aspect ratio in the passed-in options object is
        // overwritten: 1.78 on wide screens, 1 otherwise.
        if (displayOptions.isXMLFallbackEnabledForIndicatorAspectRatio) {
            boolean isWideScreen = DeviceUtils.isWideScreen(screenWidth, DeviceUtils.getDisplayMetrics().heightPixels);
            displayOptions.itemOptions.indicatorAspectRatio = isWideScreen ? 1.78F : 1;
        }

        loadOverlayTextSizes();
    }

	/**
	 * Applies new options and the current screen width, then rebuilds the decoration, the layout
	 * manager and, when needed, the adapter binding. A null recyclerView makes it do nothing.
	 */
	public void updateDisplay(ListDisplayOptions displayOptions, RecyclerView recyclerView) {

        if (recyclerView == null) {
            return;
        }

		ListDisplayOptions oldOptions = this.displayOptions;
		this.displayOptions = displayOptions;

        int oldWidth = screenWidth;
		this.screenWidth = DeviceUtils.getDisplayMetrics().widthPixels;

		computeLayout();

        while (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }
        recyclerView.addItemDecoration(gridDecoration);

        GridLayoutManager manager = new GridLayoutManager(getContext(), columnCount);
        // The span lookup reaches the adapter and the manager only through weak references, so it
        // holds neither strongly; once either is gone it returns a span of 0.
        WeakReference<GridAdapter> adapter = new WeakReference<>(this);
        WeakReference<GridLayoutManager> m = new WeakReference<>(manager);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                BaseArrayAdapter a = adapter.get();
                GridLayoutManager lm = m.get();
                if (a != null && lm != null) {
                    // Header, top margin and footer views span all columns; every other item takes
                    // one column.
                    int type = a.getItemViewType(position);
                    // these view types span all columns
                    if (type == BaseArrayAdapter.VIEW_TYPE_HEADER || type == BaseArrayAdapter.VIEW_TYPE_TOP_MARGIN
                            || type == BaseArrayAdapter.VIEW_TYPE_FOOTER) {
                        return lm.getSpanCount();
                    } else {
                        return 1;
                    }
                }
                return 0;
            }
        });
        recyclerView.setLayoutManager(manager);

		// Cell sizes are fixed when item views are created, so a new width or changed options
		// re-attach the adapter instead of only notifying a data change.
		if (oldWidth != screenWidth || !displayOptions.equals(oldOptions)) {
            recyclerView.setAdapter(this);
		} else {
            notifyDataSetChanged();
        }
	}

	@Override
	protected void bindItemView(int position, View itemView, Object data) {
		if (!(data instanceof TableRow)) {
			return;
		}
		View rowView = ((ViewGroup) itemView).getChildAt(0);
		TableRow row = (TableRow) data;
        ViewUtils.setVisible(rowView.findViewById(R.id.row_container), row != null);
		super.bindItemView(position, rowView, data);
		bindRowText(rowView, row);
		rowView.setEnabled(true);
	}

	@Override
	public View createItemView(ViewGroup parent, int viewType) {

		// Each cell is the container layout holding one row view sized to the column width and
		// computeItemHeight; radius and selection tint are set once here, not on every bind.
		ViewGroup itemView = (ViewGroup) ViewUtils.inflate(getItemLayoutResourceId(), null, getContext());
		int cellHeight = computeItemHeight();

		ViewGroup rowView = (ViewGroup) createRowView();

		itemView.addView(rowView, getColumnWidth(), cellHeight);
        applyCardRadius(rowView);
        applySelectionTint(rowView);
		return itemView;
	}

	@Override
	protected View createTopMarginView(ViewGroup parent) {
		// At least twice the spacing tall, matching the doubled outer spacing of the cells.
		View topMarginView = super.createTopMarginView(parent);
		topMarginView.setMinimumHeight(spacing * 2);
		return topMarginView;
	}

	@Override
	protected int getBlockAccentColor() {
		if (displayOptions != null) {
			ColorPalette palette = displayOptions.getPalette("theme");
			return ColorUtils.parseColor(palette.blockAccent);
		}
		return 0;
	}

	@Override
	protected int getBlockColor() {
		if (displayOptions != null) {
			ColorPalette palette = displayOptions.getPalette("theme");
			return ColorUtils.parseColor(palette.block);
		}
		return 0;
	}

	@Override
	protected int getIndicatorId() {
		return R.id.row_indicator;
	}

    @Override
    public String getBlockName() {
        if (getThemePalette() != null) {
            return getThemePalette().block;
        }
        return null;
    }

    @Override
    public String getBlockAccentName() {
        if (getThemePalette() != null) {
            return getThemePalette().blockAccent;
        }
        return null;
    }

    @Override
	protected int getCellHeight() {
		if (displayOptions == null)
			return 0;

		switch (displayOptions.style) {
			case Grid:
            case Stacked:
				int columnWidth = getColumnWidth();

				return (int) (columnWidth / displayOptions.itemOptions.indicatorAspectRatio);
			default:
                int cellMargin = getDimensionPixelSize(R.dimen.list_rows_cell_content_margin);
                return computeItemHeight() - cellMargin * 2;
		}
	}

	@Override
	protected int getIndicatorHeight() {
		if (displayOptions == null)
			return 0;
		else if (displayOptions.style == DisplayOptions.Style.Rows) {
			int indicatorHeight = (int) (getCellHeight() * displayOptions.itemOptions.indicatorAspectRatio);
			if (indicatorHeight / (float) getColumnWidth() > 0.5f) {
				indicatorHeight = (int) (getColumnWidth() * 0.5f);
			}
			return indicatorHeight;
		} else {
			return getColumnWidth();
		}
	}

    @Override
    protected boolean topMarginViewEnabled() {
        return spacing > 0;
    }

    @Override
	protected boolean isSectionEnabled(HeaderType headerType) {
		return super.isSectionEnabled(headerType)
				|| displayOptions != null && (displayOptions.style == DisplayOptions.Style.Grid
                || displayOptions.style == DisplayOptions.Style.Stacked);
	}

	@Override
	protected boolean isDividerEnabled(HeaderType headerType) {
		boolean enabled = true;
		switch (headerType) {
			case DATE:
			case POSITION: {
				enabled = displayOptions == null || displayOptions.style != DisplayOptions.Style.Stacked;
				break;
			}
			case NONE: {
				enabled = displayOptions == null || displayOptions.style == DisplayOptions.Style.Rows;
				break;
			}
		}
		return enabled;
	}
}
