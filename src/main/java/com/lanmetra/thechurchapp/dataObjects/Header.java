/*
 * Gson model of a list or table header. The enum's serialized names accept both lower-case and
 * upper-case style strings, and the two getters give defaults for missing data.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;

import java.util.List;

/**
 * Header of a list or table: a title, an optional image, and items (the ICON style shows the
 * first item with its icon).
 */
public class Header {
  public static enum HeaderStyle {
    /**
     * The value is used when writing; the alternate is also accepted when reading.
     */
    @SerializedName(value = "none", alternate = {"NONE"})
    NONE,
    @SerializedName(value = "title", alternate = {"TITLE"})
    TITLE,
    @SerializedName(value = "image", alternate = {"IMAGE"})
    IMAGE,
    @SerializedName(value = "icon", alternate = {"ICON"})
    ICON
  }

  @Expose
  public String title;

  @Expose
  public HeaderStyle style = HeaderStyle.NONE;

  @Expose
  public ImageSet images;

  @Expose
  public List<NavigationItem> items;

  /**
   * A style missing from the JSON reads as NONE.
   */
  public HeaderStyle getStyle() {
    return style != null ? style : HeaderStyle.NONE;
  }

  /**
   * Returns the item at the index, or null when there is none.
   */
  public NavigationItem getItem(int index) {
    // For example, with two items, index 1 gives the second item and index 2 or -1 gives null; a
    // null list always gives null.
    return (items != null && index >= 0 && index < items.size()) ? items.get(index) : null;
  }
}
