/*
 * Loads the notes list as a table and hands it to a NoteListFragment, which it creates lazily.
 * After each parse it hides notes whose DELETE request is still waiting or being sent in
 * AsyncDataUploader. It then either shows the empty state or lets the table display normally and
 * resets the scroll position. initItem, read from "createItem", is the row whose handler the
 * create button opens.
 */
package com.lanmetra.thechurchapp.handlers.notes;

import androidx.fragment.app.Fragment;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.api.AsyncDataUploader.QueueItem;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerListFragment;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.util.StringUtils;

import java.util.HashMap;

public class NoteListHandler extends TableHandler {
	@SerializedName("createItem")
	@Expose
	public TableRow initItem;

	public NoteListHandler() {
		super();

		theme = "light";
	}

	@Override
	public void resetFragment() {
		fragment = null;
	}

	@Override
	public HandlerFragment getFragment() {
		// The fragment is built on first use; resetFragment clears it so a new one is made next
		// time.
		if (fragment == null) {
			fragment = new NoteListFragment(this);
		}

		return fragment;
	}

	@Override
	protected void onParseCompleted() {
		// Pending deletions are filtered out before the emptiness check, so a list holding only
		// notes being deleted shows the empty state.
		if (tableRows != null && tableRows.size() > 0) {
			this.removeQueuedDeletions();
		}

		if (tableRows == null || tableRows.size() <= 0) {
			((NoteListFragment) getFragment()).showEmptyState();
		} else {
			// The scroll reset is applied only when the fragment already has a view to scroll.
			super.onParseCompleted();

			Fragment fragment = this.getFragment();
			if (fragment instanceof HandlerListFragment && fragment.getView() != null) {
				((HandlerListFragment) fragment).resetScrollPosition();
			}
		}
	}

	public boolean removeQueuedDeletions() {
		HashMap<String, QueueItem> deletions = new HashMap<>();

		// DELETE items are collected from both the waiting queue and the in-flight transmissions,
		// keyed by queueId, which NoteHandler.deleteItem sets to the note's sapId; duplicates
		// collapse into one entry.
		for (QueueItem item : AsyncDataUploader.getInstance().getQueue()) {
			if ("DELETE".equals(item.method)) {
				deletions.put(item.queueId, item);
			}
		}

		for (QueueItem item : AsyncDataUploader.getInstance().getTransmitData().values()) {
			if ("DELETE".equals(item.method)) {
				deletions.put(item.queueId, item);
			}
		}

		boolean didRemoveDeletions = false;

		if (deletions.keySet().size() > 0) {
			// walk backwards so removals keep the remaining indices valid
			int index = tableRows.size() - 1;
			// For example, with rows [a, b, c] and a pending deletion of b: index 2 keeps c, index
			// 1 removes b, and index 0 keeps a.
			while (index >= 0) {
				TableRow row = tableRows.get(index);

				String id = row.getHandler() instanceof NoteHandler ?
						((NoteHandler) row.getHandler()).sapId : null;
				// Rows without a sapId, or not backed by a NoteHandler, are never removed.
				if (StringUtils.hasText(id) && deletions.get(id) != null) {
					tableRows.remove(index);
					didRemoveDeletions = true;
				}

				index--;
			}
		}

		// Callers such as NoteListFragment.onResume redraw only when this returns true.
		return didRemoveDeletions;
	}
}
