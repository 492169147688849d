/*
 * Lists three presentation modes, each mapped by Gson's SerializedName to its JSON string, such as
 * "kitModal" for KITMODAL.
 */
package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.annotations.SerializedName;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum PresentationMode {
    @SerializedName(value = "default") DEFAULT,
    @SerializedName(value = "kitModal") KITMODAL,
    @SerializedName(value = "modal") MODAL;

    public static EnumEntries<PresentationMode> getEntries() {
        return ENTRIES;
    }

    /**
     * Built once from values() and returned by getEntries.
     */
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
}
