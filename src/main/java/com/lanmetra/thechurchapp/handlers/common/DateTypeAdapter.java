/*
 * Gson adapter that reads dates from JSON strings through StringUtils.parseDate and writes them as
 * UTC timestamps with millisecond precision. The factory registers it for any type assignable to
 * Date.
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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public final class DateTypeAdapter extends TypeAdapter {
    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @Override
        @SuppressWarnings("all")
        public final TypeAdapter create(Gson gson, final TypeToken type) {
            Class<?> rawType = type.getRawType();

            if (!Date.class.isAssignableFrom(rawType)) {
                return null;
            }

            return new DateTypeAdapter(gson, type);
        }
    };

    private final Gson gson;
    private final TypeToken typeToken;

    public DateTypeAdapter(Gson gson, TypeToken typeToken) {
        this.gson = gson;
        this.typeToken = typeToken;
    }

    @Override
    public void write(final JsonWriter out, final Object value) throws IOException {
        // The cast selects the Date overload below at compile time, so this is not a recursive
        // call.
        write(out, (Date) value);
    }

    @Override
    public Date read(final JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }

        // The raw text goes to parseDate along with the tag string; how unparseable text is
        // handled is left to that helper.
        return StringUtils.parseDate("DateTypeAdapter", in.nextString());
    }

    public void write(final JsonWriter out, Date date) throws IOException {
        if (date != null) {
            // A new formatter per call keeps SimpleDateFormat, which holds mutable state, unshared
            // between threads. The quoted Z is a literal, and the UTC zone set next makes it
            // correct.
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            out.value(formatter.format(date));
        } else {
            out.nullValue();
        }
    }
}
