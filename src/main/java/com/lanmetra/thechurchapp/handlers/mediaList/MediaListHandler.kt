/*
 * Registers the media list handler under "mediaList" and routes it to MediaListActivity as its
 * target activity. It skips popping to the main tabs before deep links and reports the content
 * domain as authorized.
 */
package com.lanmetra.thechurchapp.handlers.mediaList

import com.lanmetra.thechurchapp.handlers.common.HandlerFragment
import com.lanmetra.thechurchapp.handlers.common.HandlerType
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandler

class MediaListHandler : ReactNativeHandler() {
    private var fragment: HandlerFragment? = null

    init {
        this.type = HandlerType.MediaList
        this.handlerName = JSON_VALUE
    }

    /**
     * Creates one MediaListFragment on first use. The non-null assertion holds because the branch
     * above assigns the field, and resetFragment forces a new fragment next time.
     */
    override fun getFragment(): HandlerFragment {
        if (this.fragment == null) {
            this.fragment = MediaListFragment(this)
        }

        return this.fragment!!
    }

    override fun resetFragment() {
        this.fragment = null
    }

    override fun getTargetActivityClass(): Class<*> {
        return MediaListActivity::class.java
    }

    override fun shouldPopToMainTabsBeforeDeepLink(): Boolean {
        return false
    }

    override fun isContentDomainAuthorized(): Boolean {
        return true
    }

    companion object {
        const val JSON_VALUE = "mediaList"
    }

}
