/*
 * Launch entry point: it resets analytics session state, locks phones to portrait, and then either
 * opens AppUtilityActivity when ApiConfig requires it or routes the launch intent and finishes.
 * Routing first brings MainActivity forward if the app is already in the foreground, or goes to
 * the home screen when no SAP handler for the link objects. It then tries the URI as SAP handlers
 * and then as a universal link; if neither reports it as handled, both the notification intent
 * handler and the first-launch clipboard check run.
 */
package com.lanmetra.thechurchapp

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.PixelFormat
import android.os.Bundle
import android.util.DisplayMetrics
import com.lanmetra.thechurchapp.api.ApiConfig
import com.lanmetra.thechurchapp.handlers.common.ActionHandler
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.handlers.common.UniversalLinks
import com.lanmetra.util.ApplicationInstance
import com.lanmetra.util.DeviceUtils
import com.lanmetra.util.EventTracker
import com.lanmetra.util.StringUtils

/**
 * SplashActivity is the launch entry point.  It handles deep links, or
 * opens the app utility activity when required.
 */
class SplashActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        initWindow()

        // Tablets keep the default orientation; other devices are held to portrait, following the
        // sensor.
        if (!DeviceUtils.isTablet()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }

        if (ApiConfig.needsAppUtility()) {
            openAppUtility()

        } else {
            launchMain()
        }
    }

    /**
     * Logs display details, sets the window pixel format, then clears the analytics session before
     * a new session id is made.
     */
    private fun initWindow() {
        logDisplayInfo()

        window.setFormat(PixelFormat.RGBA_8888)

        TheChurchApp.clearAnalyticsSession()

        TheChurchApp.refreshSessionId()
    }

    override fun onStop() {
        super.onStop()

        // Reported on every stop, including after this activity finishes its handoff.
        TheChurchApp.onAppBackgrounded()
    }

    private fun openAppUtility() {
        // Open up the core utility activity
        if (!isFinishing) {
            val appUtilityIntent = Intent(this, AppUtilityActivity::class.java)
            // CLEAR_TOP removes any activities above an existing AppUtilityActivity instance
            // instead of stacking another one on top.
            appUtilityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(appUtilityIntent)
            finish()
        }
    }

    private fun launchMain() {
        if (isFinishing) return

        // Reported here directly, because this is a plain Activity and not a BaseActivity.
        TheChurchApp.onActivityStarted(this)

        handleDeepLink()

        finish()
    }

    private fun handleDeepLink() {
        // The foreground check comes first; shouldPopToMainTabs is consulted only when the app is
        // not in the foreground.
        if (TheChurchApp.isForeground()) {
            MainActivity.launchWithKey(ApplicationInstance.getCurrentInstance().appKey, this, Intent.FLAG_ACTIVITY_CLEAR_TOP)

        } else if (shouldPopToMainTabs()) {
            NavigationHandler.navigate("home", null, TheChurchApp.getAppContext())
        }

        val launchIntent = intent
        val launchUri = launchIntent.data

        // The flag starts out false, so the SAP handler check always runs.
        var handled = false

        if ( !handled ) {
            handled = UniversalLinks.queueSapHandlersFromUri(launchUri)
        }

        if ( !handled ) {
            handled = UniversalLinks.openUniversalLink( launchUri, "default" )
        }

        if ( !handled ) {
            // This call's result is not recorded, so the clipboard check below runs after it too.
            UniversalLinks.handleNotificationIntent(launchIntent)
        }

        // A link on the clipboard is opened at the first launch, unless a link above queued its
        // screens already.
        if ( !handled ) {
            UniversalLinks.checkClipboardOnFirstLaunch()
        }
    }

    private fun logDisplayInfo() {
        EventTracker.logEvent(TAG, packageName)

        DisplayMetrics().let {

            windowManager.defaultDisplay.getMetrics(it)

            EventTracker.logEvent( TAG, "${it.widthPixels}x${it.heightPixels}")
            EventTracker.logEvent(TAG, it.toString())
        }
    }

    /**
     * True when no handlers are found or when none of them returns false; a null entry counts as
     * allowing. For example, handlers that return true and false give false.
     */
    private fun shouldPopToMainTabs(): Boolean {
        val launchIntent = intent

        // URI handlers are used first; the intent's single handler is used only when the URI
        // yields none.
        var handlers: List<ActionHandler?>? = NavigationHandler.getSapHandlersFromUri(launchIntent.data)
        if (!StringUtils.hasItems(handlers)) {
            NavigationHandler.getSapHandlerFromIntent(launchIntent)?.run {
                handlers = listOf(this)
            }
        }
        if (StringUtils.hasItems(handlers)) {
            for (handler in handlers!!) {
                if (handler?.shouldPopToMainTabsBeforeDeepLink() == false) {

                    return false
                }
            }
        }
        return true
    }

    companion object {
        private val TAG = "SplashActivity"
    }
}
