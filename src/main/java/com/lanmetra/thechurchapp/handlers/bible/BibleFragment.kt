/*
 * Hosts the "Bible" React Native component and takes its theming from the attached
 * NavigationHandler. The top bar loses its colors when the resolved style is TRANSPARENT. A
 * missing theme is filled with "dark" or "light".
 */
package com.lanmetra.thechurchapp.handlers.bible

import android.annotation.SuppressLint
import android.graphics.Color
import com.lanmetra.thechurchapp.handlers.common.BarStyle
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandlerFragment
import com.lanmetra.util.ApplicationInstance
import com.lanmetra.util.BarBuilders
import com.lanmetra.util.ColorUtils

class BibleFragment : ReactNativeHandlerFragment {

    @Suppress("unused")
    constructor()

    @SuppressLint("ValidFragment")
    constructor(handler: NavigationHandler) : super(handler)


    override fun getReactMainComponentName(): String {
        return "Bible"
    }

    override fun getThemeBuilderForTopBar(): BarBuilders.BarBuilder {

        val themeBuilder = super.getThemeBuilderForTopBar()

        // A custom style wins unless it is NONE, in which case topBarStyle is used. Because `.let`
        // runs even on a null receiver, a null handler yields a null style and the builder is
        // returned unchanged. For example, customTopBarStyle NONE with topBarStyle TRANSPARENT
        // takes the transparent branch.
        val style = this.handler?.customTopBarStyle.let { if (it != BarStyle.NONE) it else this.handler?.topBarStyle }

        return if (style == BarStyle.TRANSPARENT) {

            themeBuilder.setBackgroundColor(null).setForegroundColor(null).setBarName("theme")
        } else {
            themeBuilder
        }
    }

    override fun initializeTheme() {

        // An existing theme is never replaced; "dark" is chosen only when the primary color passes
        // the contrast check against white.
        if (this.handler?.theme == null) {

            val darkerPrimary = ColorUtils.hasSufficientContrast(ApplicationInstance.getThemePalette().getPrimaryColor(), Color.WHITE)

            this.handler?.theme = if (darkerPrimary) "dark" else "light"
        }
    }
}
