/*
 * Converts JSON objects to and from Map<String, String> for Gson. FACTORY gives this adapter only
 * for a declared type that is Map<String, String> and that a HashMap can fill. For any other type
 * it returns null, so Gson tries its other factories. Reading parses the whole value into a
 * JsonElement tree through the same Gson, then flattens the top-level object into a new HashMap.
 * Writing puts every entry out as a string.
 */
package adapters;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads string maps (handler extras, request headers) leniently: a number or boolean value is kept
 * as its text, an object or array as its JSON text, and a null value is dropped.
 */
public final class ExtraTypeAdapter extends TypeAdapter<Map<String, String>> {

    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // Only Map<String, String> fields whose declared class a HashMap can fill.
            if (!type.getRawType().isAssignableFrom(HashMap.class) || !Map.class.isAssignableFrom(type.getRawType())) {
                // Returning null declines the type. A TreeMap field fails the first test, and a
                // List field fails the second.
                return null;
            }
            Type t = type.getType();
            // A raw Map carries no type arguments to check, so it is declined.
            if (!(t instanceof ParameterizedType)) {
                return null;
            }
            Type[] args = ((ParameterizedType) t).getActualTypeArguments();
            // Both arguments must be exactly String.class, so Map<String, Object> or a wildcard
            // such as Map<String, ? extends String> is declined.
            if (args.length != 2 || args[0] != String.class || args[1] != String.class) {
                return null;
            }
            return (TypeAdapter<T>) new ExtraTypeAdapter(gson);
        }
    };

    private final Gson gson;

    public ExtraTypeAdapter(Gson gson) {
        this.gson = gson;
    }

    @Override
    public Map<String, String> read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }

        // Parsing to a tree first lets nested objects and arrays be turned back into their JSON
        // text. A top-level array or string gives an empty map, not null.
        JsonElement root = gson.getAdapter(JsonElement.class).read(in);
        HashMap<String, String> map = new HashMap<>();
        if (root.isJsonObject()) {
            JsonObject object = root.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                JsonElement value = entry.getValue();
                if (value == null || value.isJsonNull()) {
                    continue;
                }
                // For example, {"a":1,"b":true,"c":[2,3],"d":null} gives a to "1", b to "true" and
                // c to "[2,3]", and d is left out.
                map.put(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
            }
        }
        return map;
    }

    @Override
    public void write(JsonWriter out, Map<String, String> value) throws IOException {
        if (value == null) {
            out.nullValue();
            return;
        }
        out.beginObject();
        for (Map.Entry<String, String> entry : value.entrySet()) {
            // Each value is written as a JSON string, so an object read in as text goes back out
            // as quoted text, not as an object.
            out.name(entry.getKey()).value(entry.getValue());
        }
        out.endObject();
    }
}
