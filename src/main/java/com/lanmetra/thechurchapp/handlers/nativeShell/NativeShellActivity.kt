/*
 * Hosts the fullscreen React screen for the native shell; preparing its options menu always
 * reports true.
 */
package com.lanmetra.thechurchapp.handlers.nativeShell

import android.view.Menu
import com.lanmetra.thechurchapp.ReactFullscreenFragmentActivity

class NativeShellActivity : ReactFullscreenFragmentActivity() {

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        return true
    }
}
