/*
 * A React Native native module that lets JavaScript read native app state and drive native UI,
 * auth, push and playback, and that relays in-process native broadcasts to JavaScript as device
 * events. Most calls from JavaScript post a Runnable to the main looper and answer through a
 * Callback once it runs; a few read state and answer on the calling thread. Four receivers
 * registered in init turn local broadcasts into events, all sent through emitEvent, which resolves
 * a ReactContext from any Context and drops the event when none exists yet. The companion object
 * holds static helpers used by other native code: authorization and screen events, module commands
 * that can wait for React context creation, and a single "Common" React root view whose delegate
 * and lifecycle callbacks live in static fields and are torn down and replaced on each
 * showCommonModule call.
 */
package com.lanmetra.thechurchapp

import android.app.Activity
import android.app.Application
import android.app.Application.ActivityLifecycleCallbacks
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.facebook.react.ReactApplication
import com.facebook.react.ReactDelegate
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.ReactInstanceManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.lanmetra.thechurchapp.api.ApiConfig
import com.lanmetra.thechurchapp.auth.AuthProvider
import com.lanmetra.thechurchapp.dataObjects.ColorPalette
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions
import com.lanmetra.thechurchapp.handlers.app.AppHandler
import com.lanmetra.thechurchapp.handlers.common.ActionHandler
import com.lanmetra.thechurchapp.handlers.common.BarStyle
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary
import com.lanmetra.thechurchapp.media.MediaFragment
import com.lanmetra.thechurchapp.media.PlaybackController
import com.lanmetra.thechurchapp.media.PlaybackMapper
import com.lanmetra.util.AnalyticsTracker
import com.lanmetra.util.AppUtil
import com.lanmetra.util.ApplicationInstance
import com.lanmetra.util.ColorUtils
import com.lanmetra.util.DeviceUtils
import com.lanmetra.util.EnvironmentLoader
import com.lanmetra.util.JsonBridge
import com.lanmetra.util.PushUtil
import com.lanmetra.util.UriHelper
import com.lanmetra.util.ViewUtils
import com.lanmetra.widgets.topBar.ChatUnreadCounter
import kotlin.jvm.internal.Ref

class ReactPlatformBridge(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    var handler: NavigationHandler? = null

    /**
     * The "accessToken" extra may be absent, in which case null is carried through to the logout
     * bundle built later.
     */
    private val logoutEventReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            logoutEventReceived(intent.getStringExtra("accessToken"))
        }
    }

    /**
     * Forwards only the intent; the download key is read and resolved in
     * mediaDownloadEventReceived.
     */
    private val mediaDownloadEventReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            mediaDownloadEventReceived(intent)
        }
    }

    /**
     * The intent's contents are not read; any broadcast with the registration action triggers the
     * same empty event.
     */
    private val pushRegReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            registrationForNotificationsEventReceived(intent)
        }
    }

    /**
     * Relays the raw "style" extra; no parsing happens on the native side.
     */
    private val topBarStyleChangedEventReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            topBarStyleChangedEventReceived(intent)
        }
    }

    /**
     * Must stay equal to the name the JavaScript side uses to find this module, or every call from
     * JavaScript fails to resolve.
     */
    override fun getName(): String {
        return "ReactPlatformBridge"
    }

    /**
     * All four receivers go on the application-wide LocalBroadcastManager, so they hear only
     * in-process broadcasts whose action exactly matches "logout", "mediaDownloadEvent",
     * PushUtil.REGISTRATION_EVENT or "TopBarStyleChanged". Registration happens once per module
     * instance.
     */
    init {
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).registerReceiver(
            logoutEventReceiver,
            IntentFilter("logout")
        )
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).registerReceiver(
            mediaDownloadEventReceiver,
            IntentFilter("mediaDownloadEvent")
        )
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).registerReceiver(pushRegReceiver, IntentFilter(PushUtil.REGISTRATION_EVENT))
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).registerReceiver(
            topBarStyleChangedEventReceiver,
            IntentFilter("TopBarStyleChanged")
        )
    }

    /**
     * Nothing is sent right away: a lifecycle callback is registered that sends the logout command
     * the next time a MainActivity resumes. Callbacks only see events after registration, so an
     * already resumed MainActivity is not handled until it resumes again. Each broadcast adds
     * another pending callback.
     */
    fun logoutEventReceived(accessToken: String?) {
        TheChurchApp.getInstance().registerActivityLifecycleCallbacks(LogoutLifecycleCallbacks(accessToken))
    }

    /**
     * A missing or unknown download key falls back to UNKNOWN, which downloadStatus maps to
     * "none". For example, an item whose state is DOWNLOAD_PENDING produces {status:
     * "in_progress", key: <downloadKey>}. The key is echoed back even when it is null.
     */
    fun mediaDownloadEventReceived(intent: Intent) {
        val downloadKey = intent.getStringExtra("downloadKey")
        val map = Arguments.createMap()
        val item = PlaylistLibrary.getItem(downloadKey)
        val status = item?.downloadState ?: PlaylistItem.DownloadState.UNKNOWN
        map.putString("status", downloadStatus(status))
        map.putString("key", downloadKey)
        emitEvent(reactApplicationContext, "DownloadStatusChanged", map)
    }

    /**
     * The style string may be null and is passed as is.
     */
    fun topBarStyleChangedEventReceived(intent: Intent) {
        val message = intent.getStringExtra("style")
        val map = Arguments.createMap()
        map.putString("style", message)
        emitEvent(reactApplicationContext, "TopBarStyleChanged", map)
    }

    /**
     * The payload is an empty map, so JavaScript must query the registration state afterwards, for
     * example through isActiveAppRegisteredForPushNotifications.
     */
    fun registrationForNotificationsEventReceived(intent: Intent) {
        emitEvent(reactApplicationContext, "RegistrationForNotificationsUpdated", Arguments.createMap())
    }

    /**
     * NativeEventEmitter on the JavaScript side calls addListener and removeListeners on native
     * modules; events are emitted through RCTDeviceEventEmitter whether or not these are called.
     */
    @ReactMethod
    fun addListener(eventName: String) {
        // Intentionally empty.
    }

    @ReactMethod
    fun removeListeners(count: Int?) {
        // Intentionally empty.
    }

    /**
     * The notification is cancelled by the string's hashCode, so it only matches a notification
     * posted with that same hash as its integer id. Nothing happens without a current activity,
     * and any exception is swallowed, so JavaScript gets no signal either way.
     */
    @ReactMethod
    fun clearNotification(id: String) {
        try {
            val applicationContext = currentActivity?.applicationContext
            if (applicationContext != null) {
                val notificationManager =
                    applicationContext
                        .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.cancel(id.hashCode())
            }
        } catch (e: Exception) {
        }
    }

    /**
     * The activity finished is the one current when the posted Runnable runs, not the one current
     * at call time.
     */
    @ReactMethod
    fun dismiss() {
        val mainHandler =
            Handler(TheChurchApp.getAppContext().mainLooper)
        val runnable = Runnable {
            Log.e(TAG, "dismiss()")
            currentActivity?.finish()
        }
        mainHandler.post(runnable)
    }

    /**
     * The action map is serialised with Gson and wrapped in a one-element JSON array, so
     * {"type":"x"} becomes [{"type":"x"}], and a null action gives "[null]". Results that are not
     * a NavigationHandler are ignored, and any exception is logged at debug level and dropped.
     */
    @ReactMethod
    fun dispatchAction(action: ReadableMap?) {
        val mainHandler =
            Handler(TheChurchApp.getAppContext().mainLooper)
        val runnable = Runnable {
            try {
                val gson: Gson = GsonBuilder().create()
                val json = String.format("[%s]", gson.toJson(action?.toHashMap()))
                val handler = ActionHandler.CreateHandler(json) as? NavigationHandler
                handler?.navigate(currentActivity)
            } catch (e: Exception) {
                Log.d("dispatchAction:", e.localizedMessage)
            }
        }
        mainHandler.post(runnable)
    }

    /**
     * The link is read on the calling thread and its navigation posted to the main looper. Only
     * action and app URIs are dispatched, and every other link is ignored.
     */
    @ReactMethod
    fun dispatchLink(link: String) {
        val uri = Uri.parse(link)
        if (UriHelper.isActionUri(uri) || UriHelper.isAppUri(uri)) {
            // The handler is built on the calling thread; only navigate runs on the main thread,
            // against whatever activity is current at that point.
            val handler = ActionHandler.createSapActionItem(uri) as? NavigationHandler
            if (handler != null) {
                val mainHandler =
                    Handler(TheChurchApp.getAppContext().mainLooper)
                val runnable = Runnable { handler.navigate(currentActivity) }
                mainHandler.post(runnable)
            }
        }
    }

    @ReactMethod
    fun dispatchPushNotificationPromptIfNeeded() {
        // As in most methods here, a new Handler on the main looper is created per call, so the
        // work runs after the JavaScript call has returned, in posting order relative to other
        // posted calls.
        val mainHandler =
            Handler(TheChurchApp.getAppContext().mainLooper)
        val runnable = Runnable { PushUtil.promptIfNeeded() }
        mainHandler.post(runnable)
    }

    @ReactMethod
    fun emitEnvData(data: ReadableMap?) {
        val mainHandler =
            Handler(TheChurchApp.getAppContext().mainLooper)
        // The map is handed over unchanged, including when it is null.
        val runnable = Runnable { EnvironmentLoader.shared.onEnvDataReceived(data) }
        mainHandler.post(runnable)
    }

    @ReactMethod
    fun getAccessToken(callback: Callback) {
        // Runs on the calling thread. The first header named exactly "Authorization" wins; the
        // callback gets null when no provider resolves, it has no headers, or none has that name.
        callback((getAuthProviderForCurrentContext()?.headers?.find { it.name == "Authorization" }
            ?.value))
    }

    @ReactMethod
    fun getActionMenuCoordinates(callback: Callback) {
        // Pixel sizes are divided by display density to give density-independent units; for
        // example a 144 px wide button at density 3.0 reports width 48.0. Coordinates come from
        // getLocationInWindow, so they are relative to the window, not the screen. When the
        // activity is not a live BaseActivity or the button is missing, the callback gets an empty
        // map and JavaScript must handle absent keys.
        val mainHandler = Handler(TheChurchApp.getAppContext().mainLooper)
        val runnable = Runnable {
            val map = Arguments.createMap()
            val currentActivity = currentActivity as? BaseActivity
            if (currentActivity != null && currentActivity.isAlive()) {
                val actionMenuButton = currentActivity.findViewById<View>(R.id.media_action_menu_button)
                val displayScalingFactor = DeviceUtils.getDisplayMetrics().density.toDouble()
                if (actionMenuButton != null) {
                    val actionMenuLocation = IntArray(2)
                    actionMenuButton.getLocationInWindow(actionMenuLocation)
                    map.putDouble("width", actionMenuButton.width / displayScalingFactor)
                    map.putDouble("height", actionMenuButton.height / displayScalingFactor)
                    map.putDouble("x", actionMenuLocation[0] / displayScalingFactor)
                    map.putDouble("y", actionMenuLocation[1] / displayScalingFactor)
                }
            }
            callback(map)
        }
        mainHandler.post(runnable)
    }

    @ReactMethod
    fun getAppLaunchCount(callback: Callback) {
        val mainHandler =
            Handler(TheChurchApp.getAppContext().mainLooper)
        // The count comes straight from TheChurchApp.getLaunchCount, read on the main thread.
        val runnable = Runnable { callback(TheChurchApp.getLaunchCount()) }
        mainHandler.post(runnable)
    }

    /**
     * authProviderId stays null unless the current activity is a FragmentHostActivity with an action
     * handler. In that case the provider is looked up with a null key.
     */
    fun getAuthProviderForCurrentContext(): AuthProvider? {
        // The active instance comes from the stack manager on every call, so the provider follows
        // whichever instance is active at that moment.
        val activeInstance = EnvironmentLoader.shared.stackManager.resolveActiveInstance()
        var authProviderId: String? = null
        val currentActivity = currentActivity as? FragmentHostActivity
        if (currentActivity != null) {
            val handler = currentActivity.getNavigationHandler()
            if (handler != null) {
                authProviderId = handler.authProviderId
            }
        }
        return activeInstance.getAuthManager().getAuthProvider(authProviderId)
    }

    @ReactMethod
    fun getBottomBarHeight(callback: Callback) {
        // Runs on the calling thread and reads the view's current pixel height, divided by density
        // and truncated toward zero: 168 px at density 2.75 gives 61.09, reported as 61. A missing
        // view reports 0, and a view not yet laid out has height 0.
        val view = currentActivity?.findViewById<View>(R.id.bottom_tabbar)
        callback(view?.let { (view.height / DeviceUtils.getDisplayMetrics().density).toInt() } ?: 0)
    }

    @ReactMethod
    fun getCurrentPrimaryTopBarStyle(callback: Callback) {
        val mainHandler =
            Handler(TheChurchApp.getAppContext().mainLooper)
        val runnable = Runnable {
            // Read on the main thread from the current ApplicationInstance.
            callback(ApplicationInstance.getCurrentInstance().primaryTopBarStyle)
        }
        mainHandler.post(runnable)
    }

    @ReactMethod
    fun getDebugInfo(callback: Callback) {
        // The try wraps only the callback call, so an exception thrown by ApiConfig.getDebugInfo
        // itself is not caught here; the fallback hands JavaScript a null string.
        val debugInfo = ApiConfig.getDebugInfo()
        try {
            callback(debugInfo)
        } catch (e: Exception) {
            callback.invoke(null as String?)
        }
    }

    @ReactMethod
    fun getDeviceType(callback: Callback) {
        callback(DeviceUtils.getDeviceType())
    }

    @ReactMethod
    fun getGooglePlayServicesAvailable(callback: Callback) {
        callback(AppUtil.isPlayServicesAvailable(TheChurchApp.getAppContext()))
    }

    /**
     * Headers reach JavaScript as a JSON string produced by Gson, not as a map, so the caller must
     * parse it; a serialisation failure yields null.
     */
    @ReactMethod
    fun getHeaders(callback: Callback) {
        val headers = UriHelper.getHeaders()
        try {
            val json = Gson().toJson(headers)
            callback(json)
        } catch (ex: Exception) {
            callback.invoke(null as String?)
        }
    }

    @ReactMethod
    fun getMediaDownloadState(itemKey: String?, callback: Callback) {
        // Runs on the calling thread with the same state-to-string mapping as the
        // DownloadStatusChanged event, so a null or unknown key answers "none".
        val item = PlaylistLibrary.getItem(itemKey)
        val status = item?.downloadState ?: PlaylistItem.DownloadState.UNKNOWN
        callback(downloadStatus(status))
    }

    @ReactMethod
    fun getMediaPlayDurationForKey(key: String, callback: Callback) {
        val mainHandler =
            Handler(TheChurchApp.getAppContext().mainLooper)
        val runnable = Runnable {
            // The callback receives null when no play state exists for the key, the state has no
            // active media item, or the item has no duration; otherwise the duration is multiplied
            // by 1000 as a Double, so 95 becomes 95000.0.
            val state = PlaybackController.getInstance().getItemForKey(key)
            val duration = state?.activeMediaItem?.duration
            val playDurationForKey =
                if (duration == null) null else duration.toDouble() * 1000
            callback(playDurationForKey)
        }
        mainHandler.post(runnable)
    }

    @ReactMethod
    fun getMediaPlayPositionForKey(key: String, callback: Callback) {
        val mainHandler =
            Handler(TheChurchApp.getAppContext().mainLooper)
        val runnable = Runnable {
            val state = PlaybackController.getInstance().getItemForKey(key)
            // Unlike the duration above, the last played position is passed unscaled.
            callback(if (state == null) null else state.lastPlayedPosition)
        }
        mainHandler.post(runnable)
    }

    @ReactMethod
    fun getMediaPlaybackStateInfo(callback: Callback) {
        val mainHandler =
            Handler(TheChurchApp.getAppContext().mainLooper)
        // Mapping happens on the main thread, where the playback state is read.
        val runnable = Runnable { callback(PlaybackMapper.toPlaybackMap()) }
        mainHandler.post(runnable)
    }

    @ReactMethod
    fun getNowPlayingPlaylistData(callback: Callback) {
        val mainHandler =
            Handler(TheChurchApp.getAppContext().mainLooper)
        val runnable = Runnable { callback(PlaybackMapper.toPlaylistArray()) }
        mainHandler.post(runnable)
    }

    @ReactMethod
    fun getPushToken(callback: Callback) {
        callback(PushUtil.getPushToken())
    }

    @ReactMethod
    fun getSafeAreaInsets(callback: Callback) {
        val mainHandler =
            Handler(TheChurchApp.getAppContext().mainLooper)
        val runnable = Runnable {
            val map = Arguments.createMap()
            // This uses the app-wide current activity from TheChurchApp, not the module's
            // currentActivity. Insets are reported only when the navigation handler's current
            // fragment is a MediaFragment with insets; otherwise the map is empty. Each inset is
            // divided by density, so a 72 px top inset at density 3.0 reports 24.0.
            val currentActivity =
                TheChurchApp.getCurrentActivity() as? FragmentHostActivity
            var mediaFragment: MediaFragment? = null
            val currentFragment = currentActivity?.getNavigationHandler()?.fragment
            if (currentFragment is MediaFragment) {
                mediaFragment = currentFragment
            }
            val displayScalingFactor = DeviceUtils.getDisplayMetrics().density.toDouble()
            val insets = mediaFragment?.safeAreaInsets
            if (insets != null) {
                map.putDouble("bottom", insets.bottom / displayScalingFactor)
                map.putDouble("top", insets.top / displayScalingFactor)
                map.putDouble("right", insets.right / displayScalingFactor)
                map.putDouble("left", insets.left / displayScalingFactor)
            }
            callback(map)
        }
        mainHandler.post(runnable)
    }

    /**
     * A missing palette falls back to Color.WHITE, so a theme without a palette reports "dark".
     */
    @ReactMethod
    fun getTheme(callback: Callback) {
        val palette = ApplicationInstance.getCurrentInstance().displayOptions
            .getPalette("theme")
        // The palette's primary color is compared with white: a primary similar to white answers
        // "dark", and any other primary answers "light".
        callback(if (ColorUtils.isSimilarColor(palette?.getPrimaryColor() ?: Color.WHITE, Color.WHITE)) "dark" else "light")
    }

    @ReactMethod
    fun getTopBarHeight(callback: Callback) {
        // Runs on the calling thread and does not measure the toolbar. When it is present and
        // VISIBLE, the theme's actionBarSize is converted to pixels with the app's resources and
        // divided by density, truncated: 56dp at density 3.0 is 168 px, reported as 56. A missing,
        // INVISIBLE or GONE toolbar, or an unresolved attribute, reports 0.
        val toolbar = currentActivity?.findViewById<View>(R.id.main_toolbar)
        val topBarHeight = if (toolbar != null && toolbar.visibility == View.VISIBLE) {
            val tv = TypedValue()
            if (TheChurchApp.getAppContext().theme.resolveAttribute(
                    android.R.attr.actionBarSize, tv, true
                )
            ) (TypedValue.complexToDimensionPixelSize(
                tv.data, TheChurchApp.getAppContext().resources.displayMetrics
            ) / DeviceUtils.getDisplayMetrics().density).toInt() else 0
        } else {
            0
        }
        callback(topBarHeight)
    }

    @ReactMethod
    fun getUserInstallId(callback: Callback) {
        // The id is read on the calling thread; only the callback call sits inside the try.
        val userInstallId = AppUtil.getUserInstallId()
        try {
            callback(userInstallId)
        } catch (e: Exception) {
            callback.invoke(null as String?)
        }
    }

    @ReactMethod
    fun isActiveAppRegisteredForPushNotifications(callback: Callback) {
        val mainHandler =
            Handler(TheChurchApp.getAppContext().mainLooper)
        // Registration is checked for the current ApplicationInstance as it stands when the
        // Runnable runs.
        val runnable =
            Runnable { callback(PushUtil.isRegistered(ApplicationInstance.getCurrentInstance())) }
        mainHandler.post(runnable)
    }

    @ReactMethod
    fun isOnMainScreen(callback: Callback) {
        val mainHandler =
            Handler(TheChurchApp.getAppContext().mainLooper)
        // True only when the app-wide current activity is a MainActivity at the time the posted
        // Runnable runs.
        val runnable = Runnable { callback(TheChurchApp.getCurrentActivity() is MainActivity) }
        mainHandler.post(runnable)
    }

    @ReactMethod
    fun isPermissionDeterminedForPushNotifications(callback: Callback) {
        val mainHandler =
            Handler(TheChurchApp.getAppContext().mainLooper)
        // Always answers true, after a trip through the main looper.
        val runnable = Runnable { callback(true) }
        mainHandler.post(runnable)
    }

    @ReactMethod
    fun isPermissionEnabledForPushNotifications(callback: Callback) {
        val mainHandler =
            Handler(TheChurchApp.getAppContext().mainLooper)
        val runnable = Runnable { callback(PushUtil.areNotificationsEnabled()) }
        mainHandler.post(runnable)
    }

    @ReactMethod
    fun logEvent(event: String, data: ReadableMap?) {
        // Runs on the calling thread; data is converted to a HashMap, or passed as null when
        // absent.
        AnalyticsTracker.trackEvent(event, data?.toHashMap())
    }

    @ReactMethod
    fun notifyAppUserSettingChanged() {
        // Sends the broadcast synchronously on the calling thread and emits nothing back to
        // JavaScript, unlike notifyAppUserSettingsUpdated.
        val intent = Intent("AppUserHandlerEvent")
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).sendBroadcast(intent)
    }

    @ReactMethod
    fun notifyAppUserSettingsUpdated() {
        val mainHandler =
            Handler(TheChurchApp.getAppContext().mainLooper)
        // Native listeners are notified through the local broadcast first, and the JavaScript
        // event is emitted afterwards in the same main-thread Runnable.
        val runnable = Runnable {
            val intent = Intent("AppUserHandlerEvent")
            LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).sendBroadcast(intent)
            emitEvent(
                reactApplicationContext, "NotifyAppUserSettingsUpdated", Arguments.createMap()
            )
        }
        mainHandler.post(runnable)
    }

    @ReactMethod
    fun openSystemPushNotificationSettings() {
        val mainHandler =
            Handler(TheChurchApp.getAppContext().mainLooper)
        val runnable = Runnable { PushUtil.openSystemSettings() }
        mainHandler.post(runnable)
    }

    @ReactMethod
    fun promptLogin() {
        val mainHandler =
            Handler(TheChurchApp.getAppContext().mainLooper)
        val runnable =
            Runnable {
                // Does nothing when no auth provider resolves for the current context; the
                // provider and the active instance are both resolved when the Runnable runs.
                getAuthProviderForCurrentContext()?.login(
                    null, null, true, null,
                    EnvironmentLoader.shared.stackManager.resolveActiveInstance()
                )
            }
        mainHandler.post(runnable)
    }

    @ReactMethod
    fun registerActiveAppForPushNotifications() {
        val mainHandler =
            Handler(TheChurchApp.getAppContext().mainLooper)
        val runnable =
            Runnable { PushUtil.register(ApplicationInstance.getCurrentInstance()) }
        mainHandler.post(runnable)
    }

    @ReactMethod
    fun registerActiveAppForPushNotificationsWithNativeSoftPrompt() {
        val mainHandler =
            Handler(TheChurchApp.getAppContext().mainLooper)
        val runnable =
            Runnable { PushUtil.registerWithSoftPrompt(ApplicationInstance.getCurrentInstance()) }
        mainHandler.post(runnable)
    }

    @ReactMethod
    fun removeMediaPlayStateForKey(key: String, callback: Callback) {
        val mainHandler =
            Handler(TheChurchApp.getAppContext().mainLooper)
        val runnable = Runnable {
            // The callback answers true after the removal call returns, whether or not a state
            // existed for the key.
            PlaybackController.getInstance().removePlayState(key)
            callback(true)
        }
        mainHandler.post(runnable)
    }

    @ReactMethod
    fun setCurrentScreenHasMedia(hasMedia: Boolean) {
        val mainHandler =
            Handler(TheChurchApp.getAppContext().mainLooper)
        val runnable = Runnable {
            val currentActivity = TheChurchApp.getCurrentActivity() as? BaseActivity
            val handler = currentActivity?.getNavigationHandler()
            // The options menu is invalidated only when the flag actually changes, so repeated
            // calls with the same value do not rebuild the menu.
            if (handler != null && handler.hasMedia != hasMedia) {
                handler.hasMedia = hasMedia
                currentActivity?.invalidateOptionsMenu()
            }
        }
        mainHandler.post(runnable)
    }

    @ReactMethod
    fun setCustomStatusBarStyle(style: String) {
        // "light" selects the dark theme palette and "dark" selects the light theme palette; any
        // other string leaves the palette null, and the bars are then reapplied with whatever
        // their builders already hold. The palette is chosen on the calling thread.
        var palette: ColorPalette? = null
        if (style == "light") {
            palette = DisplayOptions.getDarkThemePalette()
        } else if (style == "dark") {
            palette = DisplayOptions.getLightThemePalette()
        }
        // A val copy lets the lambda use the palette as non-null after the check; a captured var
        // cannot be smart-cast inside the Runnable.
        val currentPalette: ColorPalette? = palette
        val mainHandler =
            Handler(TheChurchApp.getAppContext().mainLooper)
        val runnable = Runnable {
            val baseActivity = currentActivity as? BaseActivity
            if (currentPalette != null) {
                // Background, foreground and tint are reset to null before the palette is set, on
                // both the top and bottom bar builders, and each builder is then applied.
                baseActivity?.getTopBarBuilder()
                    ?.setBackgroundColor(null)?.setForegroundColor(null)
                    ?.setTintColor(null)?.setPalette(currentPalette)
                    ?.apply()
                val currentBottomBuilder = baseActivity?.getBottomBarBuilder()
                currentBottomBuilder?.setBackgroundColor(null)?.setForegroundColor(null)
                    ?.setTintColor(null)?.setPalette(currentPalette)
                    ?.apply()
            } else {
                baseActivity?.getTopBarBuilder()?.apply()
                baseActivity?.getBottomBarBuilder()?.apply()
            }
        }
        mainHandler.post(runnable)
    }

    @ReactMethod
    fun setMediaPlayPositionForKey(key: String, playPosition: Int, callback: Callback) {
        val mainHandler =
            Handler(TheChurchApp.getAppContext().mainLooper)
        val runnable = Runnable {
            // The position is stored unscaled, as the Int received, and the callback always
            // answers true.
            PlaybackController.getInstance().setPlayPosition(key, playPosition)
            callback(true)
        }
        mainHandler.post(runnable)
    }

    @ReactMethod
    fun setNavigationBarVisibility(updatedVisibility: Boolean?, animated: Boolean?) {
        val mainHandler =
            Handler(TheChurchApp.getAppContext().mainLooper)
        val runnable = Runnable {
            // Null visibility is handled differently for the two views: the action bar is hidden
            // only on false, so null shows it, while the top bar background is shown only on true,
            // so null hides it.
            val currentActivity = currentActivity as? BaseActivity
            val actionBar = currentActivity?.supportActionBar
            if (actionBar != null) {
                if (updatedVisibility == false) {
                    actionBar.hide()
                } else {
                    actionBar.show()
                }
            }
            val background = currentActivity?.findViewById<View>(R.id.top_bar_background)
            ViewUtils.setVisible(background, updatedVisibility == true)
        }
        mainHandler.post(runnable)
    }

    @ReactMethod
    fun setReactNativeAppIsAtRoot(appIsAtRoot: Boolean?) {
    }

    @ReactMethod
    fun setRefreshToken(refreshToken: String?) {
        val mainHandler =
            Handler(TheChurchApp.getAppContext().mainLooper)
        val runnable = Runnable {
            // Stored on the user of the current ApplicationInstance; a null token is passed
            // through.
            ApplicationInstance.getCurrentInstance().getAppUser().setSapToken(refreshToken)
        }
        mainHandler.post(runnable)
    }

    @ReactMethod
    fun setStatusBarVisibility(statusBarVisible: Boolean, animated: Boolean?) {
        val mainHandler =
            Handler(TheChurchApp.getAppContext().mainLooper)
        // Exactly one of FLAG_FULLSCREEN and FLAG_FORCE_NOT_FULLSCREEN is left set: the opposing
        // flag is cleared before the wanted one is added. Nothing happens when the current
        // activity is not a BaseActivity.
        val runnable = Runnable {
            val currentActivity = currentActivity as? BaseActivity
            val window = currentActivity?.window
            if (statusBarVisible) {
                window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                window?.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
            } else {
                window?.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
                window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            }
        }
        mainHandler.post(runnable)
    }

    @ReactMethod
    fun setTabBarVisibility(updatedVisibility: Boolean?, animated: Boolean?) {
        val mainHandler =
            Handler(TheChurchApp.getAppContext().mainLooper)
        // Only false hides the tab bar, using GONE so it no longer takes layout space; true or
        // null makes it VISIBLE. Without a BaseActivity or the view, nothing changes.
        val runnable = Runnable {
            val currentActivity = currentActivity as? BaseActivity
            val bottomNav = currentActivity?.findViewById<BottomNavigationView>(R.id.bottom_tabbar)
            if (bottomNav != null) {
                if (updatedVisibility == false) {
                    bottomNav.visibility = View.GONE
                    return@Runnable
                } else {
                    bottomNav.visibility = View.VISIBLE
                }
            }
        }
        mainHandler.post(runnable)
    }

    @ReactMethod
    fun setTokenData(authProviderId: String, accessToken: String, refreshToken: String) {
        val mainHandler =
            Handler(TheChurchApp.getAppContext().mainLooper)
        val runnable = Runnable {
            // The refresh token goes to the current instance's user. The access token is then set
            // on the provider with the given id in the root instance and, when the current
            // instance differs from it, in the current one too, so a root-only stack is updated
            // once. Any exception is swallowed, and instances processed before it keep their new
            // credentials.
            val currentInstance = ApplicationInstance.getCurrentInstance()
            val appUser = currentInstance.getAppUser()
            appUser.setSapToken(refreshToken)
            val appInstances = ArrayList<ApplicationInstance>()
            try {
                val rootInstance = ApplicationInstance.getRootInstance()
                appInstances.add(rootInstance)
                // The comparison uses equals, so an instance equal to the root is not added a
                // second time.
                if (ApplicationInstance.getCurrentInstance() != appInstances.first()) {
                    appInstances.add(ApplicationInstance.getCurrentInstance())
                }
                for (instance in appInstances) {
                    val authProvider = instance.getAuthManager().getAuthProvider(authProviderId)
                    authProvider?.setAuthorizationHeader(accessToken)
                    authProvider?.saveCredentials()
                }
            } catch (ex: Exception) {
            }
        }
        mainHandler.post(runnable)
    }

    @ReactMethod
    fun setTopBarStyle(style: String?, animated: Boolean?, isPrimaryApp: Boolean?) {
        val mainHandler =
            Handler(TheChurchApp.getAppContext().mainLooper)
        // The style string is parsed by Gson as a JSON BarStyle; any parse failure keeps
        // BarStyle.DEFAULT. A null style or a current activity that is not a BaseActivity leaves
        // the top bar untouched, and null animated or isPrimaryApp flags count as false.
        val runnable = Runnable {
            val currentActivity = currentActivity
            if (style != null && currentActivity is BaseActivity) {
                var barStyle: BarStyle = BarStyle.DEFAULT
                try {
                    val gson: Gson = GsonBuilder().create()
                    barStyle = gson.fromJson(
                        style,
                        BarStyle::class.java
                    )
                } catch (e: Exception) {
                }
                currentActivity.applyTopBarStyle(
                    barStyle, animated == true, isPrimaryApp == true
                )
            }
        }
        mainHandler.post(runnable)
    }

    @ReactMethod
    fun setTopBarTitle(title: String?) {
        val mainHandler =
            Handler(TheChurchApp.getAppContext().mainLooper)
        val runnable = Runnable {
            val currentActivity = currentActivity
            // A null title is ignored rather than clearing the existing title.
            if (title != null && currentActivity is BaseActivity) {
                currentActivity.setTitle(title)
            }
        }
        mainHandler.post(runnable)
    }

    @ReactMethod
    fun showPopupMessage(message: String) {
        val mainHandler =
            Handler(TheChurchApp.getAppContext().mainLooper)
        val runnable = Runnable {
            // The toast uses the React application context, so it needs no current activity.
            Toast.makeText(reactApplicationContext, message, Toast.LENGTH_LONG).show()
        }
        mainHandler.post(runnable)
    }

    @ReactMethod
    fun togglePlayPause() {
        val mainHandler =
            Handler(TheChurchApp.getAppContext().mainLooper)
        val runnable = Runnable { PlaybackController.getInstance().togglePlayPause() }
        mainHandler.post(runnable)
    }

    @ReactMethod
    fun unregisterAppFromPushNotifications(appKey: String) {
        val mainHandler =
            Handler(TheChurchApp.getAppContext().mainLooper)
        // The app is identified by a new AppHandler built from the given key, not by the current
        // instance.
        val runnable = Runnable { PushUtil.unregister(AppHandler(appKey)) }
        mainHandler.post(runnable)
    }

    @ReactMethod
    fun updateChatTotalUnreadNumber(numUnread: Int) {
        val mainHandler =
            Handler(TheChurchApp.getAppContext().mainLooper)
        // The count is passed unchecked on the main thread.
        val runnable = Runnable { ChatUnreadCounter.setTotalUnreadCount(numUnread) }
        mainHandler.post(runnable)
    }

    /**
     * A one-shot callback that waits for a MainActivity to resume, then sends a logout command to
     * the Common module. The bundle carries the access token, the appKey of the instance current
     * at resume time, and a nested moduleCommand {name: "logout"}. Resumes of other activities are
     * ignored, so it stays registered until a MainActivity resumes, then unregisters itself.
     */
    private class LogoutLifecycleCallbacks(private val accessToken: String?) :
        ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) { // Send Logout to Common Module
            if (activity is MainActivity) {
                val bundle = Bundle()
                bundle.putString("accessToken", accessToken)
                bundle.putString("appKey", ApplicationInstance.getCurrentInstance().appKey)
                val moduleCommand = Bundle()
                moduleCommand.putString("name", "logout")
                bundle.putBundle("moduleCommand", moduleCommand)
                showCommonModule(activity, bundle)
                TheChurchApp.getInstance().unregisterActivityLifecycleCallbacks(this)
            }
        }

        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    /**
     * State and helpers here are static, so they are shared by every module instance and callable
     * from other native code without a module reference.
     */
    companion object {
        private const val TAG = "ReactPlatformBridge"

        /**
         * Holds at most one Common delegate; showCommonModule destroys the previous one before
         * creating the next.
         */
        private var commonModuleReactDelegate: ReactDelegate? = null

        /**
         * The lifecycle callbacks tied to the current Common delegate, unregistered when it is
         * replaced.
         */
        private var commonModuleLifecycle: ActivityLifecycleCallbacks? = null

        /**
         * Both in-progress and pending states report "in_progress", complete reports "completed",
         * and every other state, including UNKNOWN, reports "none".
         */
        private fun downloadStatus(state: PlaylistItem.DownloadState): String {
            return when (state) {
                PlaylistItem.DownloadState.DOWNLOAD_IN_PROGRESS, PlaylistItem.DownloadState.DOWNLOAD_PENDING -> "in_progress"
                PlaylistItem.DownloadState.DOWNLOAD_COMPLETE -> "completed"
                else -> "none"
            }
        }

        /**
         * A ReactContext is returned as is. Otherwise the Application is taken directly or from an
         * Activity, and its React instance manager's current context is returned. Any other kind
         * of Context, an application that is not a ReactApplication, or a React instance with no
         * context yet all give null, and the emitters then drop the event.
         */
        private fun getReactContext(context: Context): ReactContext? {
            return if (context is ReactContext) {
                context
            } else {
                var application = context as? Application
                if (application == null && context is Activity) {
                    application = context.application
                }
                return ((application as? ReactApplication)?.reactNativeHost
                    ?.reactInstanceManager?.currentReactContext)
            }
        }

        /**
         * Events are dropped when no React context exists. An "error" byte-array extra, or a
         * "success" extra that is false or absent, sends AuthorizationError with an empty map and
         * stops. Otherwise the payload carries the current appKey, the provider id and token URL,
         * the first Authorization header value, the stored refresh token, and the "source" extra,
         * which defaults to "app".
         */
        fun sendAuthorizationEvent(intent: Intent, authProviderId: String?) {
            val applicationContext = TheChurchApp.getAppContext()
            val context = getReactContext(applicationContext) ?: return
            val activeInstance = EnvironmentLoader.shared.stackManager.resolveActiveInstance()
            val provider = activeInstance.getAuthManager().getAuthProvider(authProviderId)
            val error = intent.getByteArrayExtra("error")
            val source = intent.getStringExtra("source")
            if (error != null || !intent.getBooleanExtra("success", false)) {
                emitEvent(context, "AuthorizationError", Arguments.createMap())
                return
            }
            val headers = provider?.headers
            var token: String? = null
            // Same first-match rule as getAccessToken: the loop stops at the first header named
            // "Authorization".
            if (headers != null) {
                val iterator = headers.iterator()
                while (iterator.hasNext()) {
                    val header = iterator.next()
                    if (header.name == "Authorization") {
                        token = header.value
                        break
                    }
                }
            }
            val map = Arguments.createMap()
            map.putString("appKey", ApplicationInstance.getCurrentInstance().appKey)
            map.putString("authProviderId", provider!!.authProviderId)
            map.putString("token", token)
            map.putString("refreshToken", ApplicationInstance.getCurrentInstance().getAppUser().getSapToken())
            map.putString("refreshTokenUrl", provider.tokenUrl)
            if (source == null) {
                map.putString("source", "app")
            } else {
                map.putString("source", source)
            }

            emitEvent(context, "AuthorizationChanged", map)
        }

        /**
         * The command bundle is nested under "moduleCommand" and shown in the app-wide current
         * activity; showCommonModule ignores a SplashActivity or a non-Activity context.
         */
        @JvmStatic
        fun dispatchCommonModuleCommand(moduleCommandBundle: Bundle) {
            val bundle = Bundle()
            bundle.putBundle("moduleCommand", moduleCommandBundle)
            showCommonModule(TheChurchApp.getCurrentActivity(), bundle)
        }

        fun sendFocusEvent(componentId: String, focused: Boolean) {
            // Goes through emitEventWithMap, so only String, Boolean, Int and Double values
            // survive conversion.
            val params = HashMap<String, Any?>()
            params["componentId"] = componentId
            params["focused"] = focused
            emitEventWithMap(TheChurchApp.getAppContext(), "Focus", params)
        }

        fun sendReloadEvent(componentId: String, needsReloadInitialContent: Boolean) {
            // The Boolean value is kept by toWritableMap's Boolean branch; the event is dropped
            // when no React context exists.
            val params = HashMap<String, Any?>()
            params["componentId"] = componentId
            params["needsReloadInitialContent"] = needsReloadInitialContent
            emitEventWithMap(TheChurchApp.getAppContext(), "Reload", params)
        }

        fun sendScreenVisibilityEvent(context: Context, nativeEventKey: String, isVisible: Boolean) {
            // The given context must resolve to a React context through getReactContext, or
            // nothing is emitted.
            val reactContext = getReactContext(context)
            if (reactContext != null) {
                val map = Arguments.createMap()
                map.putString("nativeEventKey", nativeEventKey)
                map.putBoolean("visible", isVisible)
                emitEvent(reactContext, "ScreenVisibilityChanged", map)
            }
        }

        /**
         * Only String, Boolean, Int and Double values are copied; null values and any other type,
         * such as a Long or a nested map, are skipped. A null params map gives an empty
         * WritableMap.
         */
        private fun toWritableMap(params: HashMap<String, Any?>?): WritableMap {
            val map = Arguments.createMap()
            if (params != null) {
                val iterator = params.entries.iterator()
                while (iterator.hasNext()) {
                    val (key, value) = iterator.next()
                    when (value) {
                        is String -> map.putString(key, value)
                        is Boolean -> map.putBoolean(key, value)
                        is Int -> map.putInt(key, value)
                        is Double -> map.putDouble(key, value)
                    }
                }
            }
            return map
        }

        private fun createAuthReceiver(authProviderId: String?): BroadcastReceiver {
            return AuthEventReceiver(authProviderId)
        }

        /**
         * A provider whose hashCode equals the "hash_code" extra is acted on only while the auth
         * manager has a current provider; other providers, a missing extra (read as -1) or
         * non-FINISHED events leave it registered. On FINISHED it unregisters itself before
         * sending the authorization event, so it fires once.
         */
        private class AuthEventReceiver(private val authProviderId: String?) :
            BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val provider = EnvironmentLoader.shared.stackManager.resolveActiveInstance()
                    .getAuthManager().getAuthProvider(authProviderId)
                if (provider != null) {
                    val hashCode = intent.getIntExtra("hash_code", -1)
                    if (provider.hashCode() == hashCode) {
                        val activeInstance = EnvironmentLoader.shared.stackManager.resolveActiveInstance()
                        val authManager = activeInstance.getAuthManager()
                        if (authManager.getCurrentAuthProvider() != null) {
                            val eventType = intent.getSerializableExtra("eventType") as AuthProvider.EventType
                            if (eventType == AuthProvider.EventType.FINISHED) {
                                LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).unregisterReceiver(this)
                                sendAuthorizationEvent(intent, authProviderId)
                            }
                        }
                    }
                }
            }
        }

        /**
         * Each call registers a new receiver on "authProviderEvent"; a receiver is removed only
         * after it handles a matching FINISHED event.
         */
        @JvmStatic
        fun registerAuthReceiver(authProviderId: String?) {
            val receiver = createAuthReceiver(authProviderId)
            LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).registerReceiver(
                receiver,
                IntentFilter("authProviderEvent")
            )
        }

        /**
         * Does nothing for a null command. When the React context exists, the command is emitted
         * at once as {moduleCommand: ...}. Otherwise a one-shot listener is added and context
         * creation is started in the background, so the command is delivered once initialisation
         * completes. The application context is cast to TheChurchApp.
         */
        fun sendModuleCommand(moduleCommand: ReadableMap?) {
            if (moduleCommand == null) return
            val map = Arguments.createMap()
            map.putMap("moduleCommand", moduleCommand)
            val applicationContext = TheChurchApp.getAppContext()
            val reactNativeHost = (applicationContext as TheChurchApp).reactNativeHost
            val reactInstanceManager = reactNativeHost.reactInstanceManager
            val context = getReactContext(TheChurchApp.getAppContext())
            if (context == null) {
                // Deliver the command once the React context has been created
                reactInstanceManager.addReactInstanceEventListener(ReactContextCallback(map, reactInstanceManager))
                reactInstanceManager.createReactContextInBackground()
            } else {
                emitEvent(context, "ModuleCommand", map)
            }
        }

        /**
         * Converts the Gson object with JsonBridge and reuses the same delivery path, including
         * the wait for context creation.
         */
        fun sendModuleCommandJson(moduleCommand: JsonObject?) {
            if (moduleCommand == null) return
            sendModuleCommand(JsonBridge.toWritableMap(moduleCommand))
        }

        /**
         * Keeps the prepared map until the context is ready, then removes itself after the first
         * initialisation so a later context re-creation does not resend the command.
         */
        private class ReactContextCallback(
            private val map: WritableMap,
            private val reactInstanceManager: ReactInstanceManager
        ) : ReactInstanceEventListener {
            override fun onReactContextInitialized(reactContext: ReactContext) {
                emitEvent(reactContext, "ModuleCommand", map)
                reactInstanceManager.removeReactInstanceEventListener(this)
            }
        }

        /**
         * Emits through RCTDeviceEventEmitter when a React context resolves; otherwise the event
         * is dropped without queueing.
         */
        fun emitEvent(context: Context, eventName: String, params: ReadableMap?) {
            val reactContext = getReactContext(context)
            if (reactContext != null) {
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(
                    eventName,
                    params
                )
            }
        }

        /**
         * Same as emitEvent, but converts a plain HashMap with toWritableMap first.
         */
        fun emitEventWithMap(context: Context, eventName: String, params: HashMap<String, Any?>?) {
            val reactContext = getReactContext(context)
            if (reactContext != null) {
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(
                    eventName,
                    toWritableMap(params)
                )
            }
        }

        /**
         * Only one Common root view exists at a time: the previous delegate is destroyed, its
         * lifecycle callbacks unregistered and the container emptied before a new ReactDelegate
         * for the "Common" component is created with the given props. A SplashActivity or a
         * non-Activity context does nothing. When the container is missing, the app is still
         * loaded but never attached to a view.
         */
        fun showCommonModule(currentActivity: Context?, props: Bundle?) {
            if (currentActivity is SplashActivity) return
            if (currentActivity is Activity) {
                val hostActivity = currentActivity
                commonModuleReactDelegate?.onHostDestroy()
                commonModuleReactDelegate = null
                commonModuleLifecycle?.let {
                    TheChurchApp.getInstance()
                        .unregisterActivityLifecycleCallbacks(it)
                }
                commonModuleLifecycle = null
                val container =
                    hostActivity.findViewById<ConstraintLayout>(R.id.react_container_for_common)
                if (container != null) {
                    container.removeAllViews()
                }
                // The ObjectRef is shared with CommonModuleLifecycle, so when the lifecycle clears
                // it on destroy, later callbacks see null. The static commonModuleReactDelegate is
                // a separate reference and is not cleared there.
                val delegateRef = Ref.ObjectRef<ReactDelegate?>()
                val reactHost =
                    (hostActivity.application as? ReactApplication)?.reactNativeHost
                delegateRef.element =
                    ReactDelegate(hostActivity, reactHost, "Common", props)
                // Loading and attaching happen only when the new delegate has no root view yet.
                if (delegateRef.element!!.reactRootView == null) {
                    delegateRef.element!!.loadApp()
                    if (container != null) {
                        val params = ConstraintLayout.LayoutParams(
                            ConstraintLayout.LayoutParams.WRAP_CONTENT,
                            ConstraintLayout.LayoutParams.WRAP_CONTENT
                        )
                        // Constraining all four edges to the parent with wrap_content size centres
                        // the root view in the container.
                        params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                        params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                        params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                        params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                        // Index 0 puts the React root view below any other children of the
                        // container, since lower indices draw first.
                        container.addView(delegateRef.element!!.reactRootView, 0, params)
                    }
                }
                // The delegate and its lifecycle callbacks are stored statically so the next
                // showCommonModule call can tear them down.
                commonModuleReactDelegate = delegateRef.element
                commonModuleLifecycle = CommonModuleLifecycle(hostActivity, delegateRef)
                TheChurchApp.getInstance()
                    .registerActivityLifecycleCallbacks(commonModuleLifecycle)
            }
        }

        /**
         * Forwards host events to the Common delegate for its own host activity only: resume calls
         * onHostResume, pause goes through JsonBridge.pauseQuietly, and destroy calls
         * onHostDestroy, clears the shared reference and unregisters these callbacks.
         */
        private class CommonModuleLifecycle(
            private val hostActivity: Activity,
            private val delegateRef: Ref.ObjectRef<ReactDelegate?>
        ) : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {
                if (hostActivity == activity) {
                    delegateRef.element?.onHostResume()
                }
            }

            override fun onActivityPaused(activity: Activity) {
                if (hostActivity == activity) {
                    JsonBridge.pauseQuietly(delegateRef.element)
                }
            }

            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {
                if (hostActivity == activity) {
                    delegateRef.element?.onHostDestroy()
                    delegateRef.element = null
                    TheChurchApp.getInstance()
                        .unregisterActivityLifecycleCallbacks(this)
                }
            }
        }
    }
}
