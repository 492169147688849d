/*
 * Hosts chat screens in the fullscreen React activity and lets its options menu show without
 * changes.
 */
package com.lanmetra.thechurchapp.handlers.chat

import android.view.Menu

import com.lanmetra.thechurchapp.ReactFullscreenFragmentActivity

class ChatActivity : ReactFullscreenFragmentActivity() {
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        return true
    }
}
