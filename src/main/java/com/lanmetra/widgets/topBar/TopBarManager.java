/*
 * Holds a reference to the activity it was created for and nothing more.
 */
package com.lanmetra.widgets.topBar;

import com.lanmetra.thechurchapp.BaseActivity;

/**
 * Top bar state of one activity; BaseActivity creates it on demand and drops it in onDestroy. The
 * bridge sets the bars through the activity itself, so nothing else is kept here.
 */
public class TopBarManager {
	private final BaseActivity activity;

	public TopBarManager(BaseActivity activity) {
		this.activity = activity;
	}
}
