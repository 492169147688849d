/*
 * Hosts the fullscreen Search screen; preparing its options menu always reports true.
 */
package com.lanmetra.thechurchapp.handlers.search

import android.view.Menu
import com.lanmetra.thechurchapp.ReactFullscreenFragmentActivity

class SearchActivity : ReactFullscreenFragmentActivity() {

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        return true
    }
}
