/*
 * Gson adapter for SettingsRow and its subclasses; the factory hands it out for any type
 * assignable to SettingsRow. read buffers each row as a JsonObject tree, hands it to the row's
 * builder and calls commonSetup. write serializes through the row's base builder. A JSON null maps
 * to a null row in both directions.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Reads the rows of a SettingsHandler's "items": each one with the row's own Gson builder (so its
 * settings go through SettingTypeAdapter), then commonSetup.
 */
public class SettingsHandlerTypeAdapter extends TypeAdapter<SettingsRow> {

    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // Returning null tells Gson to ask the next factory, so every other type keeps its
            // usual adapter.
            if (!SettingsRow.class.isAssignableFrom(type.getRawType())) return null;
            return (TypeAdapter<T>) new SettingsHandlerTypeAdapter(gson);
        }
    };

    private final Gson gson;

    public SettingsHandlerTypeAdapter(Gson gson) {
        this.gson = gson;
    }

    @Override
    public SettingsRow read(JsonReader in) throws IOException {
        // The null token must be consumed here, or the reader would stay on it and the next read
        // would fail.
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }

        JsonObject object = gson.getAdapter(JsonObject.class).read(in);
        SettingsRow row = new SettingsRow();
        row.createGsonBuilder().create().fromJson(object, SettingsRow.class);
        row.commonSetup();
        return row;
    }

    @Override
    public void write(JsonWriter out, SettingsRow row) throws IOException {
        if (row == null) {
            out.nullValue();
            return;
        }
        row.createBaseGsonBuilder().create().toJson(row, SettingsRow.class, out);
    }
}
