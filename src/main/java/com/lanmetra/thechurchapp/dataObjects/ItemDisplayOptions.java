/*
 * Per-item display settings built on DisplayOptions. equals adds the four item fields to the
 * parent's comparison, and validate runs the parent's checks before clamping the indicator aspect
 * ratio.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ItemDisplayOptions extends DisplayOptions {
  private static final float CLAMP_RATIO = 5.0f;

  /**
   * The SerializedName values are the lowercase strings that Gson reads and writes for each
   * constant.
   */
  public static enum TextPosition {
    @SerializedName("below")
    Below,
    @SerializedName("overlay")
    Overlay,
    @SerializedName("none")
    None
  }

  @Expose
  public float indicatorAspectRatio = 1;

  @Expose
  public boolean indicatorShadowEnabled = true;

  @Expose
  public float maxWidth;

  @Expose
  public TextPosition textPosition = TextPosition.Below;

  @Override
  public boolean equals(final Object other) {
    if (!super.equals(other)) {
      return false;
    }

    if (!(other instanceof ItemDisplayOptions)) {
      return false;
    }

    final ItemDisplayOptions otherAsDisplayOptions = (ItemDisplayOptions) other;
    return this.indicatorAspectRatio == otherAsDisplayOptions.indicatorAspectRatio
      && this.indicatorShadowEnabled == otherAsDisplayOptions.indicatorShadowEnabled
      && this.maxWidth == otherAsDisplayOptions.maxWidth
      && this.textPosition == otherAsDisplayOptions.textPosition;
  }

  @Override
  public void validate() {
    super.validate();
    // Keeps the ratio between 0.2 and 5. For example, 7 becomes 5 and 0.1 becomes 0.2, while 1 is
    // left alone.
    if(indicatorAspectRatio > CLAMP_RATIO) {
      indicatorAspectRatio = CLAMP_RATIO;
    } else if(indicatorAspectRatio <= (1f/CLAMP_RATIO)) {
      indicatorAspectRatio = 1f / CLAMP_RATIO;
    }
  }
}
