/*
 * A navigation item that builds its handler lazily from handlerName and uri, then applies the
 * collected params to it as a JSON object. Parcelling writes only the name, the texts, the URI and
 * the params. The handler itself is left out, so the copy builds its own handler the first time it
 * is asked for one.
 */
package com.lanmetra.thechurchapp.dataObjects;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;

import java.util.HashMap;

/**
 * One row of a location's details. With a handler name, a tap opens the handler built from that
 * name, the URI and the params, which fill the handler's JSON fields ("phone" with "param").
 */
public class FieldItem extends NavigationItem implements Parcelable {
    /**
     * Initialised at declaration, so the map already exists when the parcel constructor fills it.
     */
    private HashMap<String, String> params = new HashMap<>();

    public FieldItem() {
    }

    public void putParam(String key, String value) {
        params.put(key, value);
    }

    /**
     * Built on first use; an unknown handler name gives null.
     */
    @Override
    public NavigationHandler getNavigationHandler() {
        // Built once; afterwards the cached handler is returned, and params added later no longer
        // reach it.
        if (defaultHandler == null && handlerName != null) {
            defaultHandler = NavigationHandler.CreateHandler(handlerName, uri);
            if (defaultHandler != null && !params.isEmpty()) {
                // Params become one flat JSON object. For example, putParam("title","Call") gives
                // {"title":"Call"}, which the handler parses into its fields.
                defaultHandler.safeParseJson(new Gson().toJson(params));
            }
        }
        return super.getNavigationHandler();
    }

    //region Parcelable code
    public static final Creator<FieldItem> CREATOR = new Creator<FieldItem>() {
        @Override
        public FieldItem createFromParcel(Parcel source) {
            return new FieldItem(source);
        }

        @Override
        public FieldItem[] newArray(int size) {
            return new FieldItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match FieldItem(Parcel). The handler itself is rebuilt after reading.
        dest.writeString(handlerName);
        dest.writeString(title);
        dest.writeString(subtitle);
        // A null URI is written as a null string and read back as null.
        dest.writeString(uri != null ? uri.toString() : null);
        dest.writeMap(params);
    }

    private FieldItem(Parcel parcel) {
        handlerName = parcel.readString();
        title = parcel.readString();
        subtitle = parcel.readString();
        String uriString = parcel.readString();
        uri = uriString != null ? Uri.parse(uriString) : null;
        // Reads back into the existing map, in the order it was written.
        parcel.readMap(params, String.class.getClassLoader());
    }
    //endregion
}
