/*
 * List-level display settings that own one ItemDisplayOptions. validate runs the parent's and the
 * item's own checks, then rewrites list and item values to suit the list style. equals compares
 * the nested options null-safely along with the width ratio.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ListDisplayOptions extends DisplayOptions {
  @Expose
  @SerializedName("itemDisplayOptions")
  public ItemDisplayOptions itemOptions;

  public boolean isXMLFallbackEnabledForIndicatorAspectRatio = false;

  @Expose
  public float contentWidthRatio;

  public ListDisplayOptions() {
    itemOptions = new ItemDisplayOptions();
  }

  @Override
  public boolean equals(final Object other) {
    if(!super.equals(other)) {
      return false;
    }

    if(!(other instanceof ListDisplayOptions)) {
      return false;
    }

    final ListDisplayOptions otherAsDisplayOptions = (ListDisplayOptions) other;
    final boolean optionsEqual = this.itemOptions == otherAsDisplayOptions.itemOptions
      || (this.itemOptions != null && this.itemOptions.equals(otherAsDisplayOptions.itemOptions));
    return optionsEqual && this.contentWidthRatio == otherAsDisplayOptions.contentWidthRatio;
  }

  @Override
  public void validate() {
    super.validate();
    // Must run before the style rules. The item clamp leaves the ratio between 0.2 and 5, and the
    // Stacked rule below may then raise it to 1.78.
    itemOptions.validate();

    // Validate here so we properly render:
    // 1. If Style == Grid, then textPosition cannot be Overlay.
    // 2. If Style == Stacked, then indicatorAspectRatio cannot be 1:1 or narrower.
    // 3. contentWidthRatio should always be present and <= 1.
    // 4. maxWidth should always be present.
    switch(style) {
      case Grid:
      case Stacked: {
        if(style == Style.Grid) {
          if(itemOptions.textPosition == ItemDisplayOptions.TextPosition.Overlay) {
            itemOptions.textPosition = ItemDisplayOptions.TextPosition.Below;
          }
        }

        if(style == Style.Stacked) {
          if(itemOptions.indicatorAspectRatio <= 1) {
            itemOptions.indicatorAspectRatio = 1.78f;
          }
        }

        // Both values are reset together when either is invalid, so a Grid list with ratio 1.2 and
        // maxWidth 300 ends with 0.8 and 210.
        if(contentWidthRatio <= 0 || contentWidthRatio > 1 || itemOptions.maxWidth <= 0) {
          contentWidthRatio = (style == Style.Grid ? 0.8f : 0.9f);
          itemOptions.maxWidth = (style == Style.Grid ? 210.0f : 450.0f);
        }

        // After the check above the ratio is at most 1, so this fires only for exactly 1, where
        // content spans the full width.
        if(contentWidthRatio >= 1) {
          itemOptions.indicatorShadowEnabled = false;
        }

        break;
      }

      case Rows: {
        contentWidthRatio = 1.0f;

        if(itemOptions.maxWidth <= 0) {
          itemOptions.maxWidth = 640.0f;
        }

        break;
      }
    }
  }
}
