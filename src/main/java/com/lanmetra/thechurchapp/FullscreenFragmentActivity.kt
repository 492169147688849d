/*
 * Lets content draw under the system bars by setting window flags before super.onCreate runs. It
 * shows or hides the system bars with WindowInsetsController on Android S and later, or with
 * window flags and systemUiVisibility on older versions. When applyTopBarStyle persists a style,
 * onTopBarStyleChanged re-anchors the fragment container either to the top of the window or just
 * below toolbar_container.
 */
package com.lanmetra.thechurchapp

import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.lanmetra.thechurchapp.handlers.common.BarStyle
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment
import com.lanmetra.thechurchapp.handlers.common.PresentationMode

/**
 * A [FragmentHostActivity] whose content is laid out behind the system bars,
 * and behind the top bar when that bar is transparent or hidden.  The system
 * bars can be shown and hidden through the public interface.
 */
open class FullscreenFragmentActivity : FragmentHostActivity() {

    /**
     * Returns true if the actionBar is showing
     */
    fun isActionBarShowing() = supportActionBar?.isShowing() ?: false

    /**
     * Sets system bar visibility
     */
    fun setSystemBarsVisible(visible: Boolean) {
        // The decor view is the window's root, whose insets controller and UI flags act on the
        // whole window.
        val root = this.window.decorView

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val type = WindowInsets.Type.systemBars()

            if (visible) {
                root.getWindowInsetsController()?.show(type)
            } else {
                root.getWindowInsetsController()?.hide(type)
            }

        } else {
            setLegacyFullscreen(visible)

            // Only the HIDE_NAVIGATION bit is changed, so the layout flags set in onCreate stay in
            // place; for example, hiding turns vis into vis or HIDE_NAVIGATION, and showing clears
            // just that bit again.
            var vis = root.systemUiVisibility
            vis = if (visible) {
                vis and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION.inv()
            } else {
                vis or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            }

            root.systemUiVisibility = vis
        }
    }

    /**
     * The two flags are opposites, so one is cleared before the other is added; this leaves
     * exactly one of them set and controls the status bar on older versions.
     */
    private fun setLegacyFullscreen(setVisible: Boolean) {
        if (setVisible) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val window = window
        val root = window.decorView

        // Set before super.onCreate so the flags are in force when the layout is first created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            window.setDecorFitsSystemWindows(false)
        } else {
            // LAYOUT_STABLE together with LAYOUT_FULLSCREEN lets content go under the status bar
            // while keeping the reported insets stable when the bars are shown or hidden.
            root.systemUiVisibility = root.systemUiVisibility or (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        }
        super.onCreate(savedInstanceState)
    }

    override fun getLayoutResId(): Int = R.layout.fullscreen_fragment_host_activity

    /**
     * Anchors the container to the parent top when the stored style is a transparent variant or
     * HIDDEN, when the presentation mode is KITMODAL, or when a HandlerFragment suppresses the
     * main toolbar; otherwise it anchors below toolbar_container.
     */
    override fun onTopBarStyleChanged() {
        super.onTopBarStyleChanged()
        val container = findViewById<View>(R.id.fragment_container)
        val params = container?.layoutParams as? ConstraintLayout.LayoutParams
        val navHandler = getNavigationHandler()
        val topBarStyle = navHandler?.topBarStyle

        // If top bar is transparent or hidden,
        // change fragment to go to top of window
        if (topBarStyle == BarStyle.TRANSPARENT ||
                topBarStyle == BarStyle.TRANSPARENT_ON_DARK ||
                topBarStyle == BarStyle.TRANSPARENT_ON_LIGHT ||
                topBarStyle == BarStyle.HIDDEN ||
                getNavigationHandler()?.presentationStyle == PresentationMode.KITMODAL
                || getNavigationHandler()?.fragment?.let { it is HandlerFragment && it.suppressMainToolbar() } == true) {

            params?.topToTop = ConstraintSet.PARENT_ID
            params?.topToBottom = ConstraintSet.UNSET
        }
        // Change fragment to go below the toolbar
        else {
            params?.topToTop = ConstraintSet.UNSET
            params?.topToBottom = R.id.toolbar_container
        }
        // Reassigning the edited params triggers a new layout pass; editing the object alone would
        // not move the container.
        if (params != null && container != null) {
            container.layoutParams = params
        }
    }
}
