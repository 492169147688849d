/*
 * Describes the schedule navigation target. It opens in ScheduleActivity, always reports its
 * content domain as authorized and does not pop back to the main tabs before a deep link. It keeps
 * one ScheduleFragment until resetFragment clears it.
 */
package com.lanmetra.thechurchapp.handlers.schedule

import com.lanmetra.thechurchapp.handlers.common.HandlerFragment
import com.lanmetra.thechurchapp.handlers.common.HandlerType
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandler

class ScheduleHandler : ReactNativeHandler()
{
    private var fragment: HandlerFragment? = null

    override fun getDefaultActivityClass(): Class<*> {
        return ScheduleActivity::class.java
    }

    /**
     * The fragment is created on the first call and reused on later calls until resetFragment sets
     * it back to null.
     */
    override fun getFragment(): HandlerFragment {
        if (fragment == null) {
            fragment = ScheduleFragment(this)
        }
        return fragment!!
    }

    override fun resetFragment() {
        this.fragment = null
    }

    override fun isContentDomainAuthorized(): Boolean {
        return true
    }

    override fun shouldPopToMainTabsBeforeDeepLink(): Boolean {
        return false
    }

    init {
        type = HandlerType.Schedule
        handlerName = JSON_VALUE
    }

    companion object {
        const val JSON_VALUE = "schedule"
    }
}
