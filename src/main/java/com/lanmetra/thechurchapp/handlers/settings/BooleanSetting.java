/*
 * Typed view of a setting whose value is a JSON primitive. Reads go through getValue and give
 * false unless the element is a primitive. Writes replace value with a new boolean primitive.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

/**
 * On/off setting: the master notifications switch and the notification channels.
 */
public class BooleanSetting extends Setting {

    public BooleanSetting() {
    }

    /**
     * The default only fills in while no value is set, so value != null still means "explicitly set".
     */
    public BooleanSetting(boolean defaultValue) {
        this.defaultValue = new JsonPrimitive(defaultValue);
    }

    public boolean getBooleanValue() {
        JsonElement value = getValue();
        if (value != null && value.isJsonPrimitive()) {
            // Gson reads a string primitive as true only when it says "true" in any letter case,
            // and a number such as 1 reads as false.
            return value.getAsBoolean();
        }
        return false;
    }

    public void setBooleanValue(boolean booleanValue) {
        this.value = new JsonPrimitive(booleanValue);
    }

    /**
     * A setting of the same feature, keys and values, so changing the copy leaves this one as it is.
     */
    public BooleanSetting copy() {
        BooleanSetting copy = new BooleanSetting();
        copy.featureType = this.featureType;
        // Sharing the element is enough, because setBooleanValue installs a new primitive rather
        // than changing the shared one.
        copy.value = this.value;
        copy.defaultValue = this.defaultValue;
        copy.sapId = this.sapId;
        copy.appKey = this.appKey;
        return copy;
    }
}
