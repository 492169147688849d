/*
 * Describes a dynamic media screen identified by a list id. It sets its handler type and name when
 * created and gives default bar styles: transparent, turning dark on scroll. It passes listId to
 * the React component as a prop and carries it through Parcel writes and reads. Its fragment is
 * built lazily and reused until resetFragment clears it.
 */
package com.lanmetra.thechurchapp.handlers.dynamicMedia

import android.os.Bundle
import android.os.Parcel
import com.google.gson.annotations.Expose
import com.lanmetra.thechurchapp.handlers.common.ActionHandler
import com.lanmetra.thechurchapp.handlers.common.BarStyle
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment
import com.lanmetra.thechurchapp.handlers.common.HandlerType
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandler
import com.lanmetra.util.StringUtils

public class DynamicMediaHandler() : ReactNativeHandler() {
    companion object {

        const val JSON_VALUE = "dynamicMedia"
    }

    /**
     * Marked so Gson both reads and writes this field.
     */
    @Expose(deserialize = true, serialize = true) var listId: String? = null

    private var fragment: HandlerFragment? = null

    init {
        type = HandlerType.DynamicMedia
        handlerName = JSON_VALUE
    }

    override fun getDefaultTopBarStyle() : BarStyle {
        return BarStyle.TRANSPARENT
    }

    override fun getDefaultOnScrollTopBarStyle(): BarStyle {
        return BarStyle.DARK
    }

    override fun getDefaultNativeEventKey() : String {
        return JSON_VALUE
    }

    override fun equals(other: ActionHandler?): Boolean {
        if (!super.equals(other)) {
            return false
        }
        if (other !is DynamicMediaHandler) {
            return false;
        }
        // Two handlers are equal only if the base comparison passes and their listIds match.
        return StringUtils.areEqual(this.listId , other.listId)
    }


    override fun getFragment(): HandlerFragment {
        // The fragment is cached so that repeated calls return the same instance, and
        // resetFragment forces a new one.
        if (fragment == null) {
            fragment = DynamicMediaFragment(this)
        }
        return fragment as HandlerFragment
    }

    override fun resetFragment() {
        fragment = null
    }

    override fun getProps(): Bundle {
        val props = super.getProps()
        props.putString("listId", listId)
        return props
    }

    override fun readFromParcel(`in`: Parcel) {
        // The base fields are read before listId, mirroring writeToParcel. Changing the order on
        // only one side would misread the parcel.
        super.readFromParcel(`in`)
        listId = `in`.readString()
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        super.writeToParcel(out, flags)
        out.writeString(listId)
    }
}
