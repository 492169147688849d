/*
 * Shows the React component named Chat for a chat handler, with no main toolbar and a top bar that
 * has a white background, black foreground and no divider.
 */
package com.lanmetra.thechurchapp.handlers.chat

import android.annotation.SuppressLint
import android.graphics.Color

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandlerFragment
import com.lanmetra.util.BarBuilders.BarBuilder

class ChatFragment : ReactNativeHandlerFragment {
    private var chatHandler: ChatHandler? = null

    // This Fragment-instantiation constructor is used when fragment is recreated by the OS
    constructor() : super()

    @SuppressLint("ValidFragment")
    constructor(handler: NavigationHandler) : super(handler) {
        // Throws ClassCastException unless the handler is a ChatHandler; after OS recreation
        // through the no-argument constructor this field stays null.
        chatHandler = this.handler as ChatHandler
    }

    /**
     * Returning true also makes the base fragment pass headerShown as true in the React props.
     */
    override fun suppressMainToolbar(): Boolean {
        // We don't want a toolbar on chat
        return true
    }

    override fun getReactMainComponentName(): String {
        return "Chat"
    }

    override fun getThemeBuilderForTopBar(): BarBuilder {
        return super.getThemeBuilderForTopBar()
                .dividerColor(null)
                .setBackgroundColor(Color.WHITE)
                .setForegroundColor(Color.BLACK)
    }
}
