/*
 * Hosts the React Native "Groups" component with the main toolbar suppressed and a top bar forced
 * to black on white with no bar name.
 */
package com.lanmetra.thechurchapp.handlers.groups

import android.annotation.SuppressLint
import android.graphics.Color
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandlerFragment
import com.lanmetra.util.BarBuilders.BarBuilder

class GroupsFragment : ReactNativeHandlerFragment {
    private var groupsHandler: GroupsHandler? = null

    constructor()

    @SuppressLint("ValidFragment")
    constructor(handler: NavigationHandler) : super(handler) {
        this.groupsHandler = handler as GroupsHandler
    }

    override fun suppressMainToolbar(): Boolean {
        return true
    }

    override fun getReactMainComponentName(): String {
        return "Groups"
    }

    override fun getThemeBuilderForTopBar(): BarBuilder {
        return super.getThemeBuilderForTopBar()
                .setBarName(null)
                .setBackgroundColor(Color.WHITE)
                .setForegroundColor(Color.BLACK)
    }
}
