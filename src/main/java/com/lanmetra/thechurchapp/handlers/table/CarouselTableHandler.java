package com.lanmetra.thechurchapp.handlers.table;

import com.lanmetra.thechurchapp.handlers.common.ActionHandler;

/**
 * Table whose rows are shown as a carousel above the list, each page showing its row's
 * CarouselContentHandler.
 */
public class CarouselTableHandler extends TableHandler {

	/**
	 * The carousel content of the row at the position, or null.
	 */
	public CarouselContentHandler getItemContent(int position) {
		// TODO(FRAME): the carousel screen (CarouselTableAdapter) and its content loading.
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
}
