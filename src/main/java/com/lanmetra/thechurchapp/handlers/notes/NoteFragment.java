/*
 * Extends the browser screen with note handling. The JavaScript delegate keeps the page's latest
 * note JSON in payload, callback links are matched to NoteHandler.CallbackContent and swallowed,
 * and the options menu offers delete for saved notes. On each pause the payload is handed to
 * uploadEditedData when it differs from the last one handed over, or when a saved note is closing.
 * Deleting clears payload first, so the pause that follows finish sends nothing.
 */
package com.lanmetra.thechurchapp.handlers.notes;

import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.lanmetra.thechurchapp.api.JsManagerCompat;
import com.lanmetra.thechurchapp.handlers.browser.BrowserFragment;
import com.lanmetra.thechurchapp.handlers.browser.BrowserHandler;
import com.lanmetra.util.TextUtil;

import com.lanmetra.thechurchapp.R;

/**
 * Web-based note editor. The editor page posts the note as JSON ({"title": ..., "markdown": ...})
 * through window.JsManager.postMessage whenever it changes, and reports its input and formatting
 * state through note://callback/ links. The latest note is uploaded when the editor leaves the
 * screen; closing a saved note that was emptied deletes it.
 */
public class NoteFragment extends BrowserFragment {
	/**
	 * Null when the fragment is built with the no-argument constructor; every use checks for null
	 * first.
	 */
	private NoteHandler noteHandler = null;

	/** The latest note JSON posted by the page, and the one last handed to the handler. */
	private String payload = null;
	private String uploadedPayload = null;

	public NoteFragment() {
		super();
	}

	public NoteFragment(NoteHandler noteHandler) {
		super(noteHandler);

		this.noteHandler = noteHandler;
	}

	// ------------------------------------------------------------------------
	// Page
	// ------------------------------------------------------------------------

	@Override
	protected String currentPageTitle() {
		// A saved note shows its own title; otherwise the page's title is used.
		if (noteHandler != null && TextUtil.isNotBlank(noteHandler.currentTitle)) {
			return noteHandler.currentTitle;
		}

		return super.currentPageTitle();
	}

	@Override
	protected JsManagerCompat.Delegate getJSManagerCompatDelegate() {
		return new JsManagerCompat.Delegate() {
			@Override
			public void onJsMessage(String message) {
				// Each post replaces the previous one without being parsed, so only the last value
				// before a pause is uploaded.
				payload = message;
			}
		};
	}

	@Override
	protected Class getCallbackClass(Uri uri) {
		// Scheme and host must both match; any other link, or a null one, gets null.
		if (uri != null
				&& NoteHandler.CALLBACK_SCHEME.equals(uri.getScheme())
				&& BrowserHandler.CALLBACK_HOST.equals(uri.getHost())) {
			return NoteHandler.CallbackContent.class;
		}

		return null;
	}

	@Override
	protected boolean handleCallbackWithContent(BrowserHandler.CallbackContent content) {
		// The link reports the page's input and formatting state; it is never loaded.
		return content instanceof NoteHandler.CallbackContent;
	}

	// ------------------------------------------------------------------------
	// Options menu
	// ------------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Only a saved note can be deleted.
		if (noteHandler != null && noteHandler.actionsEnabled()) {
			inflater.inflate(R.menu.note_list_editmode, menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menuitem_delete && noteHandler != null) {
			// Nothing more is uploaded for a deleted note.
			payload = null;
			noteHandler.deleteItem();

			Toast.makeText(getActivity(), R.string.notes_delete_one, Toast.LENGTH_SHORT).show();
			// finish leads to onPause, which returns early because payload is now null.
			if (getActivity() != null) {
				getActivity().finish();
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	// ------------------------------------------------------------------------
	// Lifecycle
	// ------------------------------------------------------------------------

	@Override
	public void onPause() {
		super.onPause();

		// If nothing was posted since creation or since a delete, there is nothing to send, even
		// when closing.
		if (noteHandler == null || payload == null) {
			return;
		}

		// A fragment detached from its activity counts as closing.
		boolean closing = getActivity() == null || getActivity().isFinishing();
		// An unchanged note is sent again only when a saved note closes, where it can only lead to
		// the deletion of an emptied note.
		if (!payload.equals(uploadedPayload) || (closing && noteHandler.actionsEnabled())) {
			// Recorded before the upload so later pauses with the same JSON skip it. For example,
			// JSON sent on one pause is not sent on the next unless a saved note is closing then.
			uploadedPayload = payload;
			noteHandler.uploadEditedData(payload);
		}
	}
}
