/*
 * Keeps one unread count for the whole app and reaches the toolbar indirectly. Setting the count
 * invalidates the current activity's menu, and TopBarMenuBuilder's menu preparation then calls
 * showBadge, which reads the stored count.
 */
package com.lanmetra.widgets.topBar;

import android.app.Activity;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.badge.BadgeUtils;
import com.lanmetra.thechurchapp.R;
import com.lanmetra.thechurchapp.TheChurchApp;

/**
 * The number of unread chat messages, which the chat screen's JavaScript reports for the toolbar's
 * chat item.
 */
public class ChatUnreadCounter {
	private static int totalUnreadCount;

	public static void setTotalUnreadCount(int count) {
		totalUnreadCount = count;
		Activity current = TheChurchApp.getCurrentActivity();
		if (current != null) {
			current.invalidateOptionsMenu();
		}
	}

	/**
	 * Shows the count as a badge on the chat item of the activity's toolbar, none at 0; the toolbar
	 * keeps its badge.
	 */
	static void showBadge(Activity activity) {
		Toolbar toolbar = activity.findViewById(R.id.main_toolbar);
		if (toolbar == null) {
			return;
		}
		// The badge is kept in the toolbar's tag under the chat item id, so each toolbar gets one
		// badge that is reused on every rebuild.
		BadgeDrawable badge = (BadgeDrawable) toolbar.getTag(R.id.menuitem_chat);
		if (badge == null) {
			badge = BadgeDrawable.create(activity);
			toolbar.setTag(R.id.menuitem_chat, badge);
		}
		badge.setNumber(totalUnreadCount);
		badge.setVisible(totalUnreadCount > 0);
		BadgeUtils.attachBadgeDrawable(badge, toolbar, R.id.menuitem_chat);
	}
}
