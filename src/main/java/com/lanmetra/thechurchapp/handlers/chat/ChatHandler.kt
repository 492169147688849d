/*
 * Defines the chat navigation target. It opens ChatActivity unless shown as a kit modal, gives the
 * React screen the chat provider's URL in place of the feed URI, and always lets tokens through.
 * One fragment is cached until resetFragment clears it. Navigating while already inside
 * ChatActivity sends the pending module command over the bridge instead of starting another
 * activity.
 */
package com.lanmetra.thechurchapp.handlers.chat

import android.content.Context
import android.os.Bundle

import com.lanmetra.thechurchapp.ReactPlatformBridge
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment
import com.lanmetra.thechurchapp.handlers.common.HandlerType
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandler
import com.lanmetra.util.ApplicationInstance

class ChatHandler : ReactNativeHandler() {
    private var fragment: HandlerFragment? = null

    init {
        type = HandlerType.Chat
        handlerName = JSON_VALUE
    }

    override fun getDefaultActivityClass(): Class<*> {
        return ChatActivity::class.java
    }

    override fun getFragment(): HandlerFragment? {
        if (fragment == null) {
            fragment = ChatFragment(this)
        }

        return fragment
    }

    override fun getProps(): Bundle {
        val props = super.getProps()

        // Overwrites the feed URI that the base class put under url.
        props.putString("url", ApplicationInstance.getChatProviderInstance().chatUrl)

        return props
    }

    override fun navigate(context: Context?, failureMessageId: Int, intentFlags: Int) {
        // Fall back to the chat auth provider when none is set
        if (authProviderId == null) {
            authProviderId = "YOUR_CHAT_AUTH_PROVIDER_ID"
        }

        // Already on the chat screen, so the command is pushed to the running React app instead of
        // navigating again.
        if (context is ChatActivity) {
            ReactPlatformBridge.sendModuleCommandJson(moduleCommand)
        } else {
            super.navigate(context, failureMessageId, intentFlags)
        }
    }

    override fun resetFragment() {
        fragment = null
    }

    override fun shouldPopToMainTabsBeforeDeepLink(): Boolean {
        return false
    }

    override fun isContentDomainAuthorized(): Boolean {
        return true
    }

    companion object {
        const val JSON_VALUE: String = "chat"
    }
}
