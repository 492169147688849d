/*
 * Lists bar color-scheme choices, and Gson maps each JSON name in @SerializedName to its constant,
 * so "transparentOnDark" becomes TRANSPARENT_ON_DARK. getEntries returns a Kotlin EnumEntries
 * built once from values().
 */
package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.annotations.SerializedName;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * This enum determines the style (color scheme) of a bar in the UI.
 */
public enum BarStyle
{
	@SerializedName("default")
	DEFAULT,
	@SerializedName("hidden")
	HIDDEN,
	@SerializedName("light")
	LIGHT,
	@SerializedName("dark")
	DARK,
	@SerializedName("transparent")
	TRANSPARENT,
	@SerializedName("transparentOnDark")
	TRANSPARENT_ON_DARK,
	@SerializedName("transparentOnLight")
	TRANSPARENT_ON_LIGHT,
	@SerializedName("none")
	NONE;

	private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());


	public static EnumEntries<BarStyle> getEntries()
	{
		return ENTRIES;
	}
}
