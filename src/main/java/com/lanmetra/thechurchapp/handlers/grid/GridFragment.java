/*
 * Shows a table handler's rows through a GridAdapter in the fragment's RecyclerView. On phones it
 * keeps one adapter across refreshes; on tablets it builds a new one on each setup. The theme
 * palette and display options come from the handler when it is a TableHandler and from the
 * application instance otherwise.
 */
package com.lanmetra.thechurchapp.handlers.grid;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;

import androidx.recyclerview.widget.RecyclerView;

import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableFragment;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.DeviceUtils;

import com.lanmetra.thechurchapp.R;

import com.bumptech.glide.Glide;

public class GridFragment extends TableFragment implements View.OnClickListener {

	public GridFragment() {
		super();
	}

	private GridAdapter adapter = null;

    @SuppressLint("ValidFragment")
	public GridFragment(NavigationHandler handler) {
		super(handler);
	}

	public static final String TAG = "GridFragment";

    /**
     * Palette from a TableHandler, otherwise the application-wide palette.
     */
    private ColorPalette getThemePalette() {
        if (this.handler instanceof TableHandler) {
            return ((TableHandler) this.handler).getThemePalette();
        } else {
            return ApplicationInstance.getThemePalette();
        }
    }

	@Override
	public String getBackgroundColorHex() {
        if (getThemePalette() != null) {
            return getThemePalette().primary;
        }
        return null;
	}

	@Override
	public int getLayoutResourceId() {
		return R.layout.table_grid;
	}

	@Override
	public int getRowLayoutResourceId() {
		return R.layout.grid_item_container;
	}

    @Override
    public void onDestroy() {
        // Dropping the adapter makes the next setup build a new one and play the layout animation.
        super.onDestroy();
        adapter = null;
    }

    @Override
	protected void setupTableRowAdapter() {
		// Casts the handler to TableHandler without a check and does nothing while its rows are
		// null.
		TableHandler tableHandler = (TableHandler) handler;

		if (tableHandler.tableRows != null) {

            // Decided before the tablet reset, so the animation plays only when no adapter existed
            // yet and no data refresh is running.
            final boolean animate = adapter == null && !isDataRefreshing();

            if (DeviceUtils.isTablet(getActivity())) {
                adapter = null;
            }

            if (adapter != null) {
                // A reused adapter takes the new header and rows, then updateDisplay recomputes
                // the layout; a new adapter's constructor runs updateDisplay itself.
                adapter.setHeader(tableHandler.header);
                adapter.setItems(tableHandler.tableRows, false);
                adapter.updateDisplay(tableHandler.displayOptions, getRecyclerView());
            } else {
                adapter = new GridAdapter(getActivity(), getRecyclerView(), this, tableHandler.displayOptions,
                        Glide.with(this), tableHandler.tableRows, tableHandler.header);
            }

            if (animate && recyclerView != null) {
                LayoutAnimationController animationController = AnimationUtils.loadLayoutAnimation(getContext(), R.anim.recyclerview_list_layout);
                recyclerView.setLayoutAnimation(animationController);
                recyclerView.scheduleLayoutAnimation();
            }

            setRecyclerViewAdapter(adapter);
		}
	}

    @Override
    public void setRecyclerViewAdapter(RecyclerView.Adapter a) {
        if (recyclerView != null) {
            recyclerView.setAdapter(a);
        }
    }

    @Override
    public int getBackgroundResourceId() {
        return -1;
    }

    @Override
	protected void updateLoadingView(DisplayOptions displayOptions) {
        if (handler instanceof TableHandler) {
            super.updateLoadingView(((TableHandler) handler).displayOptions);
        } else {
            super.updateLoadingView(ApplicationInstance.getInstanceForTheming().displayOptions);
        }
	}
}
