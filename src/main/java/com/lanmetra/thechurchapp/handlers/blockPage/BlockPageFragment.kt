/*
 * Hosts the "BlockPage" React Native component for a BlockPageHandler. When the handler has no
 * theme, it sets "dark" or "light" from a contrast check of the palette's primary color against
 * white.
 */
package com.lanmetra.thechurchapp.handlers.blockPage

import android.annotation.SuppressLint
import android.graphics.Color
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandlerFragment
import com.lanmetra.util.ApplicationInstance
import com.lanmetra.util.ColorUtils

class BlockPageFragment : ReactNativeHandlerFragment {
    private var blockPageHandler: BlockPageHandler? = null

    @Suppress("unused")
    constructor()

    @SuppressLint("ValidFragment")
    constructor(handler: NavigationHandler) : super(handler) {

        // The cast throws if the handler passed in is not a BlockPageHandler, so this constructor
        // accepts only that type.
        this.blockPageHandler = this.handler as BlockPageHandler
    }

    override fun getReactMainComponentName(): String {
        return "BlockPage"
    }

    override fun initializeTheme() {

        if (this.handler?.theme == null) {

            val darkerPrimary = ColorUtils.hasSufficientContrast(ApplicationInstance.getThemePalette().getPrimaryColor(), Color.WHITE)

            this.handler?.theme = if (darkerPrimary) "dark" else "light"
        }
    }
}
