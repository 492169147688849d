/*
 * Holds a table feed parsed from JSON. parseJson replaces the rows, keeps the raw JSON and fills
 * in display options from the app theme. The parcel methods write that JSON, so a restored handler
 * parses its rows again. copy() reuses the same parcel path to build an independent handler of the
 * same class, and dispatchNavigationItems runs every row's handler in list order. getFragment
 * creates its GridFragment once and then keeps returning it.
 */
package com.lanmetra.thechurchapp.handlers.table;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.ListDisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.grid.GridFragment;
import com.lanmetra.util.ApplicationInstance;

import java.util.ArrayList;

/**
 * Handler of a table feed (JSON): its rows ("items"), header and list display options. Shown by a
 * GridFragment as grid, stacked cards or rows.
 */
public class TableHandler extends NavigationHandler {

	@Expose
	@SerializedName("items")
	public ArrayList<TableRow> tableRows = null;

	@Expose
	public ListDisplayOptions displayOptions = null;

	/**
	 * Index of the row a copy of this handler was opened for; -1 = the whole table.
	 */
	public int selectedIndex = -1;

	/**
	 * The feed last parsed, kept so a parcelled or copied handler can rebuild its rows.
	 */
	private String tableJson = null;

	public TableHandler() {
		super();
	}

	@Override
	public HandlerFragment getFragment() {
		if (fragment == null) {
			fragment = new GridFragment(this);
		}
		return fragment;
	}

	/**
	 * The table's own "theme" palette, else the app's.
	 */
	public ColorPalette getThemePalette() {
		// Without options, or when they have no "theme" palette, the app's theme palette is used.
		ColorPalette palette = displayOptions != null ? displayOptions.getPalette("theme") : null;
		return palette != null ? palette : ApplicationInstance.getThemePalette();
	}

	/**
	 * Replaces the rows with the feed's; display options the feed leaves out come from the app.
	 */
	@Override
	public boolean parseJson(String json) {
		// Rows are cleared first so a feed without "items" leaves the table empty instead of
		// keeping the previous rows.
		tableRows = null;
		boolean parsed = super.parseJson(json);
		// Kept even when parsing fails, so a parcel or copy parses the same JSON again.
		tableJson = json;

		// Options the feed leaves out are created here, so the palette calls below and later
		// getThemePalette calls never see null.
		if (displayOptions == null) {
			displayOptions = new ListDisplayOptions();
		}
		ApplicationInstance app = ApplicationInstance.getInstanceForTheming();
		if (app != null) {
			displayOptions.inheritPalettes(app.displayOptions);
		}
		// The light theme applies only when neither the feed nor the app supplied a "theme"
		// palette.
		if (displayOptions.getPalette("theme") == null) {
			displayOptions.applyLightTheme();
		}
		displayOptions.validate();
		return parsed;
	}

	/**
	 * A new handler of the same class with the same feed and state, and rows of its own.
	 */
	public NavigationHandler copy() {
		Parcel parcel = Parcel.obtain();
		try {
			// The runtime class needs a public no-argument constructor. Any reflection or parcel
			// failure is caught, and copy returns null.
			TableHandler copy = getClass().getConstructor().newInstance();
			writeToParcel(parcel, 0);
			// Rewinds so the reads start at the first value writeToParcel wrote.
			parcel.setDataPosition(0);
			// ActionHandler writes the name and URL first; readFromParcel reads the rest.
			copy.setHandlerName(parcel.readString());
			String url = parcel.readString();
			copy.setFeedUri(url != null ? Uri.parse(url) : null);
			copy.readFromParcel(parcel);
			return copy;
		} catch (Exception e) {
			return null;
		} finally {
			// Runs on every path, including the null return.
			parcel.recycle();
		}
	}

	/**
	 * Runs the first action of each row: navigation handlers open their screen, other handlers
	 * load.
	 */
	public void dispatchNavigationItems() {
		if (tableRows == null) {
			return;
		}
		// One context is fetched for the whole loop, and each navigation handler opens its screen
		// from it.
		Context context = TheChurchApp.getCurrentContext();
		for (TableRow row : tableRows) {
			ActionHandler handler = row != null ? row.getHandler() : null;
			if (handler instanceof NavigationHandler) {
				((NavigationHandler) handler).navigate(context);
			} else if (handler != null) {
				handler.loadData();
			}
		}
	}

	@Override
	public void readFromParcel(Parcel parcel) {
		super.readFromParcel(parcel);

		// Read in the order writeToParcel writes.
		String json = parcel.readString();
		selectedIndex = parcel.readInt();
		if (json != null) {
			// Parsing the saved JSON rebuilds rows, header and display options. A handler
			// parcelled before any parse keeps no rows.
			safeParseJson(json);
		}
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		super.writeToParcel(parcel, flags);

		// Writes tableJson and then selectedIndex after the parent's fields, the order
		// readFromParcel reads them in.
		parcel.writeString(tableJson);
		parcel.writeInt(selectedIndex);
	}
}
