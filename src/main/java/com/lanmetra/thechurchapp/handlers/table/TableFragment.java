/*
 * Shows a table handler's rows in a list fragment. onStart starts the handler's load when its data
 * is missing or invalidated, and initializeContent builds the row adapter from the handler's rows
 * and header, then restores the scroll position and title. onClick opens the handler of a tapped
 * row. The adapter is kept between content refreshes and updated in place, and it is dropped in
 * onDestroy so a recreated view builds a fresh one.
 */
package com.lanmetra.thechurchapp.handlers.table;

import android.annotation.SuppressLint;
import android.view.View;

import com.bumptech.glide.Glide;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerListFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * List screen of a TableHandler: loads the table when it has no data, builds the row adapter once
 * the data is there, and opens the handler of a tapped row. Pull to refresh reloads (see
 * HandlerListFragment.onRefresh).
 */
public class TableFragment extends HandlerListFragment {

	private TableAdapter adapter = null;

	public TableFragment() {
		super();
	}

	@SuppressLint("ValidFragment")
	public TableFragment(NavigationHandler handler) {
		super(handler);
	}

	/**
	 * Builds or updates the adapter of the rows. Subclasses set up their own adapters.
	 */
	protected void setupTableRowAdapter() {
		// Nothing is built until the handler is a TableHandler with parsed rows. A null rows list
		// means the table is not loaded yet, so the adapter waits for the next initializeContent.
		if (!(handler instanceof TableHandler) || ((TableHandler) handler).tableRows == null) {
			return;
		}
		TableHandler tableHandler = (TableHandler) handler;
		// Reusing the adapter keeps the list's existing views and image loads, and only the header
		// and rows are swapped.
		if (adapter != null) {
			adapter.setHeader(tableHandler.header);
			adapter.setItems(tableHandler.tableRows);
		} else {
			adapter = new TableAdapter(getActivity(), this, Glide.with(this), getRowLayoutResourceId(),
					tableHandler.tableRows, tableHandler.header);
		}
		setRecyclerViewAdapter(adapter);
	}

	@Override
	public void initializeContent() {
		super.initializeContent();

		// A fragment made with the no-argument constructor can reach this with no handler.
		if (handler == null) {
			return;
		}
		setupTableRowAdapter();
		loadScrollPosition();
		setTitle(handler.getTitle());
	}

	@Override
	public void onStart() {
		super.onStart();

		// A table not loaded yet loads now; the handler shows the content once it is parsed. A
		// failed load keeps its error view until "try again".
		if (handler != null && (handler.dataState == ActionHandler.DataState.NOT_LOADED
				|| handler.dataState == ActionHandler.DataState.INVALIDATED)) {
			showLoading();
			handler.loadData();
		} else if (handler != null && handler.hasData()) {
			showContent();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The adapter holds this fragment and a Glide request manager bound to it, so it is not
		// carried past destruction.
		adapter = null;
	}

	/**
	 * Opens the handler of the tapped row (the row's tag).
	 */
	@Override
	public void onClick(View v) {
		if (!canClickItem(v) || !(v.getTag() instanceof TableRow)) {
			return;
		}
		ActionHandler rowHandler = ((TableRow) v.getTag()).getHandler();
		// Navigation handlers use their own overload, and any other handler goes through the
		// general one with null for the two extra arguments.
		if (rowHandler instanceof NavigationHandler) {
			NavigationHandler.navigateOrShowError((NavigationHandler) rowHandler, getActivity());
		} else {
			NavigationHandler.navigateOrShowError(rowHandler, getActivity(), null, null);
		}
	}
}
