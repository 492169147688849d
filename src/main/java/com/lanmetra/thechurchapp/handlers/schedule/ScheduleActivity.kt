/*
 * Hosts the fullscreen Schedule screen and switches to a dark activity theme while its handler is
 * restored. The dark style is applied only when the base restore reports success.
 */
package com.lanmetra.thechurchapp.handlers.schedule

import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import com.lanmetra.thechurchapp.ReactFullscreenFragmentActivity
import com.lanmetra.thechurchapp.dataObjects.ColorPalette
import com.lanmetra.util.ApplicationInstance
import com.lanmetra.util.ColorUtils
import com.lanmetra.thechurchapp.R

class ScheduleActivity : ReactFullscreenFragmentActivity() {

    override fun restoreHandler(savedInstanceState: Bundle?): Boolean {
        val ret = super.restoreHandler(savedInstanceState)
        if (ret) {
            val app = ApplicationInstance.getCurrentInstance()
            val displayOptions = app?.displayOptions
            val palette : ColorPalette? = if (app == null || displayOptions == null) null else displayOptions!!.getPalette("theme")
            // Dark is chosen when the handler's theme is "dark", or when the app's "theme" palette
            // has a primary color close to white. With no app, no display options or no palette,
            // only the handler's theme counts.
            if (getNavigationHandler()?.theme == "dark" || palette != null && ColorUtils.isSimilarColor(palette!!.getPrimaryColor(), Color.WHITE)) {
                setTheme(R.style.ReactNativeActivityTheme_Dark)
            }
        }
        return ret
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        return true
    }
}
