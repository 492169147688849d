/*
 * Holds the item list read from the cache manifest JSON and derives lookups from it: index builds
 * a map by key, createFileList lists the stored file paths, and validate checks each item.
 * indexedItems is filled only by index, so index must run after loading, or after any change to
 * cacheItems, before items are looked up by key.
 */
package com.lanmetra.util.cache;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The cache manifest (cache.json): the items the app keeps, indexed by key once loaded.
 */
public class CacheManifest {

    @Expose public List<CacheItem> cacheItems;

    public HashMap<String, CacheItem> indexedItems = new HashMap<>();

    public void index() {
        // A new map on each call drops entries for items that have left the list; items with a
        // null key are skipped, and a repeated key keeps the later item.
        indexedItems = new HashMap<>();
        if (cacheItems == null) return;
        for (CacheItem item : cacheItems) {
            if (item != null && item.key != null) indexedItems.put(item.key, item);
        }
    }

    /**
     * The stored paths of the manifest's items, the files to keep when the cache is cleaned.
     */
    public List<String> createFileList() {
        List<String> files = new ArrayList<>();
        if (cacheItems == null) return files;
        for (CacheItem item : cacheItems) {
            // Colour items never add a path; for the other items, a null path adds nothing.
            if (item.itemType == CacheItem.CacheItemType.Color) continue;
            String path = LocalCache.getFilePathForCacheItem(item);
            if (path != null) files.add(path);
        }
        return files;
    }

    /**
     * Validates every item, telling the delegate of each result; true when all are valid.
     */
    public boolean validate(CacheItem.ValidateDelegate delegate) {
        // A manifest with no item list is invalid, but an empty list is valid. Using &= keeps the
        // loop going, so every item is checked and reported even after one fails.
        boolean valid = cacheItems != null;
        if (cacheItems != null) {
            for (CacheItem item : cacheItems) {
                boolean ok = item.validate();
                valid &= ok;
                if (delegate != null) delegate.onValidateComplete(ok, ok ? item.key : "Invalid cache item: " + item.key);
            }
        }
        return valid;
    }
}
