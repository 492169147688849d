/*
 * Describes one cached resource, either a colour value or a stored image or file, and checks that
 * the stored copy is usable. The file path comes from LocalCache.getFilePathForCacheItem, so
 * validate depends on how that method maps the item's fields to a file. Equality uses type, key,
 * hash and url only, so color, imageSet and isGlobal do not affect set or map lookups.
 */
package com.lanmetra.util.cache;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;

import java.io.File;

/**
 * One entry of the cache manifest: an image, a colour or a file that the app keeps on the device.
 * Every field is exposed, since the manifest is read with an expose-only Gson.
 */
public class CacheItem {

    public enum CacheItemType { Image, Color, File }

    public interface ValidateDelegate {
        void onValidateComplete(boolean success, String message);
    }

    @Expose public String url;
    @Expose public String hash;
    @Expose public String key;
    @Expose public String color;
    @Expose public ImageSet imageSet;
    @Expose public boolean isGlobal;
    @Expose public CacheItemType itemType;

    /**
     * A colour needs no file; an image or a file is valid when its stored copy is present.
     */
    public boolean validate() {
        // A Color item is valid with any non-null colour text; its format is not checked.
        if (itemType == CacheItemType.Color) return color != null;
        String path = LocalCache.getFilePathForCacheItem(this);
        if (path == null) return false;
        File file = new File(path);
        // A zero-length file fails, just as a missing path or a directory does.
        return file.isFile() && file.length() > 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CacheItem)) return false;
        CacheItem other = (CacheItem) o;
        return itemType == other.itemType && java.util.Objects.equals(key, other.key)
                && java.util.Objects.equals(hash, other.hash) && java.util.Objects.equals(url, other.url);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(itemType, key, hash, url);
    }
}
