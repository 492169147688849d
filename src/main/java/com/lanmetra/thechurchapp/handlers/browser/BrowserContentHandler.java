/*
 * Content handler for browser content read from JSON, whose URL is its own contentUrl field or,
 * when that is null, the feed source parsed as a URL. The sapId value is carried through parceling
 * after the base state.
 */
package com.lanmetra.thechurchapp.handlers.browser;

import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;

import java.net.URL;

public class BrowserContentHandler extends ContentHandler {

	// -----------------------------------------------
	// JSON FIELDS
	// -----------------------------------------------
	@Expose(serialize=false)
    @SerializedName("actionSheet")
	public SharingData sharingData = null;
	@Expose
	public URL contentUrl = null;
	@Expose
	@SerializedName("sapid")
	public String sapId = null;

	public URL getContentUrl() {
		// The fallback is parsed again on every call with the tag "ActionHandler", and the result
		// is never stored back into contentUrl.
		return contentUrl != null ? contentUrl : StringUtils.parseUrl("ActionHandler", this.getFeedSource());
	}
		
	// -----------------------------------------------
	// OVERRIDDEN FROM ACTIONHANDLER
	// -----------------------------------------------
			
	@Override
	public void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		sapId = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// Written after the base fields so that the order matches the read in readFromParcel.
		dest.writeString(sapId);
	}

	public static final Creator<ContentHandler> CREATOR = 
        new ContentHandler.ContentHandlerCreator();
}
