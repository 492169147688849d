/*
 * Gson adapter that converts between java.net.URL values and their string form. The factory
 * registers it for any type assignable to URL.
 */
package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.lanmetra.util.StringUtils;

import java.io.IOException;
import java.net.URL;

public final class UrlTypeAdapter extends TypeAdapter {
    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @Override
        @SuppressWarnings("all")
        public final TypeAdapter create(Gson gson, final TypeToken type) {
            Class<?> rawType = type.getRawType();

            if (!URL.class.isAssignableFrom(rawType)) {
                return null;
            }

            return new UrlTypeAdapter(gson, type);
        }
    };

    private final Gson gson;
    private final TypeToken typeToken;

    public UrlTypeAdapter(Gson gson, TypeToken typeToken) {
        this.gson = gson;
        this.typeToken = typeToken;
    }

    @Override
    public void write(final JsonWriter out, final Object value) throws IOException {
        // The cast selects the URL overload below at compile time, so this is not a recursive
        // call.
        write(out, (URL) value);
    }

    @Override
    public URL read(final JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }

        // A non-null value must be a JSON string, or a number, which nextString also accepts.
        // Parsing and its failures are left to StringUtils.parseUrl.
        return StringUtils.parseUrl("UrlTypeAdapter", in.nextString());
    }

    /**
     * Writes the URL's toString text; a null URL becomes JSON null, matching the null case that
     * read handles.
     */
    public void write(final JsonWriter out, URL url) throws IOException {
        if (url != null) {
            out.value(url.toString());
        } else {
            out.nullValue();
        }
    }
}
