/*
 * Represents one note and syncs the user's edits to the server through AsyncDataUploader.
 * parseJson decides the note's mode from the URLs the server sent: an update URL means an existing
 * note (command null), and a create action's URL alone means a new note (command "create").
 * uploadEditedData compares the edited payload against the previous fields and queues a POST,
 * PATCH or DELETE item whose listener is this handler. onQueueItemComplete then broadcasts a
 * NoteEvent, reparses the returned item so the note leaves create mode, and refreshes a visible
 * NoteFragment. The Parcel methods carry the id, URLs, command and content to NoteActivity.
 */
package com.lanmetra.thechurchapp.handlers.notes;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.api.AsyncDataUploader.QueueItem;
import com.lanmetra.thechurchapp.handlers.browser.BrowserHandler;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.TextUtil;

import java.util.Date;
import java.util.List;

public class NoteHandler extends BrowserHandler implements QueueItem.QueueItemListener {
	private static final String TAG = "NoteHandler";
	/**
	 * The parcel creator is NavigationHandler's shared NavigationCreator, not one specific to
	 * notes.
	 */
	public static final Parcelable.Creator<NavigationHandler> CREATOR = new NavigationHandler.NavigationCreator();

	@SerializedName("sapid")
	@Expose
	public String sapId;

	@Expose
	protected List<ActionHandler> actions;

	@Expose
	@SerializedName("updateUrl")
	private Uri updateUri;

	@Expose
	@SerializedName("title")
	public String currentTitle;

	@Expose
	@SerializedName("markdown")
	public String currentMarkdown;

	@Expose
	public Date createdDate;

	@Expose
	public Date updatedDate;

	/**
	 * createUri is filled in parseJson from a matching create action rather than from a field of
	 * the note's own JSON.
	 */
	public Uri createUri;

	public static final String CALLBACK_SCHEME = "note";
	public static final String COMMAND_CREATE = "create";

	// ------------------------------------------------------------------------
	// Constants (JSON)
	// ------------------------------------------------------------------------

	public static final String JSON_KEY_TITLE = "title";
	public static final String JSON_KEY_MARKDOWN = "markdown";

	public NoteHandler() {
		super();

		theme = "light";
	}

	/** uploads data edits to the server */
	public void uploadEditedData(String payload) {
		// The previous values are kept so that, once the payload has overwritten the fields, each
		// one can be diffed.
		String originalTitle = currentTitle;
		String originalMarkdown = currentMarkdown;

		// set fields based on payload
		this.safeParseJson(payload);

		// The upload holds only the fields that changed. For example, if the title goes from "A"
		// to "B" and the markdown is unchanged, the upload gets title "B" and its markdown stays
		// null, so hasChanges is true.
		NoteHandler upload = new NoteHandler();
		if (!StringUtils.areEqual(originalTitle, currentTitle)) {
			upload.currentTitle = currentTitle;
		}

		if (!StringUtils.areEqual(originalMarkdown, currentMarkdown)) {
			upload.currentMarkdown = currentMarkdown;
		}

		// check that at least a title or some markdown exists
		boolean hasContent = !TextUtil.isBlank(currentTitle) || !TextUtil.isBlank(currentMarkdown);
		boolean hasChanges = upload.currentTitle != null
				|| upload.currentMarkdown != null;

		// In create mode a blank new note is never sent; nothing is deleted, because nothing
		// exists on the server yet.
		if (COMMAND_CREATE.equals(command)) {
			if (hasContent) { createItemWithPayload(); }
		} else {
			// deletions should only occur upon closing of the activity
			boolean delete = !hasContent
					&& (fragment == null
					|| fragment.getActivity() == null
					|| fragment.getActivity().isFinishing());
			if (delete) { deleteItem(); }
			else if (hasChanges) { updateItemWithPayload(upload); }
		}
	}

	@Override
	public void resetFragment() {
		fragment = null;
	}

	@Override
	public HandlerFragment getFragment() {
		if (fragment == null) {
			// The fragment is built lazily; resetFragment clears it, so the next call builds a
			// fresh NoteFragment.
			fragment = new NoteFragment(this);
		}

		return fragment;
	}

	@Override
	public boolean parseJson(String json) {
		// The superclass parse runs first so that actions and updateUri are filled before they are
		// inspected.
		boolean success = super.parseJson(json);
		if (success) {
			if (actions != null) {
				for (ActionHandler action : actions) {
					// Only create actions aimed at this same handler type supply createUri and
					// initData; if several match, the last one wins.
					if (this.getHandlerName().equals(action.getHandlerName())) {
						if (COMMAND_CREATE.equals(action.command)) {
							createUri = action.getFeedUri();
							initData = action.initData;
						}
					}
				}
			}

			// updateUri takes priority: a note with an update URL is treated as existing even if a
			// create action is present. With neither URL the parse reports failure even though the
			// JSON itself parsed.
			if (StringUtils.isUriNotEmpty(updateUri)) {
				command = null;
			} else if (StringUtils.isUriNotEmpty(createUri)) {
				command = COMMAND_CREATE;
			} else {
				success = false;
			}
		}

		return success;
	}

	// ------------------------------------------------------------------------
	// Callback Content
	// ------------------------------------------------------------------------

	public static class CallbackContent extends BrowserHandler.CallbackContent {
		@Expose
		@SerializedName("items")
		public List<CallbackItem> callbackItems;

		@Expose
		public Boolean inputActive;

		@Expose
		public Boolean richFormattingEnabled;
	}

	public static class CallbackItem {
		@Expose
		public Setting setting;
	}

	public static class Setting {
		public enum FeatureType {
			@SerializedName("none")
			NONE,

			@SerializedName("em")
			EMPHASIS,

			@SerializedName("strong")
			STRONG,

			@SerializedName("ol")
			ORDERED_LIST,

			@SerializedName("ul")
			UNORDERED_LIST,

			@SerializedName("unknown")
			UNKNOWN
		}

		/**
		 * Gson maps the JSON "feature" names ("em", "strong", "ol", "ul" and so on) onto
		 * FeatureType through the constants' SerializedName values.
		 */
		@SerializedName("feature")
		@Expose
		public FeatureType featureType;

		@Expose
		public Boolean value;
	}

	// ------------------------------------------------------------------------
	// Async Data Uploader
	// ------------------------------------------------------------------------

	public boolean actionsEnabled() {
		// Note actions are enabled only for a saved note that has an update URL.
		return !COMMAND_CREATE.equals(command) && StringUtils.isUriNotEmpty(updateUri);
	}

	/**
	 * These settings are shared by all three requests: a null item gives a null body (used by
	 * delete), and the listener routes completion back to onQueueItemComplete.
	 */
	private QueueItem templateQueueItem(NoteHandler item) {
		QueueItem upload = new QueueItem();
		upload.authId = authProviderId;
		upload.body = item != null ? item.toJson() : null;
		upload.listener = this;
		upload.retryable = true;

		return upload;
	}

	private void createItemWithPayload() {
		if (createUri == null) { return; }

		// Nulls become empty strings so the create body always carries both the title and the
		// markdown.
		currentTitle = currentTitle != null ? currentTitle : "";
		currentMarkdown = currentMarkdown != null ? currentMarkdown : "";

		// A separate, minimal handler is sent, holding only initData and the content rather than
		// this handler's full state.
		NoteHandler saveData = new NoteHandler();
		saveData.initData = this.initData;
		saveData.currentTitle = currentTitle;
		saveData.currentMarkdown = currentMarkdown;

		QueueItem upload = templateQueueItem(saveData);
		upload.method = "POST";
		// Creates share the fixed queue id "NoteHandler", while updates and deletes use sapId.
		// NoteListHandler.removeQueuedDeletions matches queued deletions against that sapId.
		upload.queueId = "NoteHandler";
		upload.url = createUri.toString();

		AsyncDataUploader.getInstance().queueItem(upload);
		// Each request is queued and then transmission is started at once, rather than waiting for
		// a later flush.
		AsyncDataUploader.transmitQueuedItems();
	}

	private void updateItemWithPayload(NoteHandler item) {
		QueueItem upload = templateQueueItem(item);
		upload.method = "PATCH";
		upload.queueId = sapId;
		// Unlike create and delete, an update has no guard here; a null updateUri is queued with a
		// null URL.
		upload.url = updateUri != null ? updateUri.toString() : null;

		AsyncDataUploader.getInstance().queueItem(upload);
		AsyncDataUploader.transmitQueuedItems();
	}

	public void deleteItem() {
		// Without an update URL the note was never saved, so there is nothing to delete.
		if (updateUri == null) { return; }

		QueueItem upload = templateQueueItem(null);
		upload.url = updateUri.toString();
		upload.method = "DELETE";
		upload.queueId = sapId;

		AsyncDataUploader.getInstance().queueItem(upload);
		AsyncDataUploader.transmitQueuedItems();
	}

	@Override
	public void onQueueItemComplete(QueueItem item, byte[] responseData) {
		// The broadcast fires on every completion, before and regardless of the response body.
		NoteEvent event = new NoteEvent(this, item);
		event.broadcast();

		if (responseData != null && responseData.length > 0) {
			try {
				String body = new String(responseData);

				// The response must be a JSON object with an "item" member. Invalid JSON or a
				// missing "item" (get returns null, then toString throws) is caught and ends the
				// method early, which skips the command reset and the UI refresh.
				JsonObject json = new JsonParser().parse(body).getAsJsonObject();
				String itemJson = json.get("item").toString();

				// Reparsing takes in the server's id and URLs, and may reset command through the
				// rules in parseJson.
				this.parseJson(itemJson);
			} catch (Exception e) {
				return;
			}

			// once the server has returned the note, it is no longer a new one
			if (COMMAND_CREATE.equals(command)) {
				// This forces create mode off whatever parseJson decided, so a later save issues a
				// PATCH instead of a second POST.
				command = null;
			}

			if (fragment != null && fragment.isVisible()) {
				// The cast holds because getFragment only ever creates a NoteFragment for this
				// handler.
				NoteFragment noteFragment = (NoteFragment) fragment;
				noteFragment.updatePageTitle();
				noteFragment.refreshOptionsMenu();
			}
		}
	}

	@Override
	public void onQueueItemFailed(QueueItem item, byte[] responseData) { }

	/**
	 * The note travels to its editor's activity in a parcel: its id, URLs, command and fields go
	 * along, read in the order written.
	 */
	@Override
	public void readFromParcel(Parcel parcel) {
		super.readFromParcel(parcel);
		sapId = parcel.readString();
		updateUri = parcel.readParcelable(Uri.class.getClassLoader());
		createUri = parcel.readParcelable(Uri.class.getClassLoader());
		command = parcel.readString();
		currentTitle = parcel.readString();
		currentMarkdown = parcel.readString();
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		super.writeToParcel(parcel, flags);
		// These writes must stay in exactly the order readFromParcel reads them; adding a field to
		// only one side shifts every later value.
		parcel.writeString(sapId);
		parcel.writeParcelable(updateUri, flags);
		parcel.writeParcelable(createUri, flags);
		parcel.writeString(command);
		parcel.writeString(currentTitle);
		parcel.writeString(currentMarkdown);
	}

	@Override
	public Class<?> getTargetActivityClass() {
		// Names the activity class that this handler's screen is shown in.
		return NoteActivity.class;
	}
}
