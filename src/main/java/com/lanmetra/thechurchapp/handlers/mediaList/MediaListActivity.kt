/*
 * Fragment host activity for media lists; onPrepareOptionsMenu returns true so the options menu
 * displays.
 */
package com.lanmetra.thechurchapp.handlers.mediaList

import android.view.Menu
import com.lanmetra.thechurchapp.FragmentHostActivity

class MediaListActivity : FragmentHostActivity() {
    public override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        return true
    }
}
