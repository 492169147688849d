/*
 * Keeps an RSS or Atom feed's entries across parcelling by storing the raw XML instead of the
 * entries. FeedLoaded remembers any XML it receives before the base class handles the load.
 * readFromParcel parses that text again into messages and title, so the entries never go into the
 * parcel themselves.
 */
package com.lanmetra.thechurchapp.handlers.rss;

import android.os.Parcel;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Handler of an RSS or Atom feed (XML). RssParser appends the feed's entries to messages and sets
 * the channel title; RssFragment lists them.
 */
public class RssHandler extends TableHandler {

	public List<RssItem> messages = new ArrayList<RssItem>();

	/**
	 * The feed's channel title; null when the feed has none.
	 */
	public String title = null;

	/**
	 * The feed last loaded, kept so a parcelled handler can parse its entries again.
	 */
	private String feedXml = null;

	public RssHandler() {
		super();
	}

	@Override
	public ContentParser getParser() {
		return new RssParser();
	}

	@Override
	public HandlerFragment getFragment() {
		if (fragment == null) {
			fragment = new RssFragment(this);
		}
		return fragment;
	}

	/**
	 * Runs before each parse: the parser only appends, so the entries of the last load go here.
	 */
	@Override
	public void clearData() {
		super.clearData();
		messages.clear();
	}

	@Override
	public void FeedLoaded(String content, int resultCode, Map<String, String> metadata, boolean isRefresh) {
		if (StringUtils.isXml(content)) {
			// Non-XML content leaves feedXml at the last XML load.
			feedXml = content;
		}
		super.FeedLoaded(content, resultCode, metadata, isRefresh);
	}

	@Override
	public void readFromParcel(Parcel parcel) {
		super.readFromParcel(parcel);

		// Read in the order writeToParcel writes.
		feedXml = parcel.readString();
		// A handler parcelled before any XML load carries null, and then nothing is parsed.
		// Otherwise the entries are rebuilt on the reading side from the stored text.
		if (feedXml != null) {
			clearData();
			getParser().parse(feedXml, this);
		}
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		super.writeToParcel(parcel, flags);

		parcel.writeString(feedXml);
	}
}
