/*
 * Hosts the React Native "List" component with the main toolbar suppressed. Both the top and
 * bottom bar builders get null colours and the light theme palette.
 */
package com.lanmetra.thechurchapp.handlers.mediaList

import android.annotation.SuppressLint
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandlerFragment
import com.lanmetra.util.BarBuilders.BarBuilder

class MediaListFragment : ReactNativeHandlerFragment {
    private var mediaListHandler: MediaListHandler? = null

    constructor()

    @SuppressLint("ValidFragment")
    constructor(handler: NavigationHandler) : super(handler) {
        // This constructor needs a MediaListHandler, and any other handler throws
        // ClassCastException. The no-arg constructor leaves the field null.
        this.mediaListHandler = handler as MediaListHandler
    }

    override fun suppressMainToolbar(): Boolean {
        return true
    }

    override fun getReactMainComponentName(): String {
        return "List"
    }

    // top bar always light in RN
    override fun getThemeBuilderForTopBar(): BarBuilder {
        return super.getThemeBuilderForTopBar()
                .setBackgroundColor(null)
                .setForegroundColor(null)
                .setPalette(DisplayOptions.getLightThemePalette())
    }

    // bottom bar always light in RN
    override fun getThemeBuilderForBottomBar(): BarBuilder {
        // The top bar's overrides are applied here to the builder the parent returns for the
        // bottom bar.
        return super.getThemeBuilderForBottomBar()
                .setBackgroundColor(null)
                .setForegroundColor(null)
                .setPalette(DisplayOptions.getLightThemePalette())
    }

}
