/*
 * Fullscreen React activity for groups whose onPrepareOptionsMenu returns true, letting the
 * options menu display.
 */
package com.lanmetra.thechurchapp.handlers.groups

import android.view.Menu
import com.lanmetra.thechurchapp.ReactFullscreenFragmentActivity

class GroupsActivity : ReactFullscreenFragmentActivity() {
    public override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        return true
    }
}
