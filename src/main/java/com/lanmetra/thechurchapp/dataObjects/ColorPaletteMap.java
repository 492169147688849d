/*
 * An observable map of palettes, so data-bound views can follow changes to it. Next to it sits a
 * plain side map that records, for shared entries, which other key's palette they reuse.
 */
package com.lanmetra.thechurchapp.dataObjects;

import androidx.databinding.ObservableArrayMap;

import java.util.HashMap;
import java.util.Map;

/**
 * Named colour palettes. An entry may share another entry's palette; getTemplateMapping names the
 * palette each such entry shares (key to shared name).
 */
public class ColorPaletteMap extends ObservableArrayMap<String, ColorPalette> {
    /**
     * Only stored here; it is not observable, and putting entries into the palette map does not
     * update it.
     */
    private final HashMap<String, String> templateMapping = new HashMap<>();

    public ColorPaletteMap() {
        super();
    }

    public Map<String, String> getTemplateMapping() {
        return templateMapping;
    }
}
