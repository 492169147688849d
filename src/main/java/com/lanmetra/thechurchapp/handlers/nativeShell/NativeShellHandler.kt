/*
 * Gives the React Native shell screen its own activity and a cached NativeShellFragment. It names
 * itself "nativeShell", the name the handler table maps back to this class.
 */
package com.lanmetra.thechurchapp.handlers.nativeShell

import com.lanmetra.thechurchapp.handlers.common.HandlerFragment
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandler

/**
 * Handler for the native shell screen drawn by React Native.
 */
class NativeShellHandler : ReactNativeHandler() {

    private var fragment: HandlerFragment? = null

    init {
        // Set at construction so a handler made directly still parcels a name that the factory can
        // turn back into this class.
        handlerName = JSON_VALUE
    }

    override fun getDefaultActivityClass(): Class<*> {
        return NativeShellActivity::class.java
    }

    override fun getFragment(): HandlerFragment {
        if (fragment == null) {
            fragment = NativeShellFragment(this)
        }
        return fragment!!
    }

    override fun resetFragment() {
        fragment = null
    }

    companion object {
        const val JSON_VALUE = "nativeShell"
    }
}
