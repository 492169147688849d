/*
 * Gson adapter that turns JSON objects into ActionHandler instances, including when only the base
 * ActionHandler type is requested. The factory handles every type assignable to ActionHandler and
 * pairs the adapter with the adapter Gson would otherwise use for that type. Reading first buffers
 * the whole value as a tree, then builds a handler either through that delegate or through
 * ActionHandler.CreateHandler. In the second case it re-reads the tree with a Gson built by the
 * chosen handler, cached per class in a shared map. Writing emits each handler's own toJson text
 * as it is.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.lanmetra.util.StringUtils;

import java.io.IOException;
import java.util.HashMap;

public final class ActionHandlerTypeAdapter extends TypeAdapter {

    /**
     * Maps a concrete handler class to the adapter built for it in read; it is shared by every
     * instance and filled on the first use of each class.
     */
    public static HashMap adapterCache = new HashMap();

    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @Override
        @SuppressWarnings("all")
        public final TypeAdapter create(Gson gson, final TypeToken type) {
            Class<?> rawType = type.getRawType();

            if (!ActionHandler.class.isAssignableFrom(rawType)) {
                return null;
            }

            // The delegate is the adapter Gson would pick if this factory were absent; read uses
            // it when a concrete subclass is requested.
            @SuppressWarnings("unchecked")
            TypeAdapter<Object> delegateAdapter = gson.getDelegateAdapter(this, type);
            return new ActionHandlerTypeAdapter(gson, type, delegateAdapter);
        }
    };

    private final Gson gson;
    private final TypeToken typeToken;
    private final TypeAdapter delegateAdapter;

    public ActionHandlerTypeAdapter(Gson gson, TypeToken typeToken, TypeAdapter delegateAdapter) {
        this.gson = gson;
        this.typeToken = typeToken;
        this.delegateAdapter = delegateAdapter;
    }

    @Override
    public ActionHandler read(final JsonReader in) throws IOException {

        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }

        TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);

        // first read our JSON element
        JsonElement rootElement = elementAdapter.read(in);

        ActionHandler actionHandler = null;
        JsonObject rootObject = null;
        // A non-object value, such as an array or a string, leaves both variables null, so read
        // returns null for it.
        if (rootElement.isJsonObject()) {
            rootObject = rootElement.getAsJsonObject();

            // let regular gson flush things out now
            if (typeToken.getRawType() != ActionHandler.class) {
                // A concrete subclass was requested, so the delegate can fill it field by field.
                // The base type is not built that way and falls through to CreateHandler below.
                actionHandler = (ActionHandler) delegateAdapter.fromJsonTree(rootObject);
            } else {
                actionHandler = null;
            }
        }
        // Reached for the base type, or when the delegate produced null.
        if (actionHandler == null) {
            if (rootObject != null) {
                actionHandler = ActionHandler.CreateHandler(rootObject);
            }
            if (actionHandler != null) {
                String sourceHandlerName = actionHandler.getHandlerName();

                Uri sourceUri = actionHandler.getFeedUri();

                // get a regular gson parser for it
                TypeAdapter handlerAdapter = (TypeAdapter) adapterCache.get(actionHandler.getClass());
                if (handlerAdapter == null) {
                    // The handler's own GsonBuilder is reused with FACTORY registered, so handlers
                    // nested inside this one also pass through this adapter.
                    Gson galaxyGson = actionHandler.createBaseGsonBuilder().registerTypeAdapterFactory(FACTORY).create();
                    TypeToken parameterizedToken = TypeToken.getParameterized(actionHandler.getClass(), actionHandler.getClass());
                    handlerAdapter = galaxyGson.getDelegateAdapter(null, parameterizedToken);
                    adapterCache.put(actionHandler.getClass(), handlerAdapter);
                }

                // Parses the buffered tree a second time, now into the concrete class. The
                // instance from CreateHandler only supplies its class, name and feed URI.
                ActionHandler newHandler = (ActionHandler) handlerAdapter.fromJsonTree(rootElement);

                // keep the source handler name if the new one differs
                if (!StringUtils.areEqual(sourceHandlerName, newHandler.getHandlerName())) {
                    newHandler.setHandlerName(sourceHandlerName);
                }

                // keep the source feed URI if the new one has none
                if (!StringUtils.isUriNotEmpty(newHandler.feedUri) && StringUtils.isUriNotEmpty(sourceUri)) {
                    newHandler.setFeedUri(sourceUri);
                }

                actionHandler = newHandler;
            }
        }
        return actionHandler;
    }

    public void writeAction(JsonWriter writer, ActionHandler value) {
        try {
            // jsonValue writes the toJson string as raw JSON without escaping it again.
            // IOException is rethrown as Gson's unchecked JsonIOException because this method
            // declares no checked exception.
            if (value == null) writer.nullValue(); else writer.jsonValue(value.toJson());
        } catch (java.io.IOException e) {
            throw new com.google.gson.JsonIOException(e);
        }
    }

    @Override
    public void write(JsonWriter out, Object value) {
        writeAction(out, (ActionHandler) value);
    }
}
