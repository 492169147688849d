/*
 * Sends analytics to Firebase Analytics as user properties and events, but only while
 * EnvironmentLoader.shared.needsSetup is true. setUserProperties pushes the shared device and app
 * fields from buildDefaultParams. trackEvent adds the session and app key to the caller's
 * parameters, and logEvent turns the result into a Bundle by value type.
 */
package com.lanmetra.util

import android.os.Build
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.lanmetra.thechurchapp.TheChurchApp
import com.lanmetra.thechurchapp.api.ApiConfig
import java.util.Locale

/**
 * Posts analytics events to Google Analytics.
 */
object AnalyticsTracker {
    /**
     * This is a getter, so FirebaseAnalytics.getInstance is called again on every access.
     */
    private val analytics: FirebaseAnalytics get() = FirebaseAnalytics.getInstance(TheChurchApp.getAppContext())

    private fun buildDefaultParams(): HashMap<String, Any?> {
        val rootInstance = ApplicationInstance.getRootInstance()
        val map = HashMap<String, Any?>()

        // With no root instance, root_appkey is stored as null.
        map["root_appkey"] = rootInstance?.appKey
        map["app_version"] = "6.18.3"
        map["device_language"] = Locale.getDefault().toString()
        map["device_model"] = Build.MODEL
        map["device_os"] = "Android"
        map["device_os_version"] = Build.VERSION.RELEASE
        map["device_resolution"] = DeviceUtils.getScreenResolution()
        map["device_timezone_offset"] = DeviceUtils.getTimezoneOffset()
        map["device_type"] = DeviceUtils.getDeviceType()
        map["platform"] = if (DeviceUtils.isAndroidAuto) "car" else "mobile"
        map["user_install_id"] = AppUtil.getUserInstallId()

        // app_debug_apputility is only added when the flag is set; a null flag leaves the key out.
        val debugFlag = ApiConfig.debugFlag
        if (debugFlag != null) {
            map["app_debug_apputility"] = if (debugFlag) "1" else "0"
        }

        map["build_type"] = "release"

        return map
    }

    fun setUserProperties() {
        if (!EnvironmentLoader.shared.needsSetup) return

        val params = buildDefaultParams()
        val analyticsInstance = analytics
        for ((key, value) in params) {
            analyticsInstance.setUserProperty(key, value as String?)
        }
    }

    private fun logEvent(event: String, params: HashMap<String, Any?>) {
        val bundle = Bundle()

        // Only String, Boolean, Int and Float values reach the bundle; null and every other type
        // are skipped.
        for ((key, value) in params) {
            when (value) {
                is String -> {
                    // A 150-character value keeps its first 100 characters, and a 40-character
                    // value stays whole.
                    val truncated = value.substring(0, minOf(100, value.length))
                    bundle.putString(key, truncated)
                }
                is Boolean -> bundle.putBoolean(key, value)
                is Int -> bundle.putInt(key, value)
                is Float -> bundle.putFloat(key, value)
            }
        }

        analytics.logEvent(event, bundle)
    }

    fun trackEvent(event: String, params: Map<String, Any?>?) {
        if (!EnvironmentLoader.shared.needsSetup) return

        val map = HashMap<String, Any?>()
        if (params != null) {
            // Caller parameters go in first, so session_id and active_appkey below replace any
            // caller keys with those names.
            map.putAll(params)
        }

        val currentInstance = ApplicationInstance.getCurrentInstance()
        // With no current instance, session_id and active_appkey are both empty strings.
        map["session_id"] = currentInstance?.getSessionId() ?: ""

        val currentInstanceKey = ApplicationInstance.getCurrentInstance()?.appKey ?: ""
        map["active_appkey"] = currentInstanceKey

        logEvent(event, map)
    }
}
