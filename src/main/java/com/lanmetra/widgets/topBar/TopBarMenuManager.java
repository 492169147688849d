/*
 * Holds its activity and offers a static way to have the current activity's options menu rebuilt.
 */
package com.lanmetra.widgets.topBar;

import android.app.Activity;

import com.lanmetra.thechurchapp.BaseActivity;
import com.lanmetra.thechurchapp.TheChurchApp;

/**
 * Toolbar menu state of one activity.
 */
public class TopBarMenuManager {
	private final BaseActivity activity;

	public TopBarMenuManager(BaseActivity activity) {
		this.activity = activity;
	}

	/**
	 * Drops the toolbar items of the given menu (0 = the main one) by rebuilding the current
	 * activity's menu, e.g. after logout. TopBarMenuBuilder builds every item, so there is one menu.
	 */
	public static void clearMenu(int menuIndex) {
		Activity current = TheChurchApp.getCurrentActivity();
		// With no current activity, nothing happens.
		if (current != null) {
			current.invalidateOptionsMenu();
		}
	}
}
