/*
 * Configures the groups handler. It opens GroupsActivity by default, skips popping to the main
 * tabs before deep links, treats the content domain as authorized and builds one GroupsFragment on
 * demand. Before navigating it supplies an auth provider id if none is set. It also adds the
 * current instance's app key to the props passed to React.
 */
package com.lanmetra.thechurchapp.handlers.groups

import android.content.Context
import android.os.Bundle
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment
import com.lanmetra.thechurchapp.handlers.common.HandlerType
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandler
import com.lanmetra.util.ApplicationInstance

class GroupsHandler : ReactNativeHandler() {
    private var fragment: HandlerFragment? = null

    init {
        this.type = HandlerType.Groups
        this.handlerName = JSON_VALUE
    }

    override fun getFragment(): HandlerFragment {
        if (this.fragment == null) {
            this.fragment = GroupsFragment(this)
        }

        return this.fragment!!
    }

    override fun resetFragment() {
        this.fragment = null
    }

    override fun getDefaultActivityClass(): Class<*> {
        return GroupsActivity::class.java
    }

    override fun shouldPopToMainTabsBeforeDeepLink(): Boolean {
        return false
    }

    override fun isContentDomainAuthorized(): Boolean {
        return true
    }

    override fun navigate(context: Context, failureMessageId: Int, intentFlags: Int) {
        // The literal is used only when no id was set earlier, so an id assigned before navigate
        // is kept. The parent navigate then runs with whichever id is present.
        if (authProviderId == null) {
            authProviderId = "AUTH_PROVIDER_ID"
        }
        super.navigate(context, failureMessageId, intentFlags)
    }

    override fun getProps(): Bundle {
            val props = super.getProps()
            props.putString("appKey", ApplicationInstance.getCurrentInstance().appKey)
            return props
        }

    companion object {
        const val JSON_VALUE = "groups"
    }

}
