/*
 * Base type for content handlers, with a factory that maps a handler name and a source URI onto
 * one of five subclasses by substring match. Handlers are built from a JSON object with "handler"
 * and "url" keys, or from a parcel that starts with the same two values, after which the subclass
 * restores its own state in readFromParcel. A single listener, if set, is told when parsing
 * completes.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.browser.BrowserContentHandler;
import com.lanmetra.thechurchapp.handlers.notes.NoteContentHandler;
import com.lanmetra.thechurchapp.handlers.table.CarouselContentHandler;
import com.lanmetra.util.NetworkUtils;
import com.lanmetra.util.StringUtils;
import com.lanmetra.widgets.showcase.ShowcaseContentHandler;

/**
 * Base class that should be extended to add new content types.
 */
public class ContentHandler extends ActionHandler implements Parcelable {
    // -----------------------------------------------
    // HANDLER CONSTANTS
    // -----------------------------------------------
    public static final String BROWSER = "browser";
    public static final String CAROUSEL = "carousel";
    public static final String NOTE = "note";
    public static final String ITEM = "item";
    public static final String SHOWCASE = "showcase";

    // -----------------------------------------------
    // LISTENER INTERFACE
    // -----------------------------------------------
    public interface OnContentLoadedListener {
        public void onContentLoaded(ContentHandler contentHandler);
    }

    /**
     * Holds at most one listener: setting another replaces it, and setting null removes it.
     */
    private OnContentLoadedListener contentListener = null;

    // -----------------------------------------------
    // JSON FIELDS
    // -----------------------------------------------
    @Expose
    public String title;

    @Override
    protected void onParseCompleted() {
        // The base parse handling runs before the listener is notified.
        super.onParseCompleted();

        if (this.contentListener != null)
            this.contentListener.onContentLoaded(this);
    }

    // -----------------------------------------------
    // PUBLIC METHODS
    // -----------------------------------------------

    public void setOnContentLoadedListener(OnContentLoadedListener contentListener) {
        this.contentListener = contentListener;
    }

    public static ContentHandler CreateHandler(JsonObject jsonObject) {
        String handlerName = StringUtils.getJsonString(jsonObject, "handler");
        String sourceString = StringUtils.getJsonString(jsonObject, "url");
        // A missing url key gives a null URI, and CreateHandler then returns null.
        final Uri feedUri = sourceString != null ? NetworkUtils.normalizeUri(Uri.parse(sourceString)) : null;
        return CreateHandler(handlerName, feedUri);
    }

    public static ContentHandler CreateHandler(String handlerName, Uri source) {
        if (handlerName == null) return null;
        if (source == null) return null;

        ContentHandler retVal = null;
        // Checks run in a fixed order and the first substring match wins. For example,
        // "browser_item" gives BrowserContentHandler, and because item is tested before note, a
        // name containing both becomes ItemContentHandler. A name matching none of the five
        // returns null.
        if (handlerName.contains(BROWSER)) retVal = new BrowserContentHandler();
        else if (handlerName.contains(CAROUSEL)) retVal = new CarouselContentHandler();
        else if (handlerName.contains(ITEM)) retVal = new ItemContentHandler();
        else if (handlerName.contains(NOTE)) retVal = new NoteContentHandler();
        else if (handlerName.contains(SHOWCASE)) retVal = new ShowcaseContentHandler();

        if (retVal == null) return null;

        // Only the stored name is trimmed, since the matching above used the untrimmed string.
        retVal.handlerName = handlerName.trim();
        retVal.feedUri = source;

        return retVal;
    }

    public static class ContentHandlerCreator implements Parcelable.Creator {
        public ContentHandler createFromParcel(Parcel in) {
            return createParceledHandler(in);
        }

        public ContentHandler[] newArray(int size) {
            return new ContentHandler[size];
        }
    }

    public static final Creator<ContentHandler> CREATOR =
            new ContentHandlerCreator();


    public static ContentHandler createParceledHandler(Parcel in) {
        // The handler name and the source string must be the first two values in the parcel, in
        // this order, ahead of the state that readFromParcel reads.
        final String handlerName = in.readString();
        String sourceString = in.readString();
        // The source goes through the same normalizeUri step as handlers created from JSON.
        final Uri source = (sourceString != null) ? NetworkUtils.normalizeUri(Uri.parse(sourceString)) : null;
        final ContentHandler retVal = CreateHandler(handlerName, source);
        retVal.readFromParcel(in);
        return retVal;
    }
}
