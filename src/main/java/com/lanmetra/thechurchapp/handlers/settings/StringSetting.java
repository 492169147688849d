/*
 * Keeps a string setting in the inherited JSON value: reading gives null unless the value is a
 * JSON primitive, and writing null clears it.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

public class StringSetting extends Setting {

    public String getStringValue() {
        JsonElement value = getValue();
        if (value != null && value.isJsonPrimitive()) {
            return value.getAsString();
        }
        return null;
    }

    public void setStringValue(String stringValue) {
        this.value = (stringValue != null) ? new JsonPrimitive(stringValue) : null;
    }
}
