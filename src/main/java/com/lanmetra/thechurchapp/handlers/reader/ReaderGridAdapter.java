package com.lanmetra.thechurchapp.handlers.reader;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.table.TableAdapter;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.ViewUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import com.lanmetra.thechurchapp.R;

import com.lanmetra.util.ImageLoader;
import com.bumptech.glide.RequestManager;
import transformations.CornerRadiusTransform;

/**
 * This class represents a TableAdapter that contains a grid of cells.  Each cell contains a brick of content.
 */
public class ReaderGridAdapter extends TableAdapter
{
	///////////////
	// Variables //
	///////////////
	
	protected int cellMargin = 0;
	protected int[] cellFrameIds = null;
	protected Cell[] cellSpecs = null;
	protected CellGroup[] cellGroups = null;
	/**
	 * Cached results of getCellsPerGroup and getRowsPerCycle. Both are computed once from the
	 * first specs and groups returned, so those must not change afterwards.
	 */
	private int cellsPerGroup = 0;
	private int rowsPerCycle = 0;
	/**
	 * Bounds of the window that gets relative date text. They are set on the first dated bind and
	 * kept for the adapter's lifetime, so the window stays fixed to that day.
	 */
	private Date tomorrowMidnight = null;
	private Date yesterdayMidnight = null;
	
	/////////////////
	// Constructor //
	/////////////////
	
    /**
     * This constructor creates a new table adapter.
     */
    public ReaderGridAdapter(Context context, RecyclerView recyclerView, View.OnClickListener onItemClickListener,
    		RequestManager requestManager, int itemLayoutResId, List<TableRow> tableRows)
    {
        super(context, onItemClickListener, requestManager, itemLayoutResId, tableRows, null);
        
        // getCellMargin runs here during construction, so overrides must not rely on subclass
        // fields. Without a recycler view, cellMargin stays 0 and cells get no spacing.
        if(recyclerView != null)
        {
        	// Reserve padding for the cell margin on the top and bottom
			cellMargin = getCellMargin();
			// Keeps any larger bottom padding already set on the view. Left and right are zeroed
			// because each row pads itself horizontally in createItemView.
			int bottom = Math.max(cellMargin, recyclerView.getPaddingBottom());
	        recyclerView.setPadding(0, cellMargin, 0, bottom);
        }
    }
    
    
    //////////////////////
	// Protected method //
	//////////////////////
    
	@Override
	protected int getLoaderSize()
	{
		return getDimensionPixelSize(R.dimen.reader_logo_loader_size);
	}
	
	@Override
	protected int getLoaderSizeAlt()
	{
		return getDimensionPixelSize(R.dimen.reader_logo_loader_size);
	}

    @Override
    protected boolean hasTitle()
    {
        return false;
    }
	
	
	//////////////////
	// Inner method //
	//////////////////
	
	/**
	 * Gets the cell specs for the layout.
	 * Override this method to specify custom cells.
	 */
	protected Cell[] getCellSpecs()
	{
		if(cellSpecs == null)
		{
			// Tablet specs fill exactly one pass through the three groups (3+2+1 = 6 cells). Phone
			// specs run over six single-cell rows.
			if(DeviceUtils.isTablet())
			{
				cellSpecs = new Cell[]
						{
							new Cell(R.layout.reader_cell_5, 3),
							new Cell(R.layout.reader_cell_6, 3),
							new Cell(R.layout.reader_cell_1, 0, R.id.average_color_semi_transparent_view, 0.7f),
							new Cell(R.layout.reader_cell_2, 10),
							new Cell(R.layout.reader_cell_7, 3),
							new Cell(R.layout.reader_cell_3, 10, R.id.cell_container)
						};
			}
			else
			{
				cellSpecs = new Cell[]
						{
							new Cell(R.layout.reader_cell_2, 10),
							new Cell(R.layout.reader_cell_4, 5),
							new Cell(R.layout.reader_cell_1, 0, R.id.average_color_semi_transparent_view, 0.7f),
							new Cell(R.layout.reader_cell_2, 10),
							new Cell(R.layout.reader_cell_4, 5),
							new Cell(R.layout.reader_cell_3, 10, R.id.cell_container)
						};
			}
		}
		
		return cellSpecs;
	}
	
	/**
	 * Gets the frameId for the specified position within a cell group.
	 */
	protected int getCellFrameId(int positionInCellGroup)
	{
		if(cellFrameIds == null)
			cellFrameIds = new int[]{ R.id.cell_frame_1, R.id.cell_frame_2, R.id.cell_frame_3 };
		// Only three frame ids exist, so a cell group with more than three cells throws here.
		return cellFrameIds[positionInCellGroup];
	}
	
	/**
	 * Gets the cell group layouts for this adapter.
	 * Override this method to specify custom groups.
	 */
	protected CellGroup[] getCellGroups()
	{
		if(cellGroups == null)
		{
			if(DeviceUtils.isTablet())
				cellGroups = new CellGroup[]
						{
							new CellGroup(R.layout.reader_cell_group_3, 3, R.dimen.reader_cell_group_3_height),
							new CellGroup(R.layout.reader_cell_group_2, 2, R.dimen.reader_cell_group_2_height),
							new CellGroup(R.layout.reader_cell_group_1, 1, R.dimen.reader_cell_group_1_height),
                        };
			else
				cellGroups = new CellGroup[]
						{
							new CellGroup(R.layout.reader_cell_group_1, 1, R.dimen.reader_cell_group_1_height),
						};
		}
		
		return cellGroups;
	}
	
	/**
	 * Gets the margin between cells.  This is also used as the padding for the top and bottom of the recyclerView.
	 */
	protected int getCellMargin()
	{
		int width = DeviceUtils.getDisplayMetrics().widthPixels;
		float marginAsPercentOfScreen = AppUtil.getFloatResource(R.dimen.reader_margin_ratio);
		// Halved because every cell frame gets this margin on each side and each row adds it again
		// as padding, so gaps and outer edges come to twice the value, the full ratio of screen
		// width. Example: 1080 px at 0.04 gives (int)21.6 = 21 px.
		return (int)(marginAsPercentOfScreen * width / 2.0f);
	}
	
	
	/////////////////////
	// Private methods //
	/////////////////////
	
	/**
	 * This method counts the number of cells that need to be drawn for the specified cell groups.
	 */
	private int countCells(int startPosition, int endPosition)
	{
		int cells = 0;
		CellGroup[] cellGroups = getCellGroups();
		
		// Half-open range of group indexes: startPosition is included, endPosition is not.
		for(int pos = startPosition; pos < endPosition; pos++)
			cells += cellGroups[pos].cellCount;
		
		return cells;
	}
	
	/**
	 * Gets the first position from tableRows that is represented by the specified position.
	 */
	private int getFirstCellPosition(int position)
	{
		CellGroup[] cellGroups = getCellGroups();
		// Each whole pass through the groups uses getCellsPerGroup cells, then the groups before
		// this one in the current pass add theirs. Tablet example: row 4 is 4/3 = 1 pass (6 cells)
		// plus group 0 (3 cells), so it starts at table row 9.
		int fullCycleItemPos = (position / cellGroups.length) * getCellsPerGroup();
		int remainderItemPos = countCells(0, position % cellGroups.length);
		return fullCycleItemPos + remainderItemPos;
	}
	
	/**
	 * Gets the cell group for the specified position.
	 */
	private CellGroup getCellGroup(int position)
	{
		CellGroup[] cellGroups = getCellGroups();
		return cellGroups[position % cellGroups.length];
	}
	
	/**
	 * Gets the cells spec for the specified position.
	 */
	private Cell getCellSpec(int position)
	{
		Cell[] cellSpecs = getCellSpecs();
		// Specs repeat by table row index, and this same modulo mapping picks both the layout in
		// createItemView and the image settings in loadImage and bindImageSpec.
		return cellSpecs[position % cellSpecs.length];
	}
	
	/**
	 * Gets the number of cells per cycle.
	 */
	private int getCellsPerCycle()
	{
		return getCellsPerGroup() * getRowsPerCycle();
	}
	
	/**
	 * Gets the number of cells per group.
	 */
	private int getCellsPerGroup()
	{
		// This is the cell total of one pass through all groups: 3+2+1 = 6 on tablets, 1 on
		// phones.
		if(cellsPerGroup <= 0)
			cellsPerGroup = countCells(0, getCellGroups().length);
		
		return cellsPerGroup;
	}
	
	/**
	 * Gets the number of items per cycle.
	 */
	private int getItemsPerCycle()
	{
		// Adapter rows per cycle: 3 * 1 = 3 on tablets, 1 * 6 = 6 on phones.
		return getCellGroups().length * getRowsPerCycle();
	}
	
	/**
	 * Gets the number of rows per cycle.
	 */
	private int getRowsPerCycle()
	{
		if(rowsPerCycle <= 0)
			rowsPerCycle = (int)Math.ceil(getCellSpecs().length / (float)getCellsPerGroup());
		return rowsPerCycle;
	}
	
	/**
	 * Binds the specified cell.
	 */
	private void bindCell(int position, View view, TableRow tableRow)
	{
		// Empty cells are set INVISIBLE, so the remaining cells of a partly filled row keep their
		// size and place.
		ViewUtils.setVisibility(view, tableRow != null, View.INVISIBLE, false);
		if(tableRow == null)
			return;
		
		super.bindItemView(position, view, tableRow);
		
		String dateText = null;
		if(tableRow.getDate() != null)
		{
			if(tomorrowMidnight == null || yesterdayMidnight == null)
			{
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				// Midnight today plus one day is the start of tomorrow; stepping back two days
				// from there gives the start of yesterday.
				cal.add(Calendar.DAY_OF_YEAR, 1);
				tomorrowMidnight = cal.getTime();
				cal.add(Calendar.DAY_OF_YEAR, -2);
				yesterdayMidnight = cal.getTime();
			}
			
			// The comparisons are strict. Dates after the start of yesterday and before the start
			// of tomorrow get day-resolution relative text. All others, including exactly midnight
			// at the start of yesterday, get a full date with year.
			if(tableRow.getDate().compareTo(yesterdayMidnight) > 0 && tableRow.getDate().compareTo(tomorrowMidnight) < 0)
			      dateText = DateUtils.getRelativeTimeSpanString(tableRow.getDate().getTime(), System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS, (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR)).toString();
			else
				dateText = DateUtils.formatDateTime(getContext(), tableRow.getDate().getTime(), (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
		}
		
		ViewUtils.setText(view, R.id.row_date, dateText, true);
	}
	
	
	/////////////////////
	// Adapter methods //
	/////////////////////
	
	@Override
	public int getItemCount()
	{
		if(super.getItemCount() <= 0)
			return 0;
		
		// Full cycles each add itemsPerCycle rows, then leftover cells add rows in group order
		// until they are used up. Tablet example with 10 rows: one cycle gives 3 rows, and the 4
		// left fill a 3-cell row and part of a 2-cell row, for 5.
		int count = (super.getItemCount() / getCellsPerCycle()) * getItemsPerCycle();
		int unusedCells = super.getItemCount() % getCellsPerCycle();
		for(int pos = 0; pos < getItemsPerCycle() && unusedCells > 0; pos++)
		{
			CellGroup cellGroup = getCellGroup(pos);
			unusedCells -= cellGroup.cellCount;
			count++;
		}
		return count;
	}
	
	@Override
	protected void bindItemView(int position, View itemView, Object dataObject)
	{
		if(dataObject instanceof TableRow)
		{
			TableRow tableRow;
			
			// Get cell position based on row position, cell group height, and number of cells per group
			int cellPos = getFirstCellPosition(position);
			
			// Get cell group
			CellGroup cellGroup = getCellGroup(position);

			// A row whose first cell is past the data is hidden whole; a partly filled row hides
			// only its empty cells below.
			ViewUtils.setVisible(itemView, cellPos < super.getItemCount());
			
			// Cycle through each cell in the cell group
			for(int i = 0; i < cellGroup.cellCount; i++, cellPos++)
			{
				ViewGroup cellFrame = (ViewGroup)itemView.findViewById(getCellFrameId(i));
				if(cellFrame != null)
				{
					// Get container from cell frame
					View cellContainer = cellFrame.findViewById(R.id.cell_container);
					
					// If we're still under the total item count, bind a cell
					if(cellPos < super.getItemCount())
					{
						tableRow = (TableRow)getItem(cellPos);
						bindCell(cellPos, cellContainer, tableRow);
						
						// Listener, tag and enabled state are set on both branches because frames
						// are recycled between rows.
						cellFrame.setOnClickListener(getOnItemClickListener());
						cellFrame.setTag(tableRow);
						cellFrame.setEnabled(true);
					}
					// Otherwise, make the cell invisible and clear out any data
					else
					{
						bindCell(cellPos, cellContainer, null);
						cellFrame.setOnClickListener(null);
						cellFrame.setTag(null);
						cellFrame.setEnabled(false);
					}
				}
			}
		}
	}
	
	@Override
	public int getItemViewType(int position)
	{
		// Each position within a cycle gets its own view type, since it has its own group and cell
		// layouts. createItemView subtracts the same 999, so the two must match. Reusing a type
		// across cycles needs cells per cycle to be a multiple of the spec count, as in both
		// built-in sets (6 and 6).
		return (position % getItemsPerCycle()) + 999;
	}
	
	@Override
	public View createItemView(ViewGroup parent, int viewType)
	{
		// Get cell group
		int viewTypeOffset = viewType - 999;
		int cellPos = getFirstCellPosition(viewTypeOffset);
		CellGroup cellGroup = getCellGroup(viewTypeOffset);
		
		// Create view
		ViewGroup view = (ViewGroup)ViewUtils.inflate(cellGroup.layoutId, null, getContext());
		// Inflated without a parent, so layout params are set here: the group height plus one
		// margin above and one below for the cell frames.
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellGroup.height + (cellMargin * 2)));
		view.setPadding(cellMargin, 0, cellMargin, 0);
		
		// Add margin to the top and bottom of each cell, then add the inner cell
		for(int i = 0; i < cellGroup.cellCount; i++, cellPos++)
		{
			ViewGroup cellFrame = (ViewGroup)view.findViewById(getCellFrameId(i));
			if(cellFrame != null)
			{
				// The frame's parent layout must give it margin layout params, or this cast fails.
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)cellFrame.getLayoutParams();
				params.setMargins(cellMargin, cellMargin, cellMargin, cellMargin);
				cellFrame.setLayoutParams(params);
				cellFrame.removeAllViews();
				cellFrame.addView(ViewUtils.inflate(getCellSpec(cellPos).layoutId, null, getContext()));
			}
		}
		
		return view;
	}
	
	
	//////////////////////////////////////////
	// Class to represent a reader cell     //
	// This is a position within a row.     //
	//////////////////////////////////////////
	
	protected static class Cell
	{
		/**
		 * Field initializers run before the constructor body, so these defaults apply only where a
		 * constructor leaves them unset. cornerRadius reads the app context on every construction.
		 */
		public int layoutId = R.layout.reader_cell_1;
		public int cellCount;
		public int containerId = R.id.thumbnail_container;
		public float cornerRadius = TheChurchApp.getAppContext().getResources().getDimension(R.dimen.reader_cell_corner_radius);
        public float alpha = 1.0f;
		
		public Cell(int layoutId, int cellCount)
		{
			this.layoutId = layoutId;
			this.cellCount = cellCount;
		}
		
		public Cell(int layoutId, int cellCount, int containerId)
		{
			this.layoutId = layoutId;
			this.cellCount = cellCount;
			this.containerId = containerId;
		}
		
		public Cell(int layoutId, int cellCount, int containerId, float alpha)
		{
			this.layoutId = layoutId;
			this.cellCount = cellCount;
			this.containerId = containerId;
			this.alpha = alpha;
		}
	}
	
	
	//////////////////////////////////////////
	// Class to represent a group of cells  //
	//////////////////////////////////////////
	
	protected static class CellGroup
	{
		public int layoutId;
		public int cellCount;
		public int height;
		
		public CellGroup(int layoutId, int cellCount, int heightId)
		{
			this.layoutId = layoutId;
			this.cellCount = cellCount;
			// Resolved to pixels at construction, dropping any fraction.
			this.height = (int)TheChurchApp.getAppContext().getResources().getDimension(heightId);
		}
	}
	
	
	//////////////////////////
	// Image loading method //
	//////////////////////////
	
	@Override
	protected boolean usesImageSpec()
	{
		return true;
	}
	
	@Override
	protected void loadImage(int position, ImageView imageView, String imageUrl)
	{
		Cell cell = getCellSpec(position);
		RequestOptions options = ImageLoader.getInstance().buildOptions(new CornerRadiusTransform(imageView.getContext(), cell.cornerRadius, cell.cellCount));
		ImageLoader.load(imageUrl, requestManager, options, null).into(imageView);
	}

	@Override
	protected float getImageAspectRatio()
	{
		return 1.0f;
	}
	
	@Override
	protected void bindImageSpec(int position, View itemView, ImageView imageView, ImageSet.ImageSpec imageSpec, boolean isImageLoaded)
	{
		super.bindImageSpec(position, itemView, imageView, imageSpec, isImageLoaded);
		
		// Thumbnail and tint stay hidden until the image has loaded.
		ViewUtils.setVisible(itemView.findViewById(R.id.thumbnail_container), isImageLoaded);
		ViewUtils.setVisible(itemView.findViewById(R.id.cell_tint), isImageLoaded);
		
		Cell cell = getCellSpec(position);
		int color = imageSpec != null ? ColorUtils.parseColor(imageSpec.color) : 0;
		View colorTintView = cell != null ? itemView.findViewById(cell.containerId) : null;
		// Only a visible container's background is tinted.
		Drawable tintDrawable = colorTintView != null && colorTintView.getVisibility() == View.VISIBLE ? colorTintView.getBackground() : null;
		
		if(tintDrawable != null)
		{
			// A parsed color of 0 and an image not yet loaded both fall back to gray. The cell's
			// alpha is then applied, e.g. 0.7 for the semi-transparent average color view.
			int newColor = color == 0 || !isImageLoaded ? Color.GRAY : color;
			tintDrawable.setColorFilter(ColorUtils.withAlpha(newColor, cell.alpha), PorterDuff.Mode.SRC_IN);
		}
	}
}
