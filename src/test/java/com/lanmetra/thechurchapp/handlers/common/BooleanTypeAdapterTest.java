/*
 * Checks BooleanTypeAdapter.FACTORY on a Gson instance. JSON booleans fill a boxed and a primitive
 * field, and a JSON null stays null in the boxed field. Serializing writes both fields. A quoted
 * "true" is rejected with JsonSyntaxException, not converted.
 */
package com.lanmetra.thechurchapp.handlers.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import org.junit.Test;

public class BooleanTypeAdapterTest {

  static class Flags {
    /**
     * Boxed, so a JSON null can be kept as null.
     */
    Boolean visible;
    boolean plain;
  }

  private final Gson gson = new GsonBuilder().registerTypeAdapterFactory(BooleanTypeAdapter.FACTORY).create();

  @Test
  public void readsJsonBooleansAndKeepsNullAsNull() {
    Flags flags = gson.fromJson("{\"visible\":false,\"plain\":true}", Flags.class);
    assertEquals(Boolean.FALSE, flags.visible);
    assertEquals(true, flags.plain);
    assertNull(gson.fromJson("{\"visible\":null}", Flags.class).visible);
    // The missing primitive field keeps its default false and is still written out.
    assertEquals("{\"visible\":true,\"plain\":false}", gson.toJson(gson.fromJson("{\"visible\":true}", Flags.class)));
  }

  @Test
  public void rejectsStringsForBooleanFields() {
    assertThrows(JsonSyntaxException.class, () -> gson.fromJson("{\"visible\":\"true\"}", Flags.class));
  }
}
