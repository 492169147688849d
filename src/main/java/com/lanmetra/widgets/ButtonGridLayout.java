/*
 * GridLayout that fills itself with one themed button per visible NavigationItem and sizes each
 * child so that a row of columns fits the grid width. addButtons creates the buttons and may first
 * shrink the column count. The addView override then sets each child's size and margins from
 * dimension resources, the screen width and the parent's margins.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.gridlayout.widget.GridLayout;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.ViewUtils;

import java.util.List;

import com.lanmetra.thechurchapp.R;

public class ButtonGridLayout extends GridLayout{
	public ButtonGridLayout(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	private int getDimensionPixels(int dimensionId){
		return TheChurchApp.getAppContext().getResources().getDimensionPixelSize(dimensionId);
	}

	public void addButtons(List<NavigationItem> navigationItemList, boolean adjustColNumToButtonNum, final Context context){
		if (navigationItemList != null){
			// Only visible items are counted. With 2 items and 3 columns, 2 / 3 is 0 in integer
			// division, so the grid drops to 2 columns; 4 items keep 3 columns.
			if (adjustColNumToButtonNum){
				// Only the buttons that are shown count
				int count = 0;
				for (NavigationItem item : navigationItemList){
					if (!item.hideItem()){
						count++;
					}
				}

				// If we are using a GridLayout, make sure we don't have more columns than buttons
				if (getColumnCount() > 0 && count / getColumnCount() < 1){
					setColumnCount(count);

				}
			}

			for (final NavigationItem item : navigationItemList){
				if (item.hideItem()){
					continue;
				}

				Button button = (Button)ViewUtils.inflate(R.layout.button, null, context);
				ViewUtils.applyBackgroundColor(button, ApplicationInstance.getThemePalette().block);
				ViewUtils.setTextColor(button, ApplicationInstance.getThemePalette().primaryAccent);
				button.setText(item.getName());

				button.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v){
						NavigationHandler.navigateOrShowError(item.getNavigationHandler(), context);
					}
				});

				// addView below sizes the button from the column count, so the count must already
				// be final.
				addView(button);
			}
		}
	}

	@Override
	public void addView(View view){
		super.addView(view);

		// Params are read after super.addView, which supplies GridLayout params to a view inflated
		// without a parent.
		GridLayout.LayoutParams params = (GridLayout.LayoutParams)view.getLayoutParams();

		// Set the gravity, centered within the grid cell
		params.setGravity(Gravity.CENTER);

		// Set width and height
		params.width = getButtonWidth();
		params.height = getButtonHeight();

		int columns = getColumnCount();
		int totalButtons = getChildCount();
		// rows is children so far divided by columns. With 3 columns the 4th child gives 1.33 and
		// gets a top margin; the 3rd gives exactly 1 and does not.
		float rows = columns > 0 ? (float)totalButtons / columns : 0;

		if (rows > 1){
			params.topMargin = getButtonMarginTop();
		}

		// Don't add globalMarginRight to the last cell
		if (columns > 0 && totalButtons % columns != 0){
			// With 3 columns, children 1 and 2 get the spacing, and child 3, the last in its row,
			// does not.
			params.rightMargin = getGridColumnSpacing();
		}

		view.setLayoutParams(params);
	}

	protected int getButtonHeight(){
		return getDimensionPixels(R.dimen.button_height);
	}

	protected int getButtonMarginTop(){
		return getDimensionPixels(R.dimen.button_grid_spacing);
	}

	protected int getButtonWidth(){
		int cols = getColumnCount();
		float gridWidth = getGridWidth();
		int globalMarginRight = getGridColumnSpacing();
		// Grid width 1000, spacing 20 and 3 columns give (1000 - 40) / 3 = 320 after truncation.
		float width = (gridWidth - globalMarginRight * (cols - 1)) / cols;
		return (int)width;
	}

	protected int getGridColumnSpacing(){
		return getDimensionPixels(R.dimen.button_grid_spacing);
	}

	protected int getGridMarginLeft(){
		// Reads the parent's margins, so the parent's own layout params must be
		// MarginLayoutParams.
		return ((ViewGroup.MarginLayoutParams)((View)getParent()).getLayoutParams()).leftMargin;
	}

	protected int getGridMarginRight(){
		return ((ViewGroup.MarginLayoutParams)((View)getParent()).getLayoutParams()).rightMargin;
	}

	protected int getGridWidth(){
		// A non-positive width (match_parent, wrap_content or 0) means no fixed width, so the
		// width comes from the screen: 1080 px * 0.9 - (24 + 24) = 924.
		if (((ViewGroup.MarginLayoutParams)getLayoutParams()).width <= 0){
			DisplayMetrics displayMetrics = DeviceUtils.getDisplayMetrics();
			return (int)(displayMetrics.widthPixels * getGridWidthRatio()) - (getGridMarginLeft() + getGridMarginRight());
		}else{
			return ((ViewGroup.MarginLayoutParams)getLayoutParams()).width;
		}
	}

	protected float getGridWidthRatio(){
		return AppUtil.getFloatResource(R.dimen.button_grid_width_ratio);
	}
}
