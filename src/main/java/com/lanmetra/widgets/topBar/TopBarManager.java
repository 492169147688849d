package com.lanmetra.widgets.topBar;

import com.lanmetra.thechurchapp.BaseActivity;

/**
 * Top bar state of one activity; BaseActivity creates it on demand and drops it in onDestroy.
 */
public class TopBarManager {
	private final BaseActivity activity;

	public TopBarManager(BaseActivity activity) {
		// TODO(RN): top bar buttons and badges that React Native screens set.
		this.activity = activity;
	}
}
