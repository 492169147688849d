/*
 * Gson adapter for ColorPaletteMap, a map from names to ColorPalette objects in which an entry may
 * instead point to another palette by name. Reading buffers the JSON object and parses each
 * object-valued entry into a palette with a Gson that honours only @Expose fields. A second pass
 * then points each entry that names another palette at that palette. Writing reverses this:
 * entries with a name in the map's template mapping are written as a "{{colors:name}}" string, and
 * the rest as full palette objects. The factory handles every type assignable to ColorPaletteMap.
 */
package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.ColorPaletteMap;
import com.lanmetra.util.StringUtils;

import java.io.IOException;
import java.util.Map;

public class ColorPaletteMapAdapter extends TypeAdapter {
    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @Override
        @SuppressWarnings("all")
        public final TypeAdapter create(Gson gson, final TypeToken type) {
            Class<?> rawType = type.getRawType();

            if (!ColorPaletteMap.class.isAssignableFrom(rawType)) {
                return null;
            }

            @SuppressWarnings("unchecked")
            TypeAdapter<Object> delegateAdapter = gson.getDelegateAdapter(this, type);
            return new ColorPaletteMapAdapter(gson, type, delegateAdapter);
        }
    };

    private final Gson gson;
    private final TypeToken typeToken;
    private final TypeAdapter delegateAdapter;

    public ColorPaletteMapAdapter(Gson gson, TypeToken typeToken, TypeAdapter delegateAdapter) {
        this.gson = gson;
        this.typeToken = typeToken;
        this.delegateAdapter = delegateAdapter;
    }

    @Override
    public ColorPaletteMap read(JsonReader jsonReader) throws IOException {

        if (jsonReader.peek() == JsonToken.NULL) {
            jsonReader.nextNull();
            return null;
        }

        TypeAdapter<JsonObject> elementAdapter = gson.getAdapter(JsonObject.class);

        // first read our JSON element
        JsonElement rootElement = elementAdapter.read(jsonReader);

        // create the palette map
        ColorPaletteMap observableMap = new ColorPaletteMap();

        // if we have an object
        JsonObject rootObject = null;
        if (rootElement.isJsonObject()) {
            rootObject = rootElement.getAsJsonObject();
        }

        // need to add deserialization exclusion
        Gson galaxyGson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

        // Only the exact ColorPaletteMap type is filled; for a subclass the new map is returned
        // empty.
        if (rootObject != null && typeToken.getRawType() == ColorPaletteMap.class) {

            for (Map.Entry<String, JsonElement> entry : rootObject.entrySet()) {
                if (entry.getKey() instanceof String) {
                    // Entries whose value is not a JSON object get no palette in this pass.
                    if (entry.getValue() instanceof JsonObject) {
                        ColorPalette palette = galaxyGson.fromJson(entry.getValue(), ColorPalette.class);
                        observableMap.put(entry.getKey().toString(), palette);
                    }
                }
            }

            // entries that reference another palette by name reuse that palette
            for (Map.Entry<String, JsonElement> entry : rootObject.entrySet()) {
                String key = null;
                if (entry.getKey() instanceof String) {
                    key = entry.getKey().toString();
                }

                // Reads a "colors" string inside the entry's object through the StringUtils
                // helpers. For example, an entry {"colors": "primary"} ends up sharing the palette
                // stored under "primary". Because this pass runs after the first, the reference
                // works even when the named palette appears later in the object.
                String paletteName = StringUtils.getJsonString(StringUtils.getJsonObject(rootObject, key), "colors");
                if (StringUtils.isNotEmpty(paletteName)) {

                    if (observableMap.get(paletteName) != null) {
                        // The same ColorPalette instance is stored under both keys, so a change
                        // made through one name is seen through the other.
                        observableMap.put(key, observableMap.get(paletteName));
                    }
                }
            }

        }

        return observableMap;
    }

    public void writeMap(JsonWriter out, ColorPaletteMap map) throws IOException {
        if (map != null) {

            // Keys with a non-empty name in this mapping are written as references instead of
            // expanded palettes.
            Map<String, String> templateMapping = map.getTemplateMapping();

            out.beginObject();
            Gson galaxyGson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

            for (Map.Entry<String, ColorPalette> entry : map.entrySet()) {
                String key = entry.getKey();
                try {
                    out.name(key);
                    String paletteName = templateMapping.get(key);
                    if (StringUtils.isNotEmpty(paletteName)) {
                        // For a palette name "primary" this writes the string
                        // "{{colors:primary}}".
                        out.value(String.format("{{colors:%s}}", paletteName));
                    } else {
                        // Serializing straight into the writer nests the palette object under the
                        // name just written.
                        galaxyGson.toJson(entry.getValue(), ColorPalette.class, out);
                    }

                } catch (Exception e) {
                }
            }

            out.endObject();

        } else {
            out.nullValue();
        }
    }

    @Override
    public void write(JsonWriter out, Object value) throws IOException {
        writeMap(out, (ColorPaletteMap) value);
    }
}
