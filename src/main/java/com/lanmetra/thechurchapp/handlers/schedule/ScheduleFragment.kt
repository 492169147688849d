/*
 * Shows the React component named Schedule with the main toolbar suppressed. The handler-taking
 * constructor binds it to the given handler, while the empty constructor passes none.
 */
package com.lanmetra.thechurchapp.handlers.schedule

import android.annotation.SuppressLint
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandlerFragment

class ScheduleFragment : ReactNativeHandlerFragment {

    override fun getReactMainComponentName(): String {
        return "Schedule"
    }

    override fun suppressMainToolbar(): Boolean {
        return true
    }

    constructor()

    @SuppressLint("ValidFragment")
    constructor(handler: NavigationHandler) : super(handler)
}
