/*
 * Offers each key release to the current handler's React Native fragment first. The usual onKeyUp
 * runs when the handler has no fragment, when the fragment is of another type (the as? cast gives
 * null), or when the fragment does not take the key.
 */
package com.lanmetra.thechurchapp

import android.view.KeyEvent
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandlerFragment

/**
 * A [FullscreenFragmentActivity] that hosts a React Native handler's fragment and passes it the
 * key presses React Native listens for (the developer menu).
 */
open class ReactFullscreenFragmentActivity : FullscreenFragmentActivity() {

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        val fragment = getNavigationHandler()?.fragment as? ReactNativeHandlerFragment
        // A key the fragment does not take goes on to the usual handling.
        return fragment?.dispatchKeyEvent(event) == true || super.onKeyUp(keyCode, event)
    }
}
