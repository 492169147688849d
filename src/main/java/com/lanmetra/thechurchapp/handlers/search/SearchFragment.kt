/*
 * Shows the React component named Search with the main toolbar suppressed. Both the top and bottom
 * bars drop any explicit background and tint color and use the light theme palette, whatever the
 * app's theme is. The handler-taking constructor casts the handler to SearchHandler, so any other
 * handler type throws ClassCastException; the empty constructor leaves searchHandler null.
 */
package com.lanmetra.thechurchapp.handlers.search

import android.annotation.SuppressLint
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandlerFragment
import com.lanmetra.util.BarBuilders

class SearchFragment : ReactNativeHandlerFragment {
    private var searchHandler: SearchHandler? = null

    override fun getThemeBuilderForTopBar(): BarBuilders.BarBuilder {
        return super.getThemeBuilderForTopBar().setBackgroundColor(null).setTintColor(null).setPalette(DisplayOptions.getLightThemePalette())
    }

    override fun getThemeBuilderForBottomBar(): BarBuilders.BarBuilder {
        return super.getThemeBuilderForBottomBar().setBackgroundColor(null).setTintColor(null).setPalette(DisplayOptions.getLightThemePalette())
    }

    override fun getReactMainComponentName(): String {
        return "Search"
    }

    override fun suppressMainToolbar(): Boolean {
        return true
    }

    constructor()

    @SuppressLint("ValidFragment")
    constructor(handler: NavigationHandler) : super(handler) {
        this.searchHandler = this.handler as SearchHandler
    }
}
