/*
 * Mirrors PlaybackController state into a media-style notification and into the service's
 * foreground status. onStartCommand registers the service as a listener and builds the
 * notification from the current item's text lines. A later Prepared state refreshes it on phones,
 * while an Error state stops playback and the service. Each rebuild starts from a new builder and
 * adds three actions whose broadcast PendingIntents carry media key events to MediaIntentReceiver.
 * A Timer started in onCreate saves the resume position every five seconds, and the noisy-audio
 * receiver is registered from onCreate to onDestroy.
 */
package com.lanmetra.thechurchapp.media

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.media.AudioManager
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.util.Log
import android.view.KeyEvent
import androidx.core.app.NotificationCompat
import androidx.media.app.NotificationCompat.MediaStyle
import com.lanmetra.thechurchapp.TheChurchApp
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem
import com.lanmetra.util.AppUtil
import com.lanmetra.util.ColorUtils
import com.lanmetra.util.EventTracker
import com.lanmetra.util.PlayerState
import com.lanmetra.thechurchapp.R
import com.lanmetra.util.DeviceUtils
import java.util.Timer
import java.util.TimerTask

// Service that keeps media playback running and shows the playback notification
class MediaPlaybackService : CarPlayMediaService(), PlaybackController.AudioPlayerListener {

    /**
     * Set in onCreate; updateForeground posts only while it is non-null.
     */
    private var notificationManager: NotificationManager? = null

    private var notificationBuilder: NotificationCompat.Builder? = null
    /**
     * Set when metadata is loaded and cleared when updateForeground(false) cancels the
     * notification; posting requires it to be true.
     */
    private var hasNotification: Boolean = false

    // metadata for notification
    private var titleLine: String? = null
    private var subtitleLine: String? = null
    private var detailLine: String? = null
    /**
     * Drawable resource for the middle action; 0 until metadata is loaded or setPlayPauseIcon is
     * called.
     */
    private var playPauseIcon: Int = 0

    private val binder: IBinder = LocalBinder()
    private val noisyReceiver = MediaIntentReceiver()
    /**
     * Cancelling a java.util.Timer is final, so after stopProgressTimer this Timer accepts no new
     * tasks.
     */
    private val progressTimer: Timer? = Timer()

    private fun buildMediaKeyIntent(
        intent: Intent,
        keyCode: Int,
        requestCode: Int
    ): PendingIntent {
        // The extra is set on the caller's intent object, so each call overwrites the key event
        // stored by the previous one. Intents that differ only in extras match as PendingIntents.
        // Their distinct request codes keep them apart, and FLAG_UPDATE_CURRENT replaces the
        // stored extras.
        intent.putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, keyCode))

        var flags = PendingIntent.FLAG_UPDATE_CURRENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From Android S every PendingIntent must declare its mutability.
            flags = flags or PendingIntent.FLAG_MUTABLE
        }

        return PendingIntent.getBroadcast(
            TheChurchApp.getAppContext(),
            requestCode,
            intent,
            flags
        )
    }

    private fun ensureNotification() {
        if (notificationBuilder == null) {
            AppUtil.deleteStaleNotificationChannels();
            val manager = TheChurchApp.getAppContext()
                .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Notification channels exist only from Android O. The channel is created once and
            // reused, and its low importance makes it show without sound.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (manager.getNotificationChannel("sapMediaPlayer") == null) {
                    manager.createNotificationChannel(
                        NotificationChannel(
                            "sapMediaPlayer",
                            "Media Player",
                            NotificationManager.IMPORTANCE_LOW
                        )
                    )
                }
            }

            var flags = 0
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flags = flags or PendingIntent.FLAG_IMMUTABLE
            }

            // Tapping the notification opens the loaded playlist's screen; from Android S this
            // PendingIntent is immutable.
            val intent = PlaylistHandler.createHandlerForLoadedPlaylist().getIntent(this)
            val contentIntent = PendingIntent.getActivity(this, 0, intent, flags)

            notificationBuilder = NotificationCompat.Builder(TheChurchApp.getAppContext(), "sapMediaPlayer")
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.icon_notification)
                .setShowWhen(false)
                .setOngoing(true)

            // Media style
            notificationBuilder?.setStyle(
                MediaStyle()
                    .setMediaSession(PlaybackController.getInstance().getMediaSessionToken())
                    .setShowActionsInCompactView(0, 1, 2)
            );
        }
    }

    private fun updateNotification(resetMetadata: Boolean) {
        val currentItem = PlaybackController.getInstance().getCurrentItem()
        if (currentItem == null) {
            // With no current item the progress timer is cancelled and nothing is posted or
            // removed.
            stopProgressTimer()
            return
        }

        if (resetMetadata) {
            val metadata = currentItem.getTextArray()
            hasNotification = true
            // Example: a text array of "Sermon" and "Pastor" gives title "Sermon", subtitle
            // "Pastor" and detail null.
            titleLine = if (metadata != null && metadata.size > 0) metadata[0] else null
            subtitleLine = if (metadata != null && metadata.size > 1) metadata[1] else null
            detailLine = if (metadata != null && metadata.size > 2) metadata[2] else null
            playPauseIcon = PlaybackController.playPauseIconRes
            ensureNotification()
            rebuildNotification()
        }

        // With resetMetadata false this reaches the else branch of updateForeground, which leaves
        // foreground and cancels the notification.
        updateForeground(resetMetadata)
    }

    private fun startProgressTimer() {
        progressTimer?.let { timer ->
            timer.scheduleAtFixedRate(ProgressTask(), 0, 5000)
        }
    }

    private fun stopProgressTimer() {
        progressTimer?.let { timer ->
            timer.cancel()
        }
    }

    private fun rebuildNotification() {
        // addAction appends, so clearing the builder first keeps the actions of an earlier build
        // from stacking up on the new one.
        notificationBuilder = null
        ensureNotification()
        if (notificationBuilder == null) {
            return
        }

        notificationBuilder?.setTicker(titleLine)

        val rewindIcon = R.drawable.button_notification_rewind_15
        val fastForwardIcon = R.drawable.button_notification_fastforward_15

        // Ongoing only while playing, so a paused notification can be swiped away, which fires the
        // stop delete intent below.
        notificationBuilder?.setOngoing(PlaybackController.getInstance().isPlaying())
        notificationBuilder?.setContentTitle(titleLine)
        notificationBuilder?.setContentText(subtitleLine)
        notificationBuilder?.setSubText(detailLine)
        notificationBuilder?.setLargeIcon(PlaybackController.getInstance().artwork)

        val mediaButtonReceiver = ComponentName(
            TheChurchApp.getAppContext(),
            MediaIntentReceiver::class.java
        )
        val buttonIntent = Intent(Intent.ACTION_MEDIA_BUTTON)
        buttonIntent.setComponent(mediaButtonReceiver)

        // Request codes 1 to 4 keep the four broadcasts distinct: 4 sends STOP on dismissal, and 1
        // to 3 send PREVIOUS, PLAY_PAUSE and NEXT.
        notificationBuilder?.setDeleteIntent(
            buildMediaKeyIntent(
                buttonIntent,
                KeyEvent.KEYCODE_MEDIA_STOP,
                4
            )
        );

        notificationBuilder?.addAction(
            rewindIcon,
            null,
            buildMediaKeyIntent(
                buttonIntent,
                KeyEvent.KEYCODE_MEDIA_PREVIOUS,
                1
            )
        );
        notificationBuilder?.addAction(
            playPauseIcon,
            null,
            buildMediaKeyIntent(
                buttonIntent,
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                2
            )
        );
        notificationBuilder?.addAction(
            fastForwardIcon,
            null,
            buildMediaKeyIntent(
                buttonIntent,
                KeyEvent.KEYCODE_MEDIA_NEXT,
                3
            )
        );

        // add background color
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            val backgroundColor = PlaybackController.getInstance().getBackgroundColor()
            val notificationBgColor = if (backgroundColor != null) ColorUtils.parseColor(backgroundColor) else 0
            // Colour is applied only below Android O, and only when the parsed value is non-zero
            // and differs enough from white.
            if (notificationBgColor != 0 && ColorUtils.hasSufficientContrast(notificationBgColor, Color.WHITE)) {
                notificationBuilder?.setColor(notificationBgColor)
                notificationBuilder?.setColorized(true)
            }
        }
    }

    override fun createLocalBinder(): IBinder {
        return binder
    }

    fun stopPlayback() {
        EventTracker.logEvent("MediaPlaybackService", "onStop");
        updateForeground(false);

        stopProgressTimer();
    }

    fun updateForeground(isPlaying: Boolean) {
        try {
            // When true, it posts the notification and stays in the foreground only if the
            // controller reports playing. A paused item stays posted but leaves the foreground.
            // The builder, the manager and hasNotification must all be set, or nothing happens.
            if (isPlaying) {
                if (notificationBuilder != null && notificationManager != null && hasNotification) {

                    // start notification
                    val notification: Notification? =
                        if (notificationBuilder != null) notificationBuilder?.build() else null

                    // also update standard notification
                    notificationManager?.notify(R.string.audio_service_started, notification)

                    if (PlaybackController.getInstance().isPlaying()) {
                        startForeground(R.string.audio_service_started, notification)
                    } else {
                        // false keeps the posted notification on screen while leaving the
                        // foreground.
                        stopForeground(false)
                    }
                }
            } else {
                stopForeground(false)
                notificationManager?.cancel(R.string.audio_service_started)

                // A later true call posts nothing until updateNotification(true) sets this again.
                hasNotification = false;
            }
        } catch (e: Exception) {
            // Any exception is only logged; an exception without a message logs an empty string.
            Log.d(
                "MediaPlaybackService error",
                if (e.message != null) e.message!! else ""
            )
        }
    }

    fun setPlayPauseIcon(icon: Int) {
        this.playPauseIcon = icon;
        refreshNotification();
    }

    fun refreshNotification() {
        rebuildNotification();

        // On tablets a refresh removes the notification instead of posting it.
        updateForeground(!DeviceUtils.isTablet());
    }

    override fun onCreate() {
        super.onCreate()

        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A headset coming out is an implicit broadcast, which reaches only receivers registered at run time
        registerReceiver(noisyReceiver, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY))

        // start the progress timer immediately
        startProgressTimer()
    }

    override fun onDestroy() {
        super.onDestroy()

        EventTracker.logEvent("MediaPlaybackService", "onDestroy");
        unregisterReceiver(noisyReceiver)
        // Playback is cleared and the listener removed before the notification is cancelled.
        PlaybackController.clearPlayback()
        PlaybackController.removeAudioPlayerListener(this)
        updateForeground(false);

        // stop the progress timer
        stopProgressTimer()
    }

    // PlaybackController.AudioPlayerListener

    override fun onLocalAudioItemDeleted(playlistItem: PlaylistItem, instance: PlaybackController) {

    }

    override fun onSeekComplete(instance: PlaybackController) {

    }

    override fun onBufferedChanged(percent: Int) {
    }

    override fun onPositionChanged(playlistItem: PlaylistItem, position: Int, duration: Int) {

    }

    override fun onPlayerStateChanged(playerState: PlayerState) {
        if (playerState == PlayerState.Prepared) {
            // On tablets this cancels the notification instead of building it.
            updateNotification(!DeviceUtils.isTablet());
        } else if (playerState == PlayerState.Error) {
            stopPlayback()
            // The service stops itself after playback stops.
            stopSelf()
            return
        }

    }

    override fun onScan(instance: PlaybackController) {
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        EventTracker.logEvent("MediaPlaybackService", "onStart");

        PlaybackController.addAudioPlayerListener(this);
        updateNotification(true);

        // START_STICKY makes the system recreate the service after killing it, calling
        // onStartCommand again with a null intent.
        return Service.START_STICKY;
    }

    override fun onTaskRemoved(rootIntent: Intent) {
        super.onTaskRemoved(rootIntent)

        EventTracker.logEvent("MediaPlaybackService", "onTaskRemoved");

        // stop and remove notification
        PlaybackController.clearPlayback()
        PlaybackController.removeAudioPlayerListener(this)
        stopPlayback()
        // true also removes the notification, which stopPlayback's updateForeground(false) has
        // already cancelled.
        stopForeground(true)
    }

    inner class LocalBinder : Binder() {
        /**
         * Clients bound through createLocalBinder reach the service instance directly through
         * this.
         */
        val service: MediaPlaybackService
            get() = this@MediaPlaybackService

    }

    // periodic task run by the progress timer
    private inner class ProgressTask : TimerTask() {

        override fun run() {
            // Runs on the Timer's own background thread, not the main thread.
            PlaybackController.getInstance().saveResumePosition()
        }

    }
}
