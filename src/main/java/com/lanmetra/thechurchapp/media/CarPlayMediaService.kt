/*
 * Runs a headless media browser service whose session callbacks forward transport commands to the
 * shared PlaybackController singleton, while media id and search requests are handed to a React
 * Native headless task. getTaskConfig builds the arguments that task receives, including the app
 * key and auth values read from the current application instance and environment. onCreate
 * registers a local receiver for "ActiveAppKeyChanged" and tells the controller the service
 * exists; onDestroy undoes both, so while the service lives every active key change leads to a
 * reload. Subclasses supply the binder used for in-process binding.
 */
package com.lanmetra.thechurchapp.media

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.support.v4.media.session.MediaSessionCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.lanmetra.thechurchapp.TheChurchApp
import com.lanmetra.thechurchapp.api.ApiConfig
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler
import com.lanmetra.util.ApplicationInstance
import com.lanmetra.util.EnvironmentLoader
import com.lanmetra.util.StringUtils
import mediabrowser.HeadlessMediaBrowserService
import java.lang.ref.WeakReference

/**
 * Car play media service
 *
 * Android service for CarPlay media playback.
 *
 * @constructor
 */
abstract class CarPlayMediaService : HeadlessMediaBrowserService() {
    /**
     * Each session gets a new MediaSessionCallback that holds the service only weakly, so the
     * callback does not keep a destroyed service reachable.
     */
    override fun createSessionCallback(service: WeakReference<*>): MediaSessionCompat.Callback {
        return MediaSessionCallback(service)
    }

    /**
     * The session comes from the controller's session manager rather than being created by this
     * service, and the result may be null.
     */
    override fun getMediaSession(): MediaSessionCompat? {
        return PlaybackController.getInstance().getMediaSessionManager().mediaSession
    }

    override fun setError(code: Int, key: String?) {
        // The argument order is swapped here: the manager's setError takes the key first and the
        // code second.
        PlaybackController.getInstance().getMediaSessionManager().setError(key, code)
    }

    override fun onBind(intent: Intent): IBinder? {
        // An intent with any action goes to the base browser binder; an intent with no action gets
        // the subclass's local binder from createLocalBinder.
        return if (intent.action != null) {
            super.onBind(intent)
        } else {
            createLocalBinder()
        }
    }

    override fun onCreate() {
        super.onCreate()
        // The receiver is registered before the controller is told of the service, and onDestroy
        // removes both in the same order.
        registerActiveKeyReceiver()
        PlaybackController.onMediaServiceCreated(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterActiveKeyReceiver()
        PlaybackController.onMediaServiceDestroyed()
    }

    /**
     * Register active key receiver
     *
     */
    open fun registerActiveKeyReceiver() {
        // Registered on the application context's local broadcast manager, so only in-process
        // broadcasts with the action "ActiveAppKeyChanged" reach it.
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext())
            .registerReceiver(activeKeyReceiver, IntentFilter("ActiveAppKeyChanged"))
    }

    /**
     * Unregister active key receiver
     */
    open fun unregisterActiveKeyReceiver() {
        // Subclasses that override registration should override this too, so onDestroy removes the
        // same receiver that onCreate added.
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).unregisterReceiver(activeKeyReceiver)
    }

    /**
     * Create a local binder
     *
     * @return the android.os.IBinder
     */
    protected abstract fun createLocalBinder(): IBinder?

    private val activeKeyReceiver: BroadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            // Goes through the companion's dispatchIntent, which calls handleActiveKeyChange on
            // this service.
            dispatchIntent(this@CarPlayMediaService, intent)
        }
    }

    private fun handleActiveKeyChange(intent: Intent?) {
        // The intent's extras are not read; any active key change leads to the same reload.
        reload()
    }

    override fun getTaskConfig(intent: Intent?, arguments: WritableMap): HeadlessJsTaskConfig {
        // The root instance always sends the default key from ApiConfig instead of its own appKey,
        // while a nested instance sends its own key.
        var appKey = ApplicationInstance.getCurrentInstance().appKey
        if (ApplicationInstance.getCurrentInstance() == ApplicationInstance.getRootInstance()) {
            appKey = ApiConfig.getDefaultAppKey()
        }
        // A null or empty key falls back to the fixed string "YOUR_APP_KEY", the same value
        // rootAppKey always carries.
        arguments.putString("appKey", if (StringUtils.isNotEmpty(appKey)) appKey else "YOUR_APP_KEY")
        arguments.putString("rootAppKey", "YOUR_APP_KEY")

        // The auth provider is looked up by a fixed id; when none is found, both tokenUrl and
        // accessToken are put as null.
        val auth =
            EnvironmentLoader.shared.stackManager.getCurrent().authManager.getAuthProvider("YOUR_AUTH_PROVIDER_ID")
        arguments.putString("tokenUrl", auth?.tokenUrl)
        arguments.putString("accessToken", auth?.authorizationValue)

        arguments.putString("sapToken", ApplicationInstance.getCurrentInstance().appUser.sapToken)

        // A timeout of 0 means the task is not timed out, and true allows it to run while the app
        // is in the foreground.
        return HeadlessJsTaskConfig("AndroidMediaBrowser", arguments, 0L, true)
    }

    /**
     * CarPlay media service media session callback.
     *
     * @property service media session service
     */
    class MediaSessionCallback(private val service: WeakReference<*>) : MediaSessionCompat.Callback() {

        /**
         * Only two custom action strings are handled, by calling the same controller methods as
         * onFastForward and onRewind; any other action does nothing beyond the base call.
         */
        override fun onCustomAction(action: String?, extras: Bundle?) {
            super.onCustomAction(action, extras)

            if (action == "custom_action_fast_forward") {
                PlaybackController.getInstance().fastForward()
                return
            } else if (action == "custom_action_rewind") {
                PlaybackController.getInstance().rewind()
                return
            }
        }

        override fun onFastForward() {
            super.onFastForward()
            PlaybackController.getInstance().fastForward()
        }

        override fun onPause() {
            super.onPause()
            PlaybackController.getInstance().pause()
        }

        override fun onPlay() {
            super.onPlay()
            // Toggles only when not playing, so a play request on an item already playing does not
            // pause it.
            if (!PlaybackController.getInstance().isPlaying()) {
                PlaybackController.getInstance().togglePlayPause()
            }
        }

        override fun onPlayFromMediaId(mediaId: String?, extras: Bundle?) {
            super.onPlayFromMediaId(mediaId, extras)

            // The id is not resolved natively: an "on_play_from_media_id" task carrying it is
            // started, and nothing happens if the service has already been collected.
            val arguments = Arguments.createMap()
            arguments.putString("taskType", "on_play_from_media_id")
            arguments.putString("mediaId", mediaId)

            (service.get() as HeadlessMediaBrowserService?)?.startTask(arguments)
        }

        override fun onPlayFromSearch(query: String?, extras: Bundle?) {
            super.onPlayFromSearch(query, extras)

            // check if playback should be resumed
            if (query == null || (query.isEmpty() && (PlaybackController.getInstance().canResumePlayback() || PlaybackController.getInstance().hasSavedPlaylist()))) {
                // Reached when the query is null, or empty while playback can resume or a saved
                // playlist exists; an empty query with neither falls through to the search task
                // below with query "". The "audio" handler is cast to PlaylistHandler and told to
                // auto-play the saved playlist before the player loads.
                val handler = NavigationHandler.CreateHandler("audio", null as Uri?)
                val playlistHandler = handler as PlaylistHandler
                playlistHandler.autoPlaySavedPlaylist = true
                playlistHandler.loadPlayer()

                return
            }

            // Every other query, non-empty or not matched above, goes to the headless task as
            // "on_play_from_search".
            val arguments = Arguments.createMap()
            arguments.putString("taskType", "on_play_from_search")
            arguments.putString("query", query)

            (service.get() as HeadlessMediaBrowserService?)?.startTask(arguments)
        }

        override fun onPrepare() {
            super.onPrepare()
        }

        override fun onPrepareFromMediaId(mediaId: String?, extras: Bundle?) {
            super.onPrepareFromMediaId(mediaId, extras)
        }

        override fun onPrepareFromSearch(query: String?, extras: Bundle?) {
            super.onPrepareFromSearch(query, extras)
        }

        override fun onRewind() {
            super.onRewind()
            PlaybackController.getInstance().rewind()
        }

        override fun onSeekTo(pos: Long) {
            super.onSeekTo(pos)

            // The session reports the position as a Long, but the controller's seekTo takes an
            // Int.
            PlaybackController.getInstance().seekTo(pos.toInt())
        }

        override fun onSkipToNext() {
            super.onSkipToNext()
            // A skip request at the last item does nothing, and onSkipToPrevious likewise at the
            // first.
            if (PlaybackController.getInstance().hasNext()) {
                PlaybackController.getInstance().playNext()
            }
        }

        override fun onSkipToPrevious() {
            super.onSkipToPrevious()
            if (PlaybackController.getInstance().hasPrevious()) {
                PlaybackController.getInstance().playPrevious()
            }
        }

        override fun onStop() {
            super.onStop()
            PlaybackController.getInstance().stop()
        }
    }

    companion object {
        /**
         * Entry point used by the receiver; it passes the intent to the service's active key
         * handling.
         */
        fun dispatchIntent(service: CarPlayMediaService, intent: Intent?) {
            service.handleActiveKeyChange(intent)
        }
    }
}
