/*
 * Shows the user's notes from a NoteListHandler in a recycler view, with an empty-state view, a
 * floating button that opens a new note, and a "syncing" dialog during reloads. A receiver
 * registered in onCreate and unregistered in onDestroy listens for NoteEvent broadcasts. While the
 * fragment is visible, a DELETE removes the matching row in place and an UPDATE reloads the data
 * behind the sync dialog. While it is off screen, the handler's data is only marked NOT_LOADED,
 * and shouldLoadDataOnResume turns that into a reload. The suppressLoadingState flag keeps the
 * usual loading overlay from appearing on top of either path.
 */
package com.lanmetra.thechurchapp.handlers.notes;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableFragment;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.ViewUtils;

import java.util.List;

import com.bumptech.glide.Glide;
import com.lanmetra.thechurchapp.R;

public class NoteListFragment extends TableFragment {

	/**
	 * The adapter is reused across refreshes on phones and rebuilt on tablets; see
	 * setupTableRowAdapter.
	 */
	private NoteListAdapter adapter = null;
	private NoteListHandler noteListHandler = null;

	private ProgressDialog progressDialog = null;
	/**
	 * A one-shot flag that the next showLoading call consumes.
	 */
	private boolean suppressLoadingState = false;

	// ------------------------------------------------------------------------
	// Lifecycle
	// ------------------------------------------------------------------------

	public NoteListFragment() {
		super();
	}

	public NoteListFragment(NavigationHandler navigationHandler) {
		super(navigationHandler);

		noteListHandler = (NoteListHandler) navigationHandler;
	}

	// ------------------------------------------------------------------------
	// Views
	// ------------------------------------------------------------------------

	private void showSyncDialog(boolean shown) {
		// show (or hide) the "data syncing" dialog
		if (progressDialog == null) {
			// The dialog is created once per fragment and reused; it needs an attached activity
			// the first time.
			progressDialog = new ProgressDialog(this.getActivity());
			progressDialog.setMessage(this.getString(R.string.notes_syncing));
			progressDialog.setTitle(null);
		}

		// Hiding is done only when the dialog is showing, so hiding an unshown dialog does
		// nothing.
		if (shown) {
			progressDialog.show();
		} else if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void showLoading() {
		// if a flag has been set, suppress the next loading overlay
		if (!suppressLoadingState) {
			super.showLoading();
		}

		// The flag is cleared whether or not it suppressed anything, so it affects only a single
		// showLoading call.
		suppressLoadingState = false;
	}

	@Override
	public void showContent() {
		super.showContent();

		ViewUtils.setVisible(findViewById(R.id.emptyStateView), false);
		ViewUtils.setVisible(findViewById(R.id.recycler_view), true);
	}

	public void showEmptyState() {
		// This calls the superclass showContent, not this class's override, so the recycler view
		// stays hidden.
		super.showContent();

		ViewUtils.setVisible(findViewById(R.id.emptyStateView), true);
		ViewUtils.setVisible(findViewById(R.id.recycler_view), false);
	}

	// ------------------------------------------------------------------------
	// Layout and Content
	// ------------------------------------------------------------------------

	@Override
	public int getLayoutResourceId() {
		return R.layout.notes;
	}

	@Override
	public int getRowLayoutResourceId() {
		return R.layout.notes_row;
	}

	@Override
	public void initializeContent() {
		// stop the sync dialog to reveal content
		this.showSyncDialog(false);

		if (noteListHandler != null) {
			List<TableRow> data = noteListHandler.tableRows;
			// An empty row list shows the empty state and never builds an adapter; a null handler
			// skips this check.
			if (data.size() <= 0) {
				showEmptyState();
				return;
			}
		}

		super.initializeContent();
	}

	@Override
	protected void setupTableRowAdapter() {
		if (noteListHandler.tableRows != null) {
			// On tablets the adapter is dropped so that a new one is built on each refresh instead
			// of updating its items.
			if (DeviceUtils.isTablet(getActivity())) {
				adapter = null;
			}

			if (adapter != null) {
				adapter.setItems(noteListHandler.tableRows);
			} else {
				adapter = new NoteListAdapter(getActivity(),
						this,
						Glide.with(this),
						getRowLayoutResourceId(),
						noteListHandler);
			}

			setRecyclerViewAdapter(adapter);
		}
	}

	// ------------------------------------------------------------------------
	// Lifecycle
	// ------------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// setup broadcast receivers
		NOTE_EVENT_RECEIVER = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				NoteEvent.EventType type = (NoteEvent.EventType)
						intent.getSerializableExtra(NoteEvent.NOTE_EVENT_TYPE);

				// NONE events, from methods other than POST, PATCH or DELETE, are ignored.
				if (type != NoteEvent.EventType.NONE) {
					final NoteHandler note =
							intent.getParcelableExtra(NoteEvent.NOTE_EVENT_NOTE);

					if (note != null) {
						if (!NoteListFragment.this.isVisible()) {
							// While this fragment is out of view, only
							// invalidate the page data so that
							// shouldLoadDataOnResume() reloads it later.
							suppressLoadingState = true;
							noteListHandler.dataState =
									ActionHandler.DataState.NOT_LOADED;
						} else {
							if (type == NoteEvent.EventType.DELETE) {
								// delete cell without any fanfare
								int index = -1;

								// This is a linear search by sapId; only the first matching row is
								// removed.
								for (int i = 0;
									 i < noteListHandler.tableRows.size();
									 i++) {
									TableRow row = noteListHandler.tableRows.get(i);
									if (row.getHandler() instanceof NoteHandler
											&& StringUtils.areEqual(((NoteHandler) row.getHandler()).sapId,
											note.sapId)) {
										index = i;
										break;
									}
								}

								if (index != -1) {
									noteListHandler.tableRows.remove(index);
								}

								// Redrawing after the removal shows the empty state if the last
								// row was just removed.
								NoteListFragment.this.initializeContent();
							} else if (type == NoteEvent.EventType.UPDATE) {
								// An update reloads the whole list rather than patching one row.
								// The flag hides the loading overlay while the sync dialog shows,
								// and initializeContent dismisses the dialog once the data
								// arrives.
								noteListHandler.dataState =
										ActionHandler.DataState.NOT_LOADED;
								suppressLoadingState = true;

								NoteListFragment.this.showSyncDialog(true);
								noteListHandler.loadData();
							}
						}
					}
				}
			}
		};

		// The receiver is registered with the application context's local manager, matching the
		// context NoteEvent broadcasts on.
		LocalBroadcastManager.getInstance(TheChurchApp.getAppContext())
				.registerReceiver(NOTE_EVENT_RECEIVER,
						new IntentFilter(NoteEvent.NOTE_EVENT));
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container,
							 Bundle savedInstanceState) {
		View root = super.onCreateView(inflater, container, savedInstanceState);

		// With no handler, the root view is returned without the create button being wired up.
		if (noteListHandler == null) { return root; }

		FloatingActionButton button =
				root.findViewById(R.id.createNoteButton);
		TableRow create = noteListHandler.initItem;
		if (create != null) {
			// The create row's name serves as the accessibility label for the button.
			button.setContentDescription(create.getName());
		}

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// initItem is checked again at click time because the handler can be reparsed
				// after the view was built.
				if (noteListHandler.initItem != null) {
					NavigationHandler.navigate((NavigationHandler) noteListHandler.initItem.getHandler(),
							getActivity());
				} else {
					Toast.makeText(getActivity(),
							R.string.notes_error_unable_to_create,
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		// For the FAB, be sure to apply the default tint color, except when it
		// matches white.
		int tintColor = ApplicationInstance.getInstanceForTheming().getTintColor();
		// The tint is applied only when it is nonzero and the white icon contrasts enough against
		// it; otherwise the button keeps its default colors.
		if (tintColor != 0 && ColorUtils.hasSufficientContrast(tintColor, Color.WHITE)) {
			button.setBackgroundTintList(ColorStateList.valueOf(tintColor));
			button.setColorFilter(Color.WHITE);
		}

		return root;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// This pairs with the registration in onCreate so no events arrive after the fragment is
		// destroyed.
		LocalBroadcastManager.getInstance(TheChurchApp.getAppContext())
				.unregisterReceiver(NOTE_EVENT_RECEIVER);

		// A sync dialog still shown goes with the screen.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		// The adapter is dropped so a recreated view builds a fresh one.
		adapter = null;
	}

	@Override
	public void onClick(View v) {
		// In selection mode a click toggles the row's selection instead of opening the note.
		if (adapter.isSelectionMode()) {
			adapter.toggleSelection(v);
		} else {
			super.onClick(v);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Notes deleted in another screen may still be in the upload queue, so their rows are
		// dropped here and the list is redrawn only when something was removed.
		if (noteListHandler != null && noteListHandler.hasData()) {
			// drop rows whose deletion is still queued
			if (noteListHandler.removeQueuedDeletions()) {
				this.initializeContent();
			}
		}
	}

	// ------------------------------------------------------------------------
	// Overrides
	// ------------------------------------------------------------------------

	@Override
	protected boolean shouldLoadDataOnResume() {
		// Data is reloaded when the base class asks for it, or when a note event invalidated the
		// data and the user is authorized.
		if (super.shouldLoadDataOnResume()) {
			return true;
		}

		// also reload when the data was invalidated and the user is authorized
		if (noteListHandler != null) {
			boolean reloadData = noteListHandler.dataState ==
					ActionHandler.DataState.NOT_LOADED;

			if (reloadData && noteListHandler.isAuthorized()) {
				return true;
			}
		}

		return false;
	}

	// ------------------------------------------------------------------------
	// NOTE :: BROADCASTING SUPPORT
	// ------------------------------------------------------------------------

	private BroadcastReceiver NOTE_EVENT_RECEIVER;
}
