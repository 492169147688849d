/*
 * Tracks which posts of a feed have been read, and picks whether the handler opens the post list
 * or the post pager. Read marks are held in an LruCache keyed by each row's BrowserContentHandler
 * sapId. parseJson reloads the marks from shared preferences under a key built from the feed
 * source, and saveReadState writes them back as JSON. selectedIndex decides the screen: -1 or
 * below gives ReaderFragment, 0 or above gives ReaderPostFragment inside ReaderPostActivity.
 */
package com.lanmetra.thechurchapp.handlers.reader;

import android.content.SharedPreferences;

import androidx.collection.LruCache;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.reflect.TypeToken;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.browser.BrowserContentHandler;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.util.StringUtils;

import java.lang.reflect.Type;

public class ReaderHandler extends TableHandler {

	private static final String TAG = "ReaderHandler";
	/**
	 * Formatted with the feed source, so each feed has its own preference entry.
	 */
	private static final String READ_ITEMS_KEY = "READER_READ_ITEMS_%s";
	/**
	 * Once a 101st distinct item is marked, the least recently used mark is evicted.
	 */
	private static final int READ_ITEMS_MAX = 100;
	protected HandlerFragment fragment = null;
	private LruCache<String, Boolean> readItems = null;
	private Type lruCacheType = null;
	private Gson gson = null;

	public ReaderHandler() {
		type = HandlerType.Reader;

		// init read items cache
		readItems = new LruCache<String, Boolean>(READ_ITEMS_MAX);
		// The anonymous TypeToken subclass keeps the generic arguments, so Gson knows the full
		// target type.
		lruCacheType = new TypeToken<LruCache<String, Boolean>>() {}.getType();
		// LruCache has no no-argument constructor. The instance creator lets Gson build one with
		// the same cap of 100 before it fills the fields from JSON.
		gson = new GsonBuilder().registerTypeAdapter(lruCacheType, new InstanceCreator<LruCache<String, Boolean>>() {
			@Override
			public LruCache<String, Boolean> createInstance(Type type) {
				return new LruCache<String, Boolean>(READ_ITEMS_MAX);
			}
		}).create();		
	}

	/* ----------------------------------------------------------------------- */
	// Parsing
	/* ----------------------------------------------------------------------- */
	@Override
	public boolean parseJson(String json) {
		boolean success = super.parseJson(json);
		// Read state is reloaded after every parse. If no entry is saved for this feed, the
		// in-memory cache is kept as it is.
		loadReadState();
		return success;
	}

	
	/* ----------------------------------------------------------------------- */
	// Read status methods
	/* ----------------------------------------------------------------------- */
	private void loadReadState() {
		if (StringUtils.isNotEmpty(getFeedSource())) {
			SharedPreferences prefs = TheChurchApp.getDefaultPreferences();
			String readItemsJson = prefs.getString(String.format(READ_ITEMS_KEY, getFeedSource()), null);
			if (readItemsJson != null) {
				// Replaces the whole cache object with the deserialized one.
				readItems = gson.fromJson(readItemsJson, lruCacheType);
			}
		}
	}

	public void saveReadState() {
		if (StringUtils.isNotEmpty(getFeedSource())) {
			String readItemsJson = gson.toJson(readItems);
			SharedPreferences prefs = TheChurchApp.getDefaultPreferences();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(String.format(READ_ITEMS_KEY, getFeedSource()), readItemsJson);
			// commit writes synchronously, so the state is on disk before onPause returns.
			editor.commit();
		}
	}
	
	/**
	 * Returns true only for a row whose handler is a BrowserContentHandler with a non-empty sapId
	 * cached as true. Every other row counts as unread. The lookup also refreshes the key's
	 * recency in the LRU order.
	 */
	public boolean isItemRead(TableRow tableRow) {
		ActionHandler actionHandler = tableRow.getHandler();
		if (actionHandler instanceof BrowserContentHandler) {
			BrowserContentHandler browserContentHandler = (BrowserContentHandler) actionHandler;
			String itemKey = browserContentHandler.sapId;

			if (StringUtils.isEmpty(itemKey)) {
				return false;
			}

			Boolean isRead = readItems.get(itemKey);
			if (isRead != null) {
				return isRead;
			}
		}

		return false;
	}
	
	public void setItemRead(TableRow tableRow) {		
		ActionHandler actionHandler = tableRow.getHandler();
		if (actionHandler instanceof BrowserContentHandler) {
			BrowserContentHandler browserContentHandler = (BrowserContentHandler) actionHandler;
			String itemKey = browserContentHandler.sapId;

			if (StringUtils.isNotEmpty(itemKey)) {
				// Putting a key that is already present refreshes its recency without using a new
				// slot.
				readItems.put(itemKey, true);
			}
		}
	}

	
	/* ----------------------------------------------------------------------- */
	// HandlerFragment method
	/* ----------------------------------------------------------------------- */
	@Override
	public HandlerFragment getFragment() {
		// The fragment is built once. A later change to selectedIndex does not switch the fragment
		// type until resetFragment clears the cache.
		if (fragment == null) {
			if (selectedIndex <= -1) {
				fragment = new ReaderFragment(this);
			} else {
				fragment = new ReaderPostFragment(this);
			}
		}

		return fragment;
	}
	
	@Override
	public void resetFragment() {
		fragment = null;
	}	
	
	@Override
	public Class<?> getTargetActivityClass() {
		// Uses the same test as getFragment, so a selected post always pairs ReaderPostActivity
		// with ReaderPostFragment.
		if (selectedIndex >= 0) {
			return ReaderPostActivity.class;
		} else {
			return super.getTargetActivityClass();
		}
	}
}
