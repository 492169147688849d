/*
 * Renders the React Native component named "DynamicMedia" in a dark theme and chooses the top bar
 * look from the bar styles of its DynamicMediaHandler. The constructor that takes a handler keeps
 * a typed reference to it. The no-argument constructor leaves that reference null, so no bar style
 * is found and the base top bar builder is returned unchanged.
 */
package com.lanmetra.thechurchapp.handlers.dynamicMedia

import android.annotation.SuppressLint
import android.graphics.Color
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions
import com.lanmetra.thechurchapp.handlers.common.BarStyle
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandlerFragment
import com.lanmetra.util.BarBuilders

class DynamicMediaFragment: ReactNativeHandlerFragment {
    private var dynamicMediaHandler: DynamicMediaHandler? = null

    @SuppressLint("ValidFragment")
    constructor(handler: NavigationHandler) : super(handler)  {
        // The cast throws ClassCastException when the handler is not a DynamicMediaHandler.
        dynamicMediaHandler = this.handler as DynamicMediaHandler
    }

    constructor() {}

    override fun getReactMainComponentName(): String {
        return "DynamicMedia"
    }

    override fun initializeTheme() {
        handler?.theme = "dark"
    }

    override fun getThemeBuilderForTopBar() : BarBuilders.BarBuilder {
        // A custom style wins, except that NONE falls back to topBarStyle. For example, custom
        // NONE with topBarStyle TRANSPARENT gives a transparent bar.
        var barStyle : BarStyle? = dynamicMediaHandler?.customTopBarStyle
        if (barStyle == BarStyle.NONE) {
            barStyle = dynamicMediaHandler?.topBarStyle
        }

        var themeBuilder = super.getThemeBuilderForTopBar()
        // HIDDEN and TRANSPARENT both give a transparent background tinted with the dark palette's
        // primary accent, with the palette and foreground cleared. Any other style, including
        // null, keeps the base builder as it is.
        if (barStyle == BarStyle.HIDDEN || barStyle == BarStyle.TRANSPARENT) {
            themeBuilder = themeBuilder.setBackgroundColor(Color.TRANSPARENT).setTintColor(DisplayOptions.getDarkThemePalette().getPrimaryAccentColor()).setPalette(null).setForegroundColor(null);
        }
        else if (barStyle == BarStyle.DARK) {
            themeBuilder = themeBuilder.setBackgroundColor(null).setTintColor(null).setPalette(DisplayOptions.getDarkThemePalette())
        }
        else if (barStyle == BarStyle.LIGHT) {
            themeBuilder = themeBuilder.setBackgroundColor(null).setTintColor(null).setPalette(DisplayOptions.getLightThemePalette())
        }
        return themeBuilder
    }

}
