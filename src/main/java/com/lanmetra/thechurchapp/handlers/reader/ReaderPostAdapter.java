/*
 * Turns the reader grid into a plain list: one cell spec and one single-cell group, so each
 * adapter position holds one row. With one cell per group and one row per cycle,
 * getFirstCellPosition(p) is p and getItemCount equals the row count. The margin comes from a
 * fixed dimension, not the screen width. Each bound row is also passed to an optional
 * ItemStateListener, and image tinting always treats the image as loaded.
 */
package com.lanmetra.thechurchapp.handlers.reader;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.table.TableRow;

import java.util.List;

import com.lanmetra.thechurchapp.R;

import com.bumptech.glide.RequestManager;

/**
 * This table adapter shows one post cell per row.
 */
public class ReaderPostAdapter extends ReaderGridAdapter
{
	
	//////////////////////////////////////////
	// Class to respond to item state       //
	// changes in this adapter.             //
	//////////////////////////////////////////
	
	public static interface ItemStateListener
	{
		/**
		 * Called after the grid has bound the view; position is also the row's index, since
		 * positions map one to one.
		 */
		void setupItemState(int position, View itemView, TableRow tableRow);
	}
	
	
	///////////////
	// Variables //
	///////////////
	
	private ItemStateListener itemStateListener;
	
	/////////////////
	// Constructor //
	/////////////////
    
    public ReaderPostAdapter(Context context, RecyclerView recyclerView, View.OnClickListener onItemClickListener,
    		RequestManager requestManager, int itemLayoutResId, List<TableRow> tableRows)
    {
        super(context, recyclerView, onItemClickListener, requestManager, itemLayoutResId, tableRows);
    }
    
    
    ///////////////////
    // Inner methods //
    ///////////////////
    
    @Override
	protected Cell[] getCellSpecs()
	{
    	// Built lazily into the inherited field, replacing the grid's specs that depend on the
    	// device type.
    	if(cellSpecs == null)
		{
			cellSpecs = new Cell[]
					{
						new Cell(R.layout.reader_post_cell, 10)
					};
		}
		
		return cellSpecs;
	}
    
    @Override
    protected CellGroup[] getCellGroups()
    {    	
    	if(cellGroups == null)
		{
			cellGroups = new CellGroup[]
					{
						new CellGroup(R.layout.reader_cell_group_1, 1, R.dimen.reader_post_cell_height)
					};
		}
		
		return cellGroups;
    }
    
    @Override
    protected int getCellMargin()
    {
    	// This runs inside the superclass constructor, so it must not read any field of this
    	// class.
    	return getDimensionPixelSize(R.dimen.table_drawer_menu_content_margin);
    }
    
    
    ////////////////////
    // Public methods //
    ////////////////////
    
    /**
     * Sets the listener to be called whenever positions are bound within the table adapter.
     */
    public void setItemStateListener(ItemStateListener listener)
    {
    	itemStateListener = listener;
    }
    
    
    //////////////////////////
	// TableAdapter methods //
	//////////////////////////
    
    @Override
    protected void bindItemView(int position, View itemView, Object dataObject)
    {
    	super.bindItemView(position, itemView, dataObject);
    	
    	// Casts dataObject to TableRow, so any non-null object bound here must be a row.
    	if(dataObject != null && itemStateListener != null)
    		itemStateListener.setupItemState(position, itemView, (TableRow)dataObject);
    }
    
    @Override
	protected void bindImageSpec(int position, View itemView, ImageView imageView, ImageSet.ImageSpec imageSpec, boolean isImageLoaded)
	{
    	// Passing true keeps the thumbnail and tint views visible and uses the image colour,
    	// falling back to gray only when that colour is 0.
    	super.bindImageSpec(position, itemView, imageView, imageSpec, true);
	}
}
