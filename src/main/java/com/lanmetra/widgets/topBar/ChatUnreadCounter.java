package com.lanmetra.widgets.topBar;

/**
 * The number of unread chat messages, which the chat screen's JavaScript reports for the toolbar's
 * chat item.
 */
public class ChatUnreadCounter {

	public static void setTotalUnreadCount(int count) {
		// TODO(RN): show the count as a badge on the toolbar's chat item (menuitem_chat, TopBarMenuBuilder).
	}
}
