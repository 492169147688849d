/*
 * Mounts a React Native root view for a handler and ties it to the Android fragment lifecycle.
 * onCreateView asks a ReactNativeHandler for its props, creates a ReactDelegate and loads the app.
 * onResume and onPause then forward the host lifecycle to that delegate and emit visibility and
 * focus events, and onDestroyView tears the delegate down. Subclasses supply the component name
 * and may override the theme hook, the top bar builder and whether touches pass through the root
 * view.
 */
package com.lanmetra.thechurchapp.handlers.common

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.facebook.react.ReactApplication
import com.facebook.react.ReactDelegate
import com.facebook.react.ReactNativeHost
import com.lanmetra.thechurchapp.BaseActivity
import com.lanmetra.thechurchapp.ReactPlatformBridge
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions
import com.lanmetra.util.BarBuilders.BarBuilder
import com.lanmetra.util.JsonBridge
import com.lanmetra.util.ThemeUtils
import com.lanmetra.thechurchapp.R
import reactview.PassThroughReactDelegate

abstract class ReactNativeHandlerFragment : HandlerFragment {
    /**
     * Exists only between onCreateView and onDestroyView, and every caller checks it for null.
     * Outside that window, key and result events are ignored and back presses fall back to the
     * base class.
     */
    private var mReactDelegate: ReactDelegate? = null

    // This Fragment-instantiation constructor is used when fragment is recreated by the OS
    constructor() : super()

    @SuppressLint("ValidFragment")
    constructor(handler: NavigationHandler) : super(handler)

    open fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        if (mReactDelegate != null) {
            // A null event is passed on with KEYCODE_UNKNOWN as its key code.
            return mReactDelegate!!.shouldShowDevMenuOrReload(
                event?.keyCode ?: KeyEvent.KEYCODE_UNKNOWN,
                event
            )
        }

        return false
    }

    override fun getLayoutResourceId(): Int {
        return R.layout.react_container
    }

    override fun getThemeBuilderForTopBar(): BarBuilder {
        var barBuilder = super.getThemeBuilderForTopBar()

        val handler = this.handler
        val presentationStyle = handler?.presentationStyle ?: PresentationMode.DEFAULT
        // A custom style of NONE means there is no override, so the handler's own topBarStyle is
        // used.
        val topBarStyle = if (handler?.customTopBarStyle == BarStyle.NONE) handler?.topBarStyle else handler?.customTopBarStyle

        // Kit modal presentation takes precedence over any top bar style.
        if (presentationStyle == PresentationMode.KITMODAL) {
            barBuilder = barBuilder
                .setStatusBarColor(null)
                .elevation(0)
        } else if (topBarStyle == BarStyle.HIDDEN || topBarStyle == BarStyle.TRANSPARENT || topBarStyle == BarStyle.TRANSPARENT_ON_DARK) {
            var primaryAccentColor = DisplayOptions.getDarkThemePalette().getPrimaryAccentColor()

            // The dark palette accent is the default, and only a light theme switches it.
            if (ThemeUtils.isTheme(this.handler?.theme, "light")) {
                primaryAccentColor = DisplayOptions.getLightThemePalette().getPrimaryAccentColor()
            }

            barBuilder = barBuilder.setBackgroundColor(Color.TRANSPARENT)
                .setForegroundColor(primaryAccentColor)
                .setBackgroundImage(null)
                .dividerColor(null)
        } else if (topBarStyle == BarStyle.TRANSPARENT_ON_LIGHT) {
            barBuilder = barBuilder.setBackgroundColor(Color.TRANSPARENT)
                .setForegroundColor(DisplayOptions.getLightThemePalette().getPrimaryAccentColor())
                .setBackgroundImage(null)
                .dividerColor(null)
        }

        return barBuilder
    }

    open fun initializeTheme() {
        // Hook for subclasses to set up their theme
    }

    abstract fun getReactMainComponentName(): String

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (mReactDelegate != null) {
            mReactDelegate!!.onActivityResult(requestCode, resultCode, data, true)
        }
    }

    override fun onBackKeyPressed(): Boolean {
        if (mReactDelegate != null) {
            // When React is mounted, its answer decides and the base handling is not consulted.
            return mReactDelegate!!.onBackPressed()
        }

        return super.onBackKeyPressed()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        initializeTheme()

        var props: Bundle? = null

        // Handlers that are not React handlers leave props null, so the component starts without
        // launch props.
        if (handler is ReactNativeHandler) {
            val rnHandler = handler as ReactNativeHandler
            props = rnHandler.getProps()
            // Requires the host activity to be a BaseActivity; otherwise the cast throws.
            props.putBoolean("isNativeNavStackAtRoot", (this.activity as BaseActivity).isBackNavigationSuppressed())
            // headerShown takes the value of suppressMainToolbar, so a hidden top bar or kit modal
            // presentation sets it to true.
            props.putBoolean("headerShown", suppressMainToolbar())
        }

        val activity = this.activity
        if (activity != null) {
            mReactDelegate = this.createReactDelegate(
                activity,
                (activity.getApplication() as ReactApplication).getReactNativeHost(),
                getReactMainComponentName(),
                props
            )
        }

        // Loads the app only when the delegate has no root view yet; the inner null check repeats
        // the outer one.
        if (mReactDelegate != null && mReactDelegate!!.reactRootView == null) {
            if (mReactDelegate != null) {
                mReactDelegate!!.loadApp()
            }
        }

        updateBackgroundColor(if (mReactDelegate != null) mReactDelegate!!.reactRootView else null)

        // Null when the fragment had no activity, which leaves the fragment without a view.
        return if (mReactDelegate != null) mReactDelegate!!.reactRootView else null
    }

    override fun onDestroyView() {
        super.onDestroyView()

        if (mReactDelegate != null) {
            mReactDelegate!!.onHostDestroy()
        }

        // Cleared so that later key, back and lifecycle calls see no delegate.
        mReactDelegate = null
    }

    protected open fun createReactDelegate(
        activity: Activity,
        host: ReactNativeHost?,
        mainComponentName: String,
        bundle: Bundle?
    ): ReactDelegate {
        // Subclasses opt in by overriding reactNativePassThroughTouchesEnabled, which returns
        // false here; only then is a PassThroughReactDelegate built, with touch pass-through
        // switched on.
        if (reactNativePassThroughTouchesEnabled()) {
            val passThroughReactDelegate =
                PassThroughReactDelegate(activity, host, mainComponentName, bundle)

            passThroughReactDelegate.setPassThroughTouches(true)

            return passThroughReactDelegate
        } else {
            return ReactDelegate(activity, host, mainComponentName, bundle)
        }
    }

    protected open fun reactNativePassThroughTouchesEnabled(): Boolean {
        return false
    }

    override fun onPause() {
        super.onPause()

        JsonBridge.pauseQuietly(mReactDelegate)

        // The visibility event is keyed by nativeEventKey and the focus event by componentId. Each
        // is skipped when its key is null, for example before getProps has assigned a componentId.
        val reactNativeHandler = this.handler as? ReactNativeHandler
        val nativeEventKey: String? =
            if (reactNativeHandler != null) reactNativeHandler.nativeEventKey else null

        val activity = this.activity
        if (nativeEventKey != null && activity != null) {
            ReactPlatformBridge.sendScreenVisibilityEvent(activity, nativeEventKey, false)
        }

        val componentId =
            if ((this.handler is ReactNativeHandler))
                (this.handler as ReactNativeHandler).componentId
            else
                null

        if (componentId != null) {
            ReactPlatformBridge.sendFocusEvent(componentId, false)
        }
    }

    override fun onResume() {
        super.onResume()

        // Mirrors onPause: it resumes the host, then reports the screen as visible and focused.
        if (mReactDelegate != null) {
            mReactDelegate!!.onHostResume()
        }

        val reactNativeHandler = this.handler as? ReactNativeHandler
        val nativeEventKey = if (reactNativeHandler != null) reactNativeHandler.nativeEventKey else null

        val activity = this.activity
        if (nativeEventKey != null && activity != null) {
            ReactPlatformBridge.sendScreenVisibilityEvent(
                activity, nativeEventKey, true
            )
        }

        val componentId =
            if ((this.handler is ReactNativeHandler))
                (this.handler as ReactNativeHandler).componentId
            else
                null

        if (componentId != null) {
            ReactPlatformBridge.sendFocusEvent(componentId, true)
        }
    }

    override fun suppressMainToolbar(): Boolean {
        // A hidden top bar and kit modal presentation each remove the main toolbar.
        return this.handler?.topBarStyle == BarStyle.HIDDEN || this.handler?.presentationStyle == PresentationMode.KITMODAL
    }

    /**
     * Picks the root background from the presentation and the theme, and returns it; a null view
     * returns white without changing anything. For example, the theme dark sets the dark palette's
     * primary color, while an unknown theme yields white, which is never applied, so the view
     * keeps its layout background.
     */
    open fun updateBackgroundColor(view: View?): Int {
        if (view == null) {
            return Color.WHITE
        }

        var color: Int

        if (this.handler?.presentationStyle == PresentationMode.KITMODAL) {
            color = Color.TRANSPARENT
        } else if (this.handler?.theme == "dark") {
            color = DisplayOptions.getDarkThemePalette().getPrimaryColor()
        } else if (this.handler?.theme == "light") {
            color = DisplayOptions.getLightThemePalette().getPrimaryColor()
        } else {
            color = Color.WHITE
        }

        // Any resolved color equal to white is skipped, including a palette primary that happens
        // to be white.
        if (color != Color.WHITE) {
            view.setBackgroundColor(color)
        }

        return color
    }
}
