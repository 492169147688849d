/*
 * Hosts the React Native component named "Giving" for the giving handler and asks for the main
 * toolbar to be suppressed. The top bar starts from the parent builder, with both colours set to
 * null and the bar name "theme".
 */
package com.lanmetra.thechurchapp.handlers.giving

import android.annotation.SuppressLint
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandlerFragment
import com.lanmetra.util.BarBuilders.BarBuilder

class GivingFragment : ReactNativeHandlerFragment {
    constructor()

    @SuppressLint("ValidFragment")
    constructor(handler: NavigationHandler) : super(handler)

    override fun suppressMainToolbar(): Boolean {
        return true
    }

    override fun getReactMainComponentName(): String {
        return "Giving"
    }

    override fun getThemeBuilderForTopBar(): BarBuilder {
        return super.getThemeBuilderForTopBar()
                .setBackgroundColor(null)
                .setForegroundColor(null)
                .setBarName("theme");
    }
}
