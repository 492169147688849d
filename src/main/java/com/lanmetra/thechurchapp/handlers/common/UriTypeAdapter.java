/*
 * Gson adapter that converts between Uri values and their string form. The factory registers it
 * for any type assignable to Uri.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.lanmetra.util.StringUtils;

import java.io.IOException;

public final class UriTypeAdapter extends TypeAdapter {
    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @Override
        @SuppressWarnings("all")
        public final TypeAdapter create(Gson gson, final TypeToken type) {
            Class<?> rawType = type.getRawType();

            if (!Uri.class.isAssignableFrom(rawType)) {
                return null;
            }

            return new UriTypeAdapter(gson, type);
        }
    };

    private final Gson gson;
    private final TypeToken typeToken;

    public UriTypeAdapter(Gson gson, TypeToken typeToken) {
        this.gson = gson;
        this.typeToken = typeToken;
    }

    @Override
    public Uri read(final JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }

        // A non-null value must be a JSON string, or a number, which nextString also accepts.
        // Parsing and its failures are left to StringUtils.parseUri.
        return StringUtils.parseUri("UrlTypeAdapter", in.nextString());
    }

    /**
     * Writes the Uri's toString text; a null Uri becomes JSON null, matching the null case that
     * read handles.
     */
    public void writeUri(final JsonWriter out, Uri uri) throws IOException {
        if (uri != null) {
            out.value(uri.toString());
        } else {
            out.nullValue();
        }
    }

    @Override
    public void write(final JsonWriter out, final Object value) throws IOException {
        writeUri(out, (Uri) value);
    }
}
