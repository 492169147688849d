/*
 * Wraps a note and the kind of change its finished upload made, and sends them as a local
 * broadcast that NoteListFragment listens for. The constructor derives the event type from the
 * HTTP method of the completed upload queue item. Call broadcast() afterwards to deliver the
 * event; the note and the type travel as intent extras under the keys defined here.
 */
package com.lanmetra.thechurchapp.handlers.notes;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.AsyncDataUploader.QueueItem;

public class NoteEvent {
	public enum EventType {
		NONE,
		DELETE,
		UPDATE
	}

	// ------------------------------------------------------------------------
	// Fields
	// ------------------------------------------------------------------------

	public NoteHandler note = null;
	/**
	 * NONE is the default and is kept for any method that isn't mapped; NoteListFragment ignores
	 * NONE events.
	 */
	public EventType type = EventType.NONE;

	// ------------------------------------------------------------------------
	// Constants
	// ------------------------------------------------------------------------

	static final String NOTE_EVENT = "noteEvent";
	static final String NOTE_EVENT_NOTE = "noteEventNote";
	static final String NOTE_EVENT_TYPE = "noteEventType";

	// ------------------------------------------------------------------------
	// Lifecycle
	// ------------------------------------------------------------------------

	public NoteEvent(NoteHandler note, QueueItem item) {
		super();

		this.note = note;
		// The item itself must be non-null, but a null method is fine: it falls through typeOf to
		// NONE.
		this.type = this.typeOf(item.method);
	}

	// ------------------------------------------------------------------------
	// Utilities
	// ------------------------------------------------------------------------

	private EventType typeOf(String method) {
		EventType type = EventType.NONE;

		// Both POST (a new note was created) and PATCH (an existing note was edited) count as
		// UPDATE, so the list reloads in either case; for example, a "PUT" would stay NONE.
		if ("PATCH".equals(method) || "POST".equals(method)) {
			type = EventType.UPDATE;
		} else if ("DELETE".equals(method)) {
			type = EventType.DELETE;
		}

		return type;
	}

	public void broadcast() {
		Intent intent = new Intent(NOTE_EVENT);
		// The note goes in as a Parcelable extra and the type as a serializable enum; the receiver
		// reads them back with getParcelableExtra and getSerializableExtra under the same keys.
		intent.putExtra(NOTE_EVENT_NOTE, note);
		intent.putExtra(NOTE_EVENT_TYPE, type);

		// LocalBroadcastManager delivers only to receivers registered in this app's process, using
		// the application context so that no activity has to be alive.
		LocalBroadcastManager
				.getInstance(TheChurchApp.getAppContext())
				.sendBroadcast(intent);
	}
}
