/*
 * Describes a block-based page target and creates a BlockPageFragment to display it. Its title,
 * gradient flag, raw JSON blocks and fallback resource come from JSON. Props hand the handler to
 * the React component as one JSON string, next to two separate values. Parcel writing and reading
 * follow one fixed field order after the base class's data, with the blocks carried as serialized
 * JSON text.
 */
package com.lanmetra.thechurchapp.handlers.blockPage

import android.os.Bundle
import android.os.Parcel
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment
import com.lanmetra.thechurchapp.handlers.common.HandlerType
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandler

class BlockPageHandler : ReactNativeHandler {

    private var fragment: HandlerFragment? = null

    @SerializedName("title")
    @Expose
    var blockPageTitle: String? = null

    @Expose
    var pageGradientEnabled: Boolean = false

    @Expose
    var blocks: JsonElement? = null

    @Expose
    var fallbackResource: String? = null

    constructor()

    init {
        type = HandlerType.BlockPage
        handlerName = JSON_VALUE
    }

    override fun getFragment(): HandlerFragment {

        if (this.fragment == null) {
            this.fragment = BlockPageFragment(this)
        }

        return this.fragment!!
    }

    override fun getProps(): Bundle {
        // Add any BlockPage-specific props here
        val props = super.getProps()

        // The handler's own toJson output goes in as a single string under "data", beside the
        // separate fallbackResource and pageGradientEnabled entries.
        props.putString("data", this.toJson())

        props.putString("fallbackResource", fallbackResource)

        props.putBoolean("pageGradientEnabled", pageGradientEnabled)

        return props
    }

    override fun resetFragment() {

        this.fragment = null
    }

    public override fun readFromParcel(parcel: Parcel) {

        super.readFromParcel(parcel)

        fallbackResource = parcel.readString()

        this.blockPageTitle = parcel.readString()
        // The Boolean travels as an int, 1 for true and 0 for false, matching writeToParcel.
        this.pageGradientEnabled = parcel.readInt() > 0

        // If parsing fails, the exception is swallowed and blocks keeps whatever value it already
        // had.
        try {
            this.blocks = GsonBuilder().create().fromJson(parcel.readString(), JsonElement::class.java)
        } catch (e: Exception) {
            // Exception parsing JSON
        }
    }

    override fun writeToParcel(out: Parcel, flags: Int) {

        super.writeToParcel(out, flags)

        out.writeString(fallbackResource)

        out.writeString(this.blockPageTitle)
        out.writeInt(if (this.pageGradientEnabled) 1 else 0)

        try {
            out.writeString(GsonBuilder().create().toJson(this.blocks))
        } catch (e: Exception) {
            // Exception serializing JSON
        }
    }

    companion object {
        /**
         * The JSON format value for BlockPage content domain
         */
        const val JSON_VALUE = "blockPage"
    }
}
