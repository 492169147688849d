/*
 * Specialises the handler fragment for a RecyclerView list inside a swipe-to-refresh content
 * layout. onCreateView wires the pull-to-refresh listener, and a refresh invalidates the handler's
 * data and reloads from the top. The first visible row is saved on pause, and canClickItem
 * rate-limits row taps.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanmetra.util.ColorUtils;

import com.lanmetra.thechurchapp.R;

public abstract class HandlerListFragment extends HandlerFragment implements View.OnClickListener,
		SwipeRefreshLayout.OnRefreshListener {
	private static final String						TAG								= "HandlerListFragment";

	/**
	 * Minimum gap in milliseconds between accepted row clicks.
	 */
	protected static final long		MINIMUM_CLICK_INTERVAL	= 1500L;

	protected RecyclerView				recyclerView					= null;
	protected int										scrollPosition				= 0;

	private ViewTreeObserver.OnPreDrawListener			preDrawScrollListener	= null;

	protected long									lastItemClickTimestamp	= 0L;

	public HandlerListFragment() {
		super();
	}


	public HandlerListFragment(NavigationHandler handler) {
		super(handler);
	}

	@Override
	public int getBackgroundResourceId() {
		return R.color.plain_background;
	}

	public int getLayoutResourceId() {
		return R.layout.table_plain;
	}

	public int getRowLayoutResourceId() {
		return R.layout.table_row_plain;
	}

	public RecyclerView getRecyclerView() {
		return recyclerView;
	}

	/**
	 * Rows without a tag are rejected. Otherwise a click is accepted only if more than 1500 ms
	 * have passed since the last accepted one, which is then recorded. With the last accepted
	 * click at 10000, a click at 11000 is refused and one at 11501 is accepted. The initial 0 lets
	 * the first click through.
	 */
	public boolean canClickItem(View row) {
		if (row.getTag() == null) {
			return false;
		}

		long currentTime = System.currentTimeMillis();

		if (currentTime > lastItemClickTimestamp + MINIMUM_CLICK_INTERVAL) {
			lastItemClickTimestamp = System.currentTimeMillis();
			return true;
		}

		return false;
	}

	/**
	 * INVALIDATED makes loadData refetch even when data already exists, and the list jumps back to
	 * the top first.
	 */
	public void onRefresh() {
		if (handler != null) {
			resetScrollPosition();
			handler.dataState = ActionHandler.DataState.INVALIDATED;
			handler.loadData();
		}
	}

	@Override
	public void onDestroy() {
		// The refresh layout must be looked up before super.onDestroy, which clears the animator
		// and nulls contentRootView.
		SwipeRefreshLayout refreshLayout = (contentRootView != null) ? (SwipeRefreshLayout)
				contentRootView.findViewById(R.id.swipe_refresh) : null;

		if (refreshLayout != null) {
			refreshLayout.setOnRefreshListener(null);
		}

		super.onDestroy();

		if (recyclerView != null) {
			// Removing a listener from an observer that is no longer alive throws, hence the
			// isAlive check.
			if (preDrawScrollListener != null && recyclerView.getViewTreeObserver().isAlive()) {
				recyclerView.getViewTreeObserver().removeOnPreDrawListener(preDrawScrollListener);
			}

			recyclerView.setLayoutManager(null);
			recyclerView.setAdapter(null);
		}

		preDrawScrollListener = null;
		recyclerView = null;
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
			savedInstanceState) {

		View view = super.onCreateView(inflater, container, savedInstanceState);
		// Runs after super so viewPort exists; otherwise the background setters would do nothing.
		updateBackground();
		recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

		SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);

		if (swipeRefreshLayout != null) {
			swipeRefreshLayout.setOnRefreshListener(this);
		}

		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		saveScrollPosition();
	}

	/**
	 * The top position is stored even if there is no layout manager yet, and loadScrollPosition
	 * applies it once one exists.
	 */
	public void resetScrollPosition() {
		scrollPosition = 0;
		loadScrollPosition();
	}

	protected void loadScrollPosition() {
		if (recyclerView != null && recyclerView.getLayoutManager() != null) {
			recyclerView.getLayoutManager().scrollToPosition(scrollPosition);
		}
	}

	private void saveScrollPosition() {
		// Only a LinearLayoutManager can report its first visible row; other managers keep the
		// previously saved value.
		if (recyclerView != null && recyclerView.getLayoutManager() instanceof LinearLayoutManager)
		{
			scrollPosition = ((LinearLayoutManager) recyclerView.getLayoutManager())
					.findFirstVisibleItemPosition();
		}
	}

	/**
	 * Installs a new LinearLayoutManager on each call, which discards the previous scroll state;
	 * it does nothing before onCreateView.
	 */
	public void setRecyclerViewAdapter(RecyclerView.Adapter adapter) {
		if (recyclerView != null) {
			recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
			recyclerView.setAdapter(adapter);
		}
	}

	public void updateBackground() {
		// -1 means no background resource, so the hex colour is used only then; with the default
		// plain_background resource the hex colour is never consulted.
		if (getBackgroundResourceId() != -1) {
			setBackgroundResource(getBackgroundResourceId());
		} else if (getBackgroundColorHex() != null) {
			setBackgroundColor(ColorUtils.parseColor(getBackgroundColorHex()));
		}
	}
}
