/*
 * On each menu preparation, sets whether the chat and now-playing items show, using showItem, and
 * attaches the unread badge when chat is on.
 */
package com.lanmetra.widgets.topBar;

import android.view.Menu;
import android.view.MenuItem;

import com.lanmetra.thechurchapp.BaseActivity;
import com.lanmetra.thechurchapp.R;
import com.lanmetra.thechurchapp.media.PlaybackController;
import com.lanmetra.util.ApplicationInstance;

/**
 * Builds the toolbar's own items: chat (when the app has chat) and now playing. Items that the
 * fragments add are left alone, so this runs on create and on every prepare.
 */
public class TopBarMenuBuilder {

	public static void prepareMenu(Menu menu, BaseActivity activity) {
		ApplicationInstance chatInstance = ApplicationInstance.getChatProviderInstance();
		boolean chatEnabled = chatInstance != null && chatInstance.isChatEnabled();
		showItem(menu, R.id.menuitem_chat, "Chat", chatEnabled);
		if (chatEnabled) {
			ChatUnreadCounter.showBadge(activity);
		}

		// Visible while the player has a current item.
		boolean nowPlaying = PlaybackController.hasInstance() && PlaybackController.getInstance().getCurrentItem() != null;
		showItem(menu, R.id.nowPlayingButton, "Now Playing", nowPlaying);
	}

	private static void showItem(Menu menu, int id, String title, boolean visible) {
		MenuItem item = menu.findItem(id);
		// A missing item is added only when it should be shown, so hidden items are never created
		// and a repeated prepare finds the existing item instead of adding a second one.
		if (item == null) {
			if (!visible) {
				return;
			}
			item = menu.add(Menu.NONE, id, Menu.NONE, title);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		item.setVisible(visible);
	}
}
