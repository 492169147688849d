/*
 * Lets Gson read and write Setting objects whose concrete class depends on a "type" field in the
 * JSON. FACTORY hands out a SettingTypeAdapter for Setting and every subclass of it. read buffers
 * the whole object as a JsonObject, picks the subclass from its type, then lets that setting's own
 * base Gson builder fill the fields before applySavedValue runs. write goes through writeSetting,
 * which serializes with the setting's createGsonBuilder under its runtime class, so subclass
 * fields are written too.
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
import com.lanmetra.util.StringUtils;

import java.io.IOException;

public class SettingTypeAdapter extends TypeAdapter<Setting> {

    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            Class<? super T> rawType = type.getRawType();
            // Returning null tells Gson this factory does not handle the type, so other adapters
            // are tried.
            if (!Setting.class.isAssignableFrom(rawType)) return null;
            return (TypeAdapter<T>) new SettingTypeAdapter(gson, type);
        }
    };

    private final TypeToken typeToken;
    private final Gson gson;

    public SettingTypeAdapter(Gson gson, TypeToken typeToken) {
        this.gson = gson;
        this.typeToken = typeToken;
    }

    /**
     * Maps the type tag to a concrete class: null or "bool" gives BooleanSetting, "string" gives
     * StringSetting, and anything else, say "int", falls back to a plain Setting, so the result is
     * never null.
     */
    private Setting createSettingOfType(String type) {
        Setting setting = null;
        // A missing type is treated as a boolean setting
        if (type == null || type.equals("bool")) {
            setting = new BooleanSetting();
        } else if (type.equals("string")) {
            setting = new StringSetting();
        }

        if (setting == null) {
            setting = new Setting();
        }

        return setting;
    }

    @Override
    public Setting read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }

        // Simple trick to convert this object into a JsonObject
        JsonObject object = gson.getAdapter(JsonObject.class).read(in);
        String type = StringUtils.getJsonString(object, "type");
        Setting setting = createSettingOfType(type);

        if (setting != null) {
            // The buffered object is deserialized a second time as the chosen runtime class, so
            // the fields of that subclass are filled.
            setting = setting.createBaseGsonBuilder().create().fromJson(object, setting.getClass());
            setting.applySavedValue();
        }

        return setting;
    }

    public void writeSetting(JsonWriter out, Setting setting) throws IOException {
        if (setting == null) {
            out.nullValue();
            return;
        }

        Class<? extends Setting> settingClass = setting.getClass();
        setting.createGsonBuilder().create().toJson(setting, settingClass, out);
    }

    @Override
    public void write(JsonWriter out, Setting setting) throws IOException {
        writeSetting(out, setting);
    }

}
