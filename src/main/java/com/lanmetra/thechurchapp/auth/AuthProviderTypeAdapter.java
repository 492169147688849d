/*
 * Lets Gson read AuthProvider JSON into the subclass named by its auth_handler field. FACTORY
 * hands this adapter out for AuthProvider and any subclass. read first parses the whole object
 * into a JsonObject and picks a class through createProvider. It then deserializes the same object
 * with that class's own Gson, which does not register FACTORY and so never comes back here.
 */
package com.lanmetra.thechurchapp.auth;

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

public final class AuthProviderTypeAdapter extends TypeAdapter
{
    private final Gson gson;
    private final TypeToken typeToken;

    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory()
    {
        @Override
        public TypeAdapter create(Gson gson, TypeToken typeToken)
        {
            if (!AuthProvider.class.isAssignableFrom(typeToken.getRawType()))
                return null;
            return new AuthProviderTypeAdapter(gson, typeToken);
        }
    };

    public AuthProviderTypeAdapter(Gson gson, TypeToken typeToken)
    {
        this.gson = gson;
        this.typeToken = typeToken;
    }

    /**
     * A null auth_handler gives null, so read returns null for that entry; google_sdk gives
     * GoogleAuthProvider and any other value gives the base class.
     */
    private AuthProvider createProvider(String authHandlerClass)
    {
        AuthProvider authProvider = null;
        if (authHandlerClass == null)
            return null;
        else if (authHandlerClass.equals("google_sdk"))
            authProvider = new GoogleAuthProvider();
        else
            authProvider = new AuthProvider();
        return authProvider;
    }

    @Override
    public void write(JsonWriter out, Object value)
    {
        this.writeProvider(out, (AuthProvider) value);
    }

    public void writeProvider(JsonWriter out, AuthProvider value)
    {
    }

    @Override
    public AuthProvider read(JsonReader in) throws IOException
    {
        if (in.peek() == JsonToken.NULL)
        {
            in.nextNull();
            return null;
        }

        // we have to create the final class then turn it into the provider
        JsonObject obj = this.gson.getAdapter(JsonObject.class).read(in);
        String className = StringUtils.getJsonString(obj, "auth_handler");
        AuthProvider authProvider = this.createProvider(className);
        // The instance from createProvider is used only for its class and its Gson builder;
        // fromJson builds the object that is returned.
        return (authProvider != null) ? authProvider.getGsonBuilder().create().fromJson(obj, authProvider.getClass()) : authProvider;
    }
}
