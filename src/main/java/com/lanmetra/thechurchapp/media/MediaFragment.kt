/*
 * Renders the "PlayerOverlay" React Native component, wraps its view in a MediaControlsView and
 * ties its lifecycle to the shared PlaybackController. Pausing marks playback paused. Resuming
 * unpauses when playback is active or loading, and otherwise finishes the hosting activity. The
 * wrapping layout is replaced on each view creation and released in onDestroy, and its system
 * insets are exposed as safeAreaInsets.
 */
package com.lanmetra.thechurchapp.media

import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.facebook.react.ReactDelegate
import com.facebook.react.ReactNativeHost
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandler
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandlerFragment
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler
import com.lanmetra.util.BarBuilders

@SuppressLint("ValidFragment")
class MediaFragment : ReactNativeHandlerFragment {

    constructor() : super()

    /**
     * Null before the first onCreateView and after onDestroy.
     */
    val safeAreaInsets: Rect?
        get() = layout?.systemInsets

    override fun getReactMainComponentName(): String
        = "PlayerOverlay"

    constructor(handler: PlaylistHandler) : super(handler)

    private var layout: MediaControlsView? = null

    override fun getSupportedOrientations(): Int
        = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            ActivityInfo.SCREEN_ORIENTATION_USER
        else
            ActivityInfo.SCREEN_ORIENTATION_SENSOR

    override protected fun supportsConnectionBar(): Boolean {
        return false
    }

    override protected fun reactNativePassThroughTouchesEnabled(): Boolean {
        return true
    }

    override protected fun createReactDelegate(
        activity: Activity,
        reactNativeHost: ReactNativeHost?,
        mainComponentName: String,
        launchOptions: Bundle?
    ): ReactDelegate {
        // The launchOptions passed in are discarded; the initial props come from a fresh
        // ReactNativeHandler instead.
        return super.createReactDelegate(
            activity,
            reactNativeHost,
            mainComponentName,
            ReactNativeHandler().getProps()
        )
    }

    override fun getThemeBuilderForBottomBar(): BarBuilders.BarBuilder
        = super.getThemeBuilderForBottomBar().setIndex(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(false)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        // A recreated view gets a new layout around its new base view; the old layout, which holds
        // the old base view, is released first. onDestroy releases the last one.
        if (layout != null) {
            layout!!.release()
        }
        layout = MediaControlsView(getActivity(), view)

        // The MediaControlsView wrapping the base view becomes the fragment's root view.
        return layout
    }

    override fun onDestroy() {
        super.onDestroy()

        if (layout != null) {
            layout!!.release()
        }
        layout = null
    }

    override fun onPause() {
        super.onPause()

        // The paused flag is set before refreshViews, so the controls redraw in the paused state.
        PlaybackController.getInstance().isPaused = true

        if (layout != null) {
            layout!!.refreshViews()
        }
    }

    override fun onResume() {
        super.onResume()

        // Example: nothing playing and nothing loading leads to finish(), so the overlay never
        // stays open with nothing to control.
        if (PlaybackController.getInstance().isPlaybackActive || PlaybackController.getInstance()
                .isLoading
        ) {
            PlaybackController.getInstance().isPaused = false

            if (layout != null) {
                layout!!.refreshViews()
            }
        } else {
            if (getActivity() != null) {
                // getActivity is called twice; the null check guards the second call.
                getActivity()!!.finish()
            }
        }
    }
}
