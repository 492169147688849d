/*
 * Holds the options Gson reads from the exposed fields: the list style, whether the top bar shows,
 * and a map of named palettes. Callers read palettes by name, test them against "brand", replace
 * the theme colours with fresh light palettes, or fill missing palettes from parent options.
 * validate restores the Grid default when the style was read as null. equals compares all three
 * fields, while hashCode uses only style and showTopBar.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * Display options of an app or a list: its named colour palettes, whether the top bar shows, and
 * the list style. Base of ListDisplayOptions and ItemDisplayOptions.
 */
public class DisplayOptions {
  public static enum Style {
    @SerializedName(value = "rows", alternate = {"Rows"})
    Rows,
    @SerializedName(value = "grid", alternate = {"Grid"})
    Grid,
    @SerializedName(value = "stacked", alternate = {"Stacked"})
    Stacked
  }

  @Expose
  public Style style = Style.Grid;

  @Expose
  public boolean showTopBar = true;

  /**
   * Named palettes ("theme", "topBar", "bottomBar", "brand", "brandableElements" ...). Null when
   * the options name none.
   */
  @Expose
  @SerializedName("palettes")
  public ColorPaletteMap palettes;

  public DisplayOptions() {
  }

  /**
   * Returns the named palette, or null when there is none.
   */
  public ColorPalette getPalette(String name) {
    return (palettes != null && name != null) ? palettes.get(name) : null;
  }

  /**
   * True when the palette is the brand palette, either the same instance (shared through
   * {"colors":"brand"}) or equal colours.
   */
  public boolean isBrandPalette(ColorPalette palette) {
    ColorPalette brand = getPalette("brand");
    // Two palettes with equal colours count as brand even when they are separate objects.
    return palette != null && brand != null && (palette == brand || palette.equals(brand));
  }

  /**
   * Replaces the list colours with the light theme palette.
   */
  public void applyLightTheme() {
    if (palettes == null) {
      palettes = new ColorPaletteMap();
    }
    ColorPalette light = getLightThemePalette();
    // Both keys receive the same instance, so a later change through one key shows through the
    // other.
    palettes.put("theme", light);
    palettes.put("brandableElements", light);
  }

  /**
   * Fills values the JSON left out: a missing style reads as Grid.
   */
  public void validate() {
    // Call after parsing, so code that switches on style never sees null.
    if (style == null) {
      style = Style.Grid;
    }
  }

  @Override
  public boolean equals(final Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof DisplayOptions)) {
      return false;
    }
    final DisplayOptions o = (DisplayOptions) other;
    // Two null maps are equal, but a null map and an empty map are not.
    final boolean palettesEqual = palettes == o.palettes || (palettes != null && palettes.equals(o.palettes));
    return style == o.style && showTopBar == o.showTopBar && palettesEqual;
  }

  @Override
  public int hashCode() {
    // Palettes are left out, which keeps equals and hashCode consistent: options with equal style
    // and showTopBar always hash alike.
    return (style != null ? style.hashCode() : 0) * 31 + (showTopBar ? 1 : 0);
  }

  /**
   * A new palette on each call, so callers may change it.
   */
  public static ColorPalette getDarkThemePalette() {
    ColorPalette palette = new ColorPalette();
    palette.primary = "#FF000000";
    palette.primaryAccent = "#FFFFFFFF";
    palette.secondaryAccent = "#B3FFFFFF";
    palette.block = "#FF1C1C1E";
    palette.blockAccent = "#FF8E8E93";
    return palette;
  }

  /**
   * Like the dark palette, returns a new object each time, so applyLightTheme never shares one
   * instance across options.
   */
  public static ColorPalette getLightThemePalette() {
    ColorPalette palette = new ColorPalette();
    palette.primary = "#FFFFFFFF";
    palette.primaryAccent = "#FF000000";
    palette.secondaryAccent = "#8A000000";
    palette.block = "#FFF2F2F7";
    palette.blockAccent = "#FF8E8E93";
    return palette;
  }

  /**
   * Adds every palette of the other options that these options do not name themselves.
   */
  public void inheritPalettes(DisplayOptions other) {
    if (other == null || other.palettes == null) {
      return;
    }
    if (palettes == null) {
      palettes = new ColorPaletteMap();
    }
    for (Map.Entry<String, ColorPalette> entry : other.palettes.entrySet()) {
      // A key that is missing, or that maps to null, takes the other options' palette instance
      // as-is. For example, own {theme} plus other {theme, brand} adds only brand.
      if (palettes.get(entry.getKey()) == null) {
        palettes.put(entry.getKey(), entry.getValue());
      }
    }
  }
}
