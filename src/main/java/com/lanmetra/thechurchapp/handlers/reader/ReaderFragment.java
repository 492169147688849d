/*
 * Lists a feed's posts in a recycler grid through ReaderGridAdapter, using the ReaderHandler given
 * to the constructor. Tapping a row marks it read in that handler, copies the handler with
 * selectedIndex set to the tapped row, and navigates with the copy. The handler behind this list
 * therefore keeps its own selection. Read marks stay in memory until the activity finishes, when
 * onPause persists them.
 */
package com.lanmetra.thechurchapp.handlers.reader;

import android.annotation.SuppressLint;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableFragment;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.util.DeviceUtils;

import com.bumptech.glide.Glide;
import com.lanmetra.thechurchapp.R;

/**
 * The ReaderFragment lists the posts of a feed and navigates to the
 * ReaderPostFragment upon selection of a particular item.
 */
public class ReaderFragment extends TableFragment implements View.OnClickListener {
	// *******************************************************************************
	// Static Keys
	// *******************************************************************************
	public static final String TAG = "ReaderFragment";

	// *******************************************************************************
	// Private Members
	// *******************************************************************************
	private ReaderHandler readerHandler = null;
	private ReaderGridAdapter adapter = null;

	// *******************************************************************************
	// Protected Methods
	// *******************************************************************************
	@Override
	protected void setupTableRowAdapter() {
		// Until the handler has rows there is nothing to bind, so no adapter is created or
		// attached.
		if (readerHandler.tableRows != null) {
			// tablets always get a fresh adapter
			if (DeviceUtils.isTablet(getActivity())) {
				adapter = null;
			}
			
			// add or update adapter with tableRows
			if (adapter != null) {
				// On phones an adapter kept from an earlier call is reused and only handed the
				// current rows.
				adapter.setItems(readerHandler.tableRows);
			} else {
				// Glide.with(this) ties image loading in the grid to this fragment's lifecycle.
				adapter = new ReaderGridAdapter(getActivity(), getRecyclerView(), this, Glide.with(this), getRowLayoutResourceId(), readerHandler.tableRows);
			}
			
			// apply adapter to table view
			setRecyclerViewAdapter(adapter);
		}
	}

	// *******************************************************************************
	// Public Methods
	// *******************************************************************************
	public ReaderFragment() {

	}

	/**
	 * This is the only constructor that sets readerHandler. It is the base class's handler cast to
	 * ReaderHandler, and the cast throws ClassCastException for any other handler type.
	 */
	@SuppressLint("ValidFragment")
	public ReaderFragment(NavigationHandler handler) {
		super(handler);
		readerHandler = (ReaderHandler) this.handler;
	}
	
	@Override
	public int getLayoutResourceId() {
		return R.layout.reader_table;
	}

	@Override
	public int getBackgroundResourceId() {
		return R.color.reader_feed_background;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// With the adapter dropped, the next setupTableRowAdapter builds a new one instead of
		// reusing it.
		adapter = null;
	}
	
	@Override
	public void onClick(final View v) {
		if (canClickItem(v)) {
			final TableRow tableRow = (TableRow) v.getTag();
			final FragmentActivity activity = getActivity();
			readerHandler.setItemRead(tableRow);
			
			// The copy carries the selection, so this list's handler keeps its own selectedIndex.
			// With an index of 0 or more, ReaderHandler resolves the copy to ReaderPostActivity
			// and ReaderPostFragment.
			ReaderHandler tmpReaderHandler = (ReaderHandler) readerHandler.copy();
			if (readerHandler.tableRows != null) {
				// If the row is no longer in the list, indexOf gives -1, and the copy resolves to
				// the list screen again.
				tmpReaderHandler.selectedIndex = readerHandler.tableRows.indexOf(tableRow);
				NavigationHandler.navigate(tmpReaderHandler, activity);
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Read state is written only when the activity is finishing, not on every pause.
		if (getActivity().isFinishing()) {
			if (readerHandler != null) {
				readerHandler.saveReadState();
			}
		}
	}
}
