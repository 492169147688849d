/*
 * Reads and writes boxed Boolean values for Gson and keeps JSON null as a null Boolean instead of
 * a default. ActionHandler's base builder registers FACTORY, which returns this adapter for
 * Boolean types and null otherwise, so Gson uses its own adapters for all other types.
 */
package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Gson adapter for Boolean values, writing and reading JSON booleans and nulls.
 */
public class BooleanTypeAdapter extends TypeAdapter<Boolean> {

  public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {

      // Only boxed Boolean matches here, because boolean.class is not assignable to Boolean.class;
      // primitive fields keep Gson's default adapter.
      if (!Boolean.class.isAssignableFrom(typeToken.getRawType())) return null;

      return (TypeAdapter<T>) new BooleanTypeAdapter(gson, typeToken);
    }
  };

  private final Gson gson;
  private final TypeToken typeToken;

  public BooleanTypeAdapter(Gson gson, TypeToken typeToken) {
    this.gson = gson;
    this.typeToken = typeToken;
  }

  @Override
  public void write(JsonWriter out, Boolean value) throws IOException {
    if (value != null) {
      out.value(value.booleanValue());
    } else {
      out.nullValue();
    }
  }

  @Override
  public Boolean read(JsonReader in) throws IOException
  {
    Boolean value;
    if (in.peek() == JsonToken.NULL)
    {
      in.nextNull();
      value = null;
    }
    else
    {
      // nextBoolean throws on strings such as "true" and on numbers, so only real JSON booleans
      // are accepted.
      value = in.nextBoolean();
    }

    return value;
  }
}
