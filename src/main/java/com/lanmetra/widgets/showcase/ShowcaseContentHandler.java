/*
 * Each parsed showcase registers itself in a static map keyed by its identifier, and find serves
 * lookups from that map. A later parse with the same identifier replaces the earlier entry.
 */
package com.lanmetra.widgets.showcase;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * Content of a showcase (a feature tour card): title, text and image, read from its JSON feed.
 * Loaded showcases are kept by their id so the showcase screen can find them.
 */
public class ShowcaseContentHandler extends ContentHandler {
	private static final Map<String, ShowcaseContentHandler> LOADED = new HashMap<>();

	@Expose
	public String text;

	@Expose
	public ImageSet images;

	/**
	 * The item of the showcase to open; null opens its home.
	 */
	private String itemId;

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	@Override
	protected void onParseCompleted() {
		// Both the put and the get lock the map, because a plain HashMap gives no guarantees under
		// concurrent access.
		synchronized (LOADED) {
			LOADED.put(identifier, this);
		}
		// The entry is already in place when the superclass step runs.
		super.onParseCompleted();
	}

	/**
	 * The loaded showcase with that id (the trigger's "sapid"), or null.
	 */
	public static ShowcaseContentHandler find(String showcaseId) {
		synchronized (LOADED) {
			return LOADED.get(showcaseId);
		}
	}
}
