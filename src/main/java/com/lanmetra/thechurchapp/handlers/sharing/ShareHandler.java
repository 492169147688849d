/*
 * Turns a row's share action into a system chooser intent. SharingData is filled from this
 * handler, and the chooser wraps its share intent under its title. A missing context gives null as
 * well, so callers must handle a null intent.
 */
package com.lanmetra.thechurchapp.handlers.sharing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.SharingData;

/**
 * The share action of a row: opening it offers its title, text and link (the handler's url) to
 * the system share sheet.
 */
public class ShareHandler extends NavigationHandler {

	@Expose
	public String title;

	@Expose
	public String text;

	public ShareHandler() {
		super();
	}

	/**
	 * Shared from the share sheet, not shown as a screen.
	 */
	@Override
	public HandlerFragment getFragment() {
		return null;
	}

	/**
	 * The share chooser; null when there is neither text nor link to share.
	 */
	@Override
	public Intent getIntent(Context context) {
		SharingData sharingData = new SharingData();
		sharingData.setFromShareHandler(this);
		if (context == null || !sharingData.hasData()) {
			return null;
		}

		Intent intent = Intent.createChooser(sharingData.getShareIntent(), sharingData.title);
		// Starting an activity from a context that is not an Activity, such as the application,
		// needs a new task, or Android refuses the start.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return intent;
	}
}
