/*
 * Holds the tab list of a sub-tabs screen, filled by SubtabsParser and shown by a single
 * SubtabsFragment created on first use. Only each tab's name and handler go into a parcel, and the
 * tabs rebuilt from it are created with NavigationItem(false) and carry nothing else.
 */
package com.lanmetra.thechurchapp.handlers.subtabs;

import android.os.Parcel;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen of sub-tabs read from a <subtabs> XML feed; each tab shows its own handler's screen.
 */
public class SubtabsHandler extends NavigationHandler {

	public final List<NavigationItem> tabs = new ArrayList<>();

	public SubtabsHandler() {
		super();
	}

	@Override
	public ContentParser getParser() {
		return new SubtabsParser();
	}

	@Override
	public HandlerFragment getFragment() {
		if (fragment == null) {
			fragment = new SubtabsFragment(this);
		}
		return fragment;
	}

	@Override
	public void readFromParcel(Parcel parcel) {
		super.readFromParcel(parcel);

		// Read in the order writeToParcel writes: the count, then each tab's name and handler.
		tabs.clear();
		// Clearing first keeps a reused handler from appending to its old tabs. A tab written with
		// a null handler comes back with a null handler.
		int count = parcel.readInt();
		for (int i = 0; i < count; i++) {
			NavigationItem item = new NavigationItem(false);
			item.setName(parcel.readString());
			item.setNavigationHandler((NavigationHandler) parcel.readParcelable(NavigationHandler.class.getClassLoader()));
			tabs.add(item);
		}
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		super.writeToParcel(parcel, flags);

		parcel.writeInt(tabs.size());
		for (NavigationItem tab : tabs) {
			parcel.writeString(tab.getName());
			parcel.writeParcelable(tab.getNavigationHandler(), flags);
		}
	}
}
