/*
 * Registers a single native module with React Native, the media browser module, together with a
 * delegate that reports whether playback is active and supplies the media service, both taken from
 * the PlaybackController singleton. No view managers are provided.
 */
package com.lanmetra.thechurchapp.media

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import mediabrowser.HeadlessMediaBrowserService
import mediabrowser.MediaBrowserDelegate
import org.birkir.carplay.media.MediaBrowserModule

/**
 * Media browser package
 *
 * Module package for CarPlay media browser.
 *
 * @constructor
 */
class MediaBrowserPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        // Each call creates a new MediaBrowserCallbacks instance, which holds no state of its own.
        return listOf(
            MediaBrowserModule(
                reactContext,
                MediaBrowserCallbacks()
            )
        ).toMutableList()
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        return emptyList()
    }

    /**
     * Media browser callbacks
     *
     * Module callbacks for CarPlay media browser.
     *
     * @constructor
     */
    class MediaBrowserCallbacks : MediaBrowserDelegate {
        override fun isActive(): Boolean {
            // With no controller instance this returns false without calling getInstance.
            return if (PlaybackController.hasInstance()) {
                PlaybackController.getInstance().isActive()
            } else false
        }

        override fun getMediaService(): HeadlessMediaBrowserService {
            // Returns the service that the controller currently holds.
            return PlaybackController.getInstance().getMediaService()
        }
    }
}
