/*
 * Hosts the React Native component named "Events" for the event-detail handler. The top bar starts
 * from the parent's builder, with both colours set to null and the bar name set to "theme".
 */
package com.lanmetra.thechurchapp.handlers.eventDetail

import android.annotation.SuppressLint
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandlerFragment
import com.lanmetra.util.BarBuilders.BarBuilder

class EventDetailFragment : ReactNativeHandlerFragment {
    constructor()

    @SuppressLint("ValidFragment")
    constructor(handler: NavigationHandler) : super(handler)

    override fun getReactMainComponentName(): String {
        return "Events"
    }

    override fun getThemeBuilderForTopBar(): BarBuilder {
        return super.getThemeBuilderForTopBar()
                .setBackgroundColor(null)
                .setForegroundColor(null)
                .setBarName("theme");
    }
}
