/*
 * Carousel table whose pages come from each row's CarouselContentHandler action. getItemContent
 * finds the first such action of a row. loadItemContent starts a load for each row that needs one
 * and reports each finished load, by row position, to the current CarouselTableFragment.
 */
package com.lanmetra.thechurchapp.handlers.table;

import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;

/**
 * Table whose rows are shown as a carousel above the list, each page showing its row's
 * CarouselContentHandler.
 */
public class CarouselTableHandler extends TableHandler {

	@Override
	public HandlerFragment getFragment() {
		if (fragment == null) {
			fragment = new CarouselTableFragment(this);
		}
		return fragment;
	}

	/**
	 * The carousel content of the row at the position, or null.
	 */
	public CarouselContentHandler getItemContent(int position) {
		if (tableRows == null || position < 0 || position >= tableRows.size() || tableRows.get(position).getActions() == null) {
			return null;
		}
		for (ActionHandler action : tableRows.get(position).getActions()) {
			if (action instanceof CarouselContentHandler) {
				return (CarouselContentHandler) action;
			}
		}
		return null;
	}

	/**
	 * Loads the carousel content of every row that has none yet (the carousel screen asks once the
	 * table is shown); each page is refreshed as its content arrives.
	 */
	void loadItemContent() {
		for (int i = 0; tableRows != null && i < tableRows.size(); i++) {
			final int position = i;
			CarouselContentHandler content = getItemContent(i);
			// Rows without carousel content, rows with data already and rows with a load in flight
			// are skipped. Calling this again after each initializeContent therefore starts no
			// duplicate loads.
			if (content == null || content.hasData() || content.dataState == ActionHandler.DataState.DOWNLOADING) {
				continue;
			}
			content.setOnContentLoadedListener(new ContentHandler.OnContentLoadedListener() {
				@Override
				public void onContentLoaded(ContentHandler contentHandler) {
					// The fragment is looked up when the load finishes, so a result that arrives
					// while the handler has no CarouselTableFragment is dropped.
					if (fragment instanceof CarouselTableFragment) {
						((CarouselTableFragment) fragment).onItemContentLoaded(position);
					}
				}
			});
			content.loadData();
		}
	}
}
