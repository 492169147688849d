/*
 * Keeps an image's renditions as a plain list and picks one for a requested size and name. Every
 * lookup goes through getOptimalImageSpec; the url, url-string and cache-key getters only unwrap
 * its result. CreateFromLegacyResourceSet fills a set from the per-device resource set.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.util.ImageResourceSet;

import java.net.URL;
import java.util.ArrayList;

/**
 * One image in several renditions. The optimal rendition for a size is the narrowest one at least
 * as wide (and as high, when a height is asked for) as requested; a width of -1 asks for the
 * largest.
 */
public class ImageSet extends ArrayList<ImageSet.ImageSpec> {

  public static class ImageSpec {
    @Expose
    public URL url;

    @Expose
    public int width;

    @Expose
    public int height;

    /**
     * Null for the main image; "title" for the title icon.
     */
    @Expose
    public String name;

    /**
     * Hex colour shown until the image loads.
     */
    @Expose
    public String color;

    @Expose
    @SerializedName("assetKey")
    public String imageCacheKey;

    public ImageSpec() {
    }
  }

  public ImageSet() {
    super();
  }

  /**
   * Height stays 0, which the size check treats as unknown, so such renditions are picked on width
   * alone.
   */
  public void addItem(URL url, int width, String name) {
    ImageSpec spec = new ImageSpec();
    spec.url = url;
    spec.width = width;
    spec.name = name;
    add(spec);
  }

  /**
   * Null and the empty string count as the same missing name, so a null request also matches specs
   * named "".
   */
  private static boolean sameName(String a, String b) {
    boolean aEmpty = a == null || a.length() == 0;
    boolean bEmpty = b == null || b.length() == 0;
    return (aEmpty && bEmpty) || (a != null && a.equals(b));
  }

  public ImageSpec getOptimalImageSpec(int width, int height, String name) {
    ImageSpec best = null;
    ImageSpec largest = null;
    for (ImageSpec spec : this) {
      if (spec == null || !sameName(spec.name, name)) {
        continue;
      }
      // The widest matching spec is kept as the fallback; among equal widths, the first one in the
      // list stays.
      if (largest == null || spec.width > largest.width) {
        largest = spec;
      }
      // A height of 0 or less, whether requested or stored, skips the height test.
      boolean fits = spec.width >= width && (height <= 0 || spec.height <= 0 || spec.height >= height);
      // For example, with main-image widths 320, 640 and 1280, a request for 500 gives 640. A
      // request for 2000 gives 1280 through the fallback. A request for -1 never sets best, so it
      // also gives 1280.
      if (width >= 0 && fits && (best == null || spec.width < best.width)) {
        best = spec;
      }
    }
    // Nothing wide enough, or -1 asked: the largest. A name no spec carries gives null.
    return best != null ? best : largest;
  }

  public URL getOptimalUrl(int width, int height, String name) {
    ImageSpec spec = getOptimalImageSpec(width, height, name);
    return spec != null ? spec.url : null;
  }

  public String getOptimalUrlString(int width, int height, String name) {
    URL url = getOptimalUrl(width, height, name);
    return url != null ? url.toString() : null;
  }

  public String getOptimalKey(int width, int height, String name) {
    ImageSpec spec = getOptimalImageSpec(width, height, name);
    return spec != null ? spec.imageCacheKey : null;
  }

  /**
   * The legacy set's images of one kind, one rendition per device variant at its nominal width.
   */
  public static ImageSet CreateFromLegacyResourceSet(ImageResourceSet resourceSet, ImageResourceSet.ImageType type) {
    ImageSet imageSet = new ImageSet();
    if (resourceSet != null) {
      // Variants without a url for this type are skipped, so the set may be empty, and then every
      // lookup on it gives null.
      for (ImageResourceSet.ImageDevice device : ImageResourceSet.ImageDevice.values()) {
        URL url = resourceSet.getUrl(type, device);
        if (url != null) {
          imageSet.addItem(url, device.width, null);
        }
      }
    }
    return imageSet;
  }
}
