/*
 * Registers the giving handler under "giving" and keeps a single GivingFragment. getFragment
 * creates it on the first call, with this handler as its owner, and returns that same instance
 * until resetFragment clears it.
 */
package com.lanmetra.thechurchapp.handlers.giving

import com.lanmetra.thechurchapp.handlers.common.HandlerFragment
import com.lanmetra.thechurchapp.handlers.common.HandlerType
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandler

class GivingHandler : ReactNativeHandler() {
    private var fragment: HandlerFragment? = null

    init {
        type = HandlerType.Giving
        handlerName = JSON_VALUE
    }

    override fun getFragment(): HandlerFragment {
        if (fragment == null) {
            fragment = GivingFragment(this)
        }

        return fragment!!
    }

    override fun resetFragment() {
        fragment = null
    }

    companion object {
        const val JSON_VALUE = "giving"
    }

}
