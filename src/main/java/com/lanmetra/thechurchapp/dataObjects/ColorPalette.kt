/*
 * Holds five color values as Gson-exposed strings and turns each into a color int through
 * ColorUtils.parseColor when its getter is called. equals and hashCode both cover all five strings
 * by value, so palettes with matching strings are equal and hash alike.
 */
package com.lanmetra.thechurchapp.dataObjects

import com.google.gson.annotations.Expose
import com.lanmetra.util.ColorUtils
import com.lanmetra.util.StringUtils

class ColorPalette {

    @JvmField
    @Expose
    var primary: String? = null

    @JvmField
    @Expose
    var block: String? = null

    @JvmField
    @Expose
    var blockAccent: String? = null

    @JvmField
    @Expose
    var secondaryAccent: String? = null

    @JvmField
    @Expose
    var primaryAccent: String? = null

    /**
     * Compares all five strings through StringUtils.areEqual and covers the same fields as
     * hashCode.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is ColorPalette) {
            return false
        }
        return (StringUtils.areEqual(primary, other!!.primary) && StringUtils.areEqual(block, other.block)
                && StringUtils.areEqual(blockAccent, other.blockAccent)
                && StringUtils.areEqual(secondaryAccent, other.secondaryAccent)
                && StringUtils.areEqual(primaryAccent, other.primaryAccent))
    }

    /**
     * Each getter parses on every call; nothing is cached.
     */
    fun getBlockAccentColor(): Int {
        return ColorUtils.parseColor(blockAccent)
    }

    fun getBlockColor(): Int {
        return ColorUtils.parseColor(block)
    }

    fun getPrimaryAccentColor(): Int {
        return ColorUtils.parseColor(primaryAccent)
    }

    fun getPrimaryColor(): Int {
        return ColorUtils.parseColor(primary)
    }

    fun getSecondaryAccentColor(): Int {
        return ColorUtils.parseColor(secondaryAccent)
    }

    /**
     * Combines the five strings with multiplier 31, using 0 for null; a palette with all fields
     * null hashes to 31^5 = 28629151.
     */
    override fun hashCode(): Int {
        val prime = 31
        var result = 1
        result = prime * result + if (primary == null) 0 else primary!!.hashCode()
        result = prime * result + if (block == null) 0 else block!!.hashCode()
        result = prime * result + if (blockAccent == null) 0 else blockAccent!!.hashCode()
        result = prime * result + if (secondaryAccent == null) 0 else secondaryAccent!!.hashCode()
        result = prime * result + if (primaryAccent == null) 0 else primaryAccent!!.hashCode()
        return result
    }
}
