/*
 * Renders the React component named NativeShell inside a handler-driven fragment, with the main
 * toolbar suppressed and a see-through top bar tinted white. When the handler has no theme yet,
 * initializeTheme derives one from the app's theme palette. The handler-taking constructor casts
 * the handler to NativeShellHandler, so any other handler type throws ClassCastException, while
 * the empty constructor leaves nativeShellHandler null.
 */
package com.lanmetra.thechurchapp.handlers.nativeShell

import android.annotation.SuppressLint
import android.graphics.Color
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandlerFragment
import com.lanmetra.util.ApplicationInstance
import com.lanmetra.util.BarBuilders
import com.lanmetra.util.ColorUtils

class NativeShellFragment : ReactNativeHandlerFragment {
    private var nativeShellHandler: NativeShellHandler? = null

    override fun getReactMainComponentName(): String {
        return "NativeShell"
    }

    override fun getThemeBuilderForTopBar(): BarBuilders.BarBuilder {
        // The background is fully transparent, and the tint is forced to white.
        return super.getThemeBuilderForTopBar().setBackgroundColor(Color.TRANSPARENT).setTintColor(ColorUtils.parseColor("#FFFFFF")).setPalette(null).setStatusBarColor(null)
    }

    public override fun initializeTheme() {
        if (handler?.theme == null) {
            // Use the dark theme when the app's theme palette has a white primary color
            val app = ApplicationInstance.getCurrentInstance()
            val displayOptions = app.displayOptions
            val themePalette = displayOptions.getPalette("theme") ?: DisplayOptions.getLightThemePalette()
            // For example, a palette whose primary color is close to white gives "dark". A missing
            // "theme" palette falls back to the light theme palette, which is then checked the
            // same way.
            val textIsLight = ColorUtils.isSimilarColor(themePalette.getPrimaryColor(), Color.WHITE)
            handler?.theme = if (textIsLight) "dark" else "light"
        }
    }

    override fun suppressMainToolbar(): Boolean {
        return true
    }

    constructor() {

    }

    @SuppressLint("ValidFragment")
    constructor(handler: NavigationHandler) : super(handler) {
        this.nativeShellHandler = this.handler as NativeShellHandler
    }
}
