/*
 * Single app-wide player state. It holds the loaded playlist and the current item's index, drives
 * one ExoPlayer for that item on the main thread, and keeps each item's resume position through
 * PlaylistItem.saveState or the playlist preferences. Calls go loadPlaylist, then startPlayback or
 * playItemAt, with pause, seekTo and stop acting on the running player. Every state change goes
 * through setState, which updates the notification icon, tells the static listeners and calls
 * notifyChange for data binding. A separate saved copy of the last playlist lets
 * resumeSavedPlaylist load it again after clearPlayback.
 */
package com.lanmetra.thechurchapp.media;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.databinding.BaseObservable;

import com.facebook.react.bridge.Arguments;
import com.lanmetra.thechurchapp.BR;
import com.lanmetra.thechurchapp.R;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.PlayTrackingData;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistUtil;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.PlayerState;

import mediabrowser.HeadlessMediaBrowserService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The player: the playlist being played, its state and saved positions, and the listeners told
 * about them. Observers of the binding variable mediaPlayback watch it through notifyChange().
 */
public class PlaybackController extends BaseObservable {

    /**
     * Created lazily by getInstance and never reset here, so every screen shares one controller.
     */
    private static PlaybackController instance = null;
    /**
     * Static, so listeners registered before the instance exists still get events. Each
     * notification loop iterates a copy, so a listener may remove itself while being called.
     */
    private static final ArrayList<AudioPlayerListener> listeners = new ArrayList<>();

    public boolean active = false;
    public boolean keepAlive = false;
    public boolean isVideo = false;
    /**
     * videoRequested is what was asked for. isVideo, set in startPlayback, is that request limited
     * to items that have video.
     */
    public boolean videoRequested = false;
    public boolean videoMode = false;
    public boolean playlistLoading = false;
    public boolean autoPlay = true;
    /**
     * The playlist is the downloads library (played from the downloads screen), so it follows the
     * library's order.
     */
    public boolean isLocalPlaylistCopy = false;

    /**
     * The notification's play/pause button: pause while playing, play otherwise.
     */
    public static int playPauseIconRes = R.drawable.button_notification_play;

    /**
     * The notification's back and forward buttons move this far.
     */
    private static final int SKIP_MSEC = 15000;

    /**
     * Set from the current item as its playback starts.
     */
    public boolean hasVideo = false;
    public boolean isAudioOnly = false;
    public boolean showsVideo = false;
    public boolean isPreparing = false;
    public boolean giveButtonHidden = false;

    /**
     * Written by setState, and by resetPlaybackState, which leaves playPauseIconRes as it was.
     */
    private PlayerState state = PlayerState.Idle;
    private ArrayList<PlaylistItem> playlist = null;
    private int currentIndex = -1;
    private boolean pictureInPicture = false;
    private boolean videoRendered = false;
    private float playbackSpeed = 1f;

    /**
     * The last playlist loaded, kept so the player can return to it.
     */
    private ArrayList<PlaylistItem> savedPlaylist = null;
    private int savedPlaylistPosition = 0;
    private boolean savedPlaylistVideo = false;

    private boolean paused;
    private boolean subtitlesEnabled = false;

    /**
     * The player of the current item, created as its playback starts and released when it stops.
     */
    private SimpleExoPlayer player = null;

    /**
     * Maps ExoPlayer callbacks onto the controller's states. It is added to each new player in
     * startPlayback and removed in releasePlayer, so a released player's events are not heard.
     */
    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int playbackState) {
            // Only the first READY after prepare counts: Preparing goes through Prepared to
            // Started or Paused, depending on playWhenReady. A later READY, such as after
            // buffering, only notifies observers.
            if (playbackState == Player.STATE_READY && state == PlayerState.Preparing) {
                isPreparing = false;
                setState(PlayerState.Prepared);
                setState(player.getPlayWhenReady() ? PlayerState.Started : PlayerState.Paused);
            } else if (playbackState == Player.STATE_ENDED) {
                PlaylistItem item = getCurrentItem();
                // A finished item is saved at 0 so it plays from the start next time.
                if (item != null) setItemPosition(item, 0);
                setState(PlayerState.PlaybackCompleted);
                for (AudioPlayerListener listener : new ArrayList<>(listeners)) {
                    listener.onPlaybackComplete(item);
                }
                // Advances to the next item, which builds its own player. After the last item the
                // state stays PlaybackCompleted.
                if (hasNext()) playNext();
            } else {
                notifyChange();
            }
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            // Only a running item follows isPlaying, so Preparing, Stopped or Error are not
            // overwritten. A buffering stall, with isPlaying false but playWhenReady true, stays
            // Started.
            if (state == PlayerState.Started || state == PlayerState.Paused || state == PlayerState.Seeking) {
                setState(isPlaying || player.getPlayWhenReady() ? PlayerState.Started : PlayerState.Paused);
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            isPreparing = false;
            setState(PlayerState.Error);
        }

        @Override
        public void onRenderedFirstFrame() {
            setVideoRendered(true);
        }
    };

    public static PlaybackController getInstance() {
        if (instance == null) {
            instance = new PlaybackController();
        }
        return instance;
    }

    /**
     * A listener already registered is not added again.
     */
    public static void addAudioPlayerListener(AudioPlayerListener listener, boolean persistent) {
        // The listeners stay registered while the player is cleared and refilled, persistent or not.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void addAudioPlayerListener(AudioPlayerListener listener) {
        addAudioPlayerListener(listener, false);
    }

    public static void removeAudioPlayerListener(AudioPlayerListener listener) {
        listeners.remove(listener);
    }

    /**
     * Stops the player and forgets its playlist (the saved playlist stays for a later resume).
     */
    public static void clearPlayback() {
        // With no instance there is nothing to clear, and none is created.
        if (instance != null) {
            instance.stop();
            // savedPlaylist is left alone so resumeSavedPlaylist can still load it.
            instance.playlist = null;
            instance.currentIndex = -1;
            instance.active = false;
            instance.notifyChange();
        }
    }

    /**
     * The downloads library changed order or content: a playlist that is the library's copy is
     * taken again from the library, keeping the current item.
     */
    public static void notifyPlaylistChanged() {
        if (instance != null && instance.isLocalPlaylistCopy && instance.playlist != null) {
            PlaylistItem current = instance.getCurrentItem();
            instance.playlist = new ArrayList<>(PlaylistLibrary.getItems());
            // Finds the current item in the library's new order. If the library no longer has it,
            // the index is -1 and getCurrentItem returns null.
            instance.currentIndex = current != null ? instance.playlist.indexOf(current) : -1;
            instance.notifyChange();
        }
    }

    // ======== State ========

    private void setState(PlayerState newState) {
        state = newState;
        // Recomputed on every state change, so the icon shows pause only in Started.
        playPauseIconRes = isPlaying() ? R.drawable.button_notification_pause : R.drawable.button_notification_play;
        for (AudioPlayerListener listener : new ArrayList<>(listeners)) {
            listener.onPlayerStateChanged(state);
        }
        notifyChange();
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Started;
    }

    public boolean isBuffering() {
        return player != null && player.getPlaybackState() == Player.STATE_BUFFERING;
    }

    /**
     * Playing, preparing or seeking: the screen stays on.
     */
    public boolean isPlaybackActive() {
        return state == PlayerState.Started || state == PlayerState.Preparing || state == PlayerState.Seeking;
    }

    public void syncState() {
        // If the player is gone while the state still claims playing, preparing or seeking, the
        // state drops to Stopped so the UI stops showing activity.
        if (player == null && isPlaybackActive()) {
            setState(PlayerState.Stopped);
        }
        notifyChange();
    }

    public void resetPlaybackState() {
        state = PlayerState.Idle;
        for (AudioPlayerListener listener : new ArrayList<>(listeners)) {
            listener.onPlayerStateChanged(state);
        }
        notifyChange();
    }

    public void clearLoadingState() {
        playlistLoading = false;
        notifyChange();
    }

    public boolean isCastConnected() {
        return casting.CastHelper.getConnectedDeviceName() != null;
    }

    public boolean isPlayTrackingEnabled() {
        // The constant must be exactly "true". A missing instance or any other value turns
        // tracking off.
        return ApplicationInstance.getCurrentInstance() != null
                && "true".equals(ApplicationInstance.getCurrentInstance().getConstant("play_tracking"));
    }

    public boolean isLiveStream() {
        return player != null && player.isCurrentWindowLive();
    }

    public boolean isSeekable() {
        // Live streams and items with no known duration (0) cannot be sought.
        return !isLiveStream() && getDuration() > 0;
    }

    public boolean isAudioVideoSwitchEnabled() {
        PlaylistItem item = getCurrentItem();
        return item != null && item.getAudioMediaItem() != null && item.getVideoMediaItem() != null;
    }

    /**
     * Milliseconds.
     */
    public int getDuration() {
        PlaylistItem item = getCurrentItem();
        // Read from the item, not the player, so it is known before preparing. The int cast fits
        // items up to 2,147,483,647 ms, about 24.8 days.
        return item != null ? (int) item.getDurationMsec() : 0;
    }

    /**
     * Milliseconds; the last saved position of the current item until the player reports one.
     */
    public int getPosition() {
        if (player != null) {
            return (int) player.getCurrentPosition();
        }
        PlaylistItem item = getCurrentItem();
        // A negative saved position counts as 0.
        return item != null ? Math.max(item.lastPlayedPosition, 0) : 0;
    }

    // ======== Playlist ========

    public ArrayList<PlaylistItem> getCurrentPlaylist() {
        return playlist;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public PlaylistItem getCurrentItem() {
        // Null when there is no playlist or the index is out of range, such as -1 after
        // clearPlayback.
        return (playlist != null && currentIndex >= 0 && currentIndex < playlist.size()) ? playlist.get(currentIndex) : null;
    }

    public int getPlaylistSize() {
        return playlist != null ? playlist.size() : 0;
    }

    /**
     * The PlaylistLibrary key of the current item (its audio URL), or null.
     */
    public String getCurrentItemId() {
        PlaylistItem item = getCurrentItem();
        return item != null ? item.getAudioUrlString() : null;
    }

    /**
     * The current item's artwork: its downloaded file, else its URL.
     */
    public String getImageUrl() {
        PlaylistItem item = getCurrentItem();
        return item != null ? item.getAlbumArtSource() : null;
    }

    /**
     * The hex colour of the current item's artwork, or null.
     */
    public String getBackgroundColor() {
        PlaylistItem item = getCurrentItem();
        return item != null ? item.getActiveColorHex() : null;
    }

    public void playItemAt(int index) {
        // Out-of-range indexes are ignored, so playNext at the last item and playPrevious at the
        // first do nothing.
        if (playlist != null && index >= 0 && index < playlist.size()) {
            currentIndex = index;
            notifyChange();
            startPlayback();
        }
    }

    public boolean isItemPlaying(PlaylistItem item) {
        PlaylistItem current = getCurrentItem();
        // Compares with matches rather than identity, so another object for the same item counts
        // as playing.
        return isPlaying() && current != null && current.matches(item);
    }

    /**
     * An index outside the list selects the first item. The items choose their audio or video
     * media again for the requested mode.
     */
    public void loadPlaylist(List<PlaylistItem> items, int index, boolean video) {
        // Copies the list, so later changes to the caller's list do not alter the playlist.
        playlist = items != null ? new ArrayList<>(items) : null;
        // For example, 5 items with index 7 give index 0, and a null or empty list gives -1.
        currentIndex = (playlist == null || playlist.isEmpty()) ? -1 : (index >= 0 && index < playlist.size() ? index : 0);
        videoRequested = video;
        videoMode = video;
        if (playlist != null) {
            for (PlaylistItem item : playlist) {
                // Clears each item's chosen medium so the next start picks audio or video for the
                // new mode.
                item.resetActiveMediaItem();
            }
            // The saved copy is refreshed on every non-null load, including resumeSavedPlaylist's
            // own reload.
            savedPlaylist = new ArrayList<>(playlist);
            savedPlaylistPosition = currentIndex;
            savedPlaylistVideo = video;
        }
        notifyChange();
    }

    /**
     * Prepares a player for the current item (its downloaded file, else its stream; video when
     * requested and the item has one) from its saved position, starts it when autoPlay is set, and
     * starts the playback service for the notification.
     */
    public void startPlayback() {
        // With a cast device connected the item plays there, from where it was left here.
        if (isCastConnected() && getCurrentItem() != null) {
            // pause saves the local position if something is active and pauses the local player,
            // so only the device plays.
            pause();
            // Preparing while the device loads the item (the player shows the device's name), then playing there
            setState(PlayerState.Preparing);
            getCurrentItem().cast();
            setState(PlayerState.Started);
            return;
        }
        // The player is built on the main looper, so a call from another thread reposts the whole
        // start to the main thread and returns at once.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(this::startPlayback);
            return;
        }
        PlaylistItem item = getCurrentItem();
        if (item == null) {
            return;
        }
        // Only one player exists at a time. The previous one and its listener go before the new
        // one is built.
        releasePlayer();
        hasVideo = item.getVideoMediaItem() != null;
        // For example, a video request for an item without video gives isVideo false and
        // isAudioOnly true.
        isVideo = videoRequested && hasVideo;
        showsVideo = isVideo;
        isAudioOnly = !isVideo;
        videoRendered = false;
        isPreparing = true;
        active = true;
        String source = isVideo ? item.getVideoUrlString() : item.getAudioSource();
        // A leading slash marks a downloaded file path, which is turned into a file URI for the
        // player.
        if (source != null && source.startsWith("/")) {
            source = android.net.Uri.fromFile(new File(source)).toString();
        }
        loadRemoteArtwork(item.getAlbumArtSource());
        // Each start gets a fresh tracking record, or none when tracking is off.
        item.playTrackingData = isPlayTrackingEnabled() ? new PlayTrackingData(item) : null;

        player = new SimpleExoPlayer.Builder(TheChurchApp.getAppContext()).setLooper(Looper.getMainLooper()).build();
        player.addListener(playerListener);
        player.setPlaybackParameters(new PlaybackParameters(playbackSpeed));
        // Starts at the saved position, with negative values clamped to 0.
        player.setMediaItem(com.google.android.exoplayer2.MediaItem.fromUri(source), Math.max(item.lastPlayedPosition, 0));
        player.setPlayWhenReady(autoPlay);
        // Set before prepare so the READY callback sees Preparing and moves on to Started or
        // Paused.
        setState(PlayerState.Preparing);
        player.prepare();

        // Started on every playback start; the notification comes from this service.
        TheChurchApp.getAppContext().startService(new Intent(TheChurchApp.getAppContext(), MediaPlaybackService.class));
    }

    public void play() {
        // With no player, play starts the current item from its saved position and turns autoPlay
        // on.
        if (player == null) {
            autoPlay = true;
            startPlayback();
        } else {
            // An ended item restarts from the beginning.
            if (player.getPlaybackState() == Player.STATE_ENDED) {
                player.seekTo(0);
            }
            player.play();
            // Before the player is ready the state stays Preparing, and the READY callback then
            // picks Started.
            if (isPrepared()) setState(PlayerState.Started);
        }
    }

    public void pause() {
        // Only an active state can pause, so a second pause is ignored.
        if (isPlaybackActive()) {
            // saveResumePosition saves only in Started, so it must run before the state becomes
            // Paused.
            saveResumePosition();
            if (player != null) player.pause();
            setState(PlayerState.Paused);
        }
    }

    public void stop() {
        // Saved before release because getPosition reads the live player.
        saveResumePosition();
        releasePlayer();
        setState(PlayerState.Stopped);
    }

    private Bitmap remoteArtwork = null;

    private void loadRemoteArtwork(String url) {
        remoteArtwork = null;
        // Only http URLs are fetched, on a new thread. File paths are decoded in getArtwork
        // instead.
        if (url != null && url.startsWith("http")) {
            new Thread(() -> {
                try (java.io.InputStream in = new java.net.URL(url).openStream()) {
                    remoteArtwork = BitmapFactory.decodeStream(in);
                } catch (java.io.IOException e) {
                    remoteArtwork = null;
                }
            }).start();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            // The listener goes before release, so the released player's callbacks do not reach
            // the controller.
            player.removeListener(playerListener);
            player.release();
            player = null;
        }
    }

    /**
     * Keeps where the current item was left before the player is stopped.
     */
    public void prepareStop() {
        saveResumePosition();
    }

    public void seekTo(int msec) {
        PlaylistItem item = getCurrentItem();
        if (item != null) {
            // Negative targets clamp to 0. For example, skipToPrevious at 10,000 ms targets -5,000
            // and seeks to 0.
            if (player != null) player.seekTo(Math.max(msec, 0));
            // The target is saved even with no player, so the next start begins there.
            setItemPosition(item, Math.max(msec, 0));
            for (AudioPlayerListener listener : new ArrayList<>(listeners)) {
                listener.onSeekComplete(this);
            }
        }
    }

    /**
     * Forward 15 seconds (the notification's and media buttons' "next").
     */
    public void skipToNext() {
        // For example, 50,000 ms seeks to 65,000 ms. The target is not limited to the duration
        // here.
        seekTo(getPosition() + SKIP_MSEC);
    }

    /**
     * Back 15 seconds (the notification's and media buttons' "previous").
     */
    public void skipToPrevious() {
        seekTo(getPosition() - SKIP_MSEC);
    }

    /**
     * Sends a "play" or "pause" event of the current item to play tracking.
     */
    public void reportAction(String action) {
        PlaylistItem item = getCurrentItem();
        if (isPlayTrackingEnabled() && item != null && item.playTrackingData != null) {
            item.playTrackingData.trackEvent(action, getPosition());
        }
    }

    /**
     * Saves the position of the item being played, and reports it to the listeners and play tracking; called from a
     * timer thread, it runs on the main thread, where the player is driven.
     */
    public void saveResumePosition() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(this::saveResumePosition);
            return;
        }
        PlaylistItem item = getCurrentItem();
        // Saves only while Started, which is why pause and stop call this before changing state.
        if (item != null && isPlaying()) {
            int position = getPosition();
            setItemPosition(item, position);
            for (AudioPlayerListener listener : new ArrayList<>(listeners)) {
                listener.onPositionChanged(item, position, getDuration());
            }
            if (isPlayTrackingEnabled() && item.playTrackingData != null) {
                item.playTrackingData.trackPlayPosition(position);
            }
            // The app's JS hears of the progress through its headless task, at the timer's pace
            TheChurchApp.getAppContext().startService(new Intent(TheChurchApp.getAppContext(), TrackMediaProgress.class)
                    .putExtras(Arguments.toBundle(PlaybackMapper.Companion.toPlaybackMap())));
        }
    }

    public MediaSessionCompat.Token getMediaSessionToken() {
        return mediaSessionManager.getMediaSession().getSessionToken();
    }

    /**
     * The current item's artwork for the notification: its downloaded file, else none.
     */
    public Bitmap getArtwork() {
        String source = getImageUrl();
        // A local file is decoded on each call. Otherwise the bitmap loadRemoteArtwork fetched is
        // returned, which is null until that fetch finishes.
        return (source != null && new File(source).exists()) ? BitmapFactory.decodeFile(source) : remoteArtwork;
    }

    public void seekToLive() {
        if (player != null) player.seekToDefaultPosition();
    }

    /**
     * Opens the player screen (MediaActivity) with a handler for the loaded playlist, which starts it.
     */
    public void showPlayer(Activity activity) {
        PlaylistHandler handler = PlaylistHandler.createHandlerForLoadedPlaylist();
        // A null handler means nothing opens.
        if (handler != null) {
            handler.autoPlay = autoPlay;
            // The handler takes the loaded playlist as a saved one, which it plays by this flag.
            handler.autoPlaySavedPlaylist = autoPlay;
            handler.navigate(activity, 0, 0);
        }
    }

    /**
     * Kept for this process's lifetime.
     */
    public ArrayList<PlaylistItem> getSavedPlaylist() {
        // Returns a copy, so callers cannot change the saved list.
        return savedPlaylist != null ? new ArrayList<>(savedPlaylist) : null;
    }

    public int getSavedPlaylistPosition() {
        return savedPlaylistPosition;
    }

    public boolean isSavedPlaylistVideo() {
        return savedPlaylistVideo;
    }

    public void resumeSavedPlaylist() {
        if (savedPlaylist != null) {
            // Goes through loadPlaylist, which also resets each item's media and saves the same
            // list again.
            loadPlaylist(savedPlaylist, savedPlaylistPosition, savedPlaylistVideo);
            startPlayback();
        }
    }

    // ======== Car media browser (CarPlayMediaService, MediaBrowserPackage) ========

    private static HeadlessMediaBrowserService mediaService = null;
    private final MediaSessionManager mediaSessionManager = new MediaSessionManager();

    public static boolean hasInstance() {
        return instance != null;
    }

    public boolean isActive() {
        return active;
    }

    public HeadlessMediaBrowserService getMediaService() {
        return mediaService;
    }

    /**
     * The playback service, as it is created.
     */
    public static void onMediaServiceCreated(HeadlessMediaBrowserService service) {
        mediaService = service;
    }

    public static void onMediaServiceDestroyed() {
        mediaService = null;
    }

    public MediaSessionManager getMediaSessionManager() {
        return mediaSessionManager;
    }

    public void fastForward() {
        skipToNext();
    }

    public void rewind() {
        skipToPrevious();
    }

    public boolean hasSavedPlaylist() {
        return savedPlaylist != null && !savedPlaylist.isEmpty();
    }

    public boolean canResumePlayback() {
        return getCurrentItem() != null;
    }

    public boolean hasNext() {
        // With index -1 and a non-empty list this is true, and playNext then plays the first item.
        return playlist != null && currentIndex + 1 < playlist.size();
    }

    public void playNext() {
        playItemAt(currentIndex + 1);
    }

    public boolean hasPrevious() {
        return playlist != null && currentIndex > 0;
    }

    public void playPrevious() {
        playItemAt(currentIndex - 1);
    }

    /**
     * The player's media session, as the car sees it.
     */
    public static class MediaSessionManager {
        private MediaSessionCompat mediaSession = null;

        public MediaSessionCompat getMediaSession() {
            if (mediaSession == null) {
                // Created and made active on first request, then kept for the manager's lifetime.
                mediaSession = new MediaSessionCompat(TheChurchApp.getAppContext(), "PlaybackController");
                mediaSession.setActive(true);
            }
            return mediaSession;
        }

        /**
         * Shows an error (its message and a PlaybackStateCompat error code) on the car's display.
         */
        public void setError(String key, int code) {
            // Nothing is shown until getMediaSession has created the session.
            if (mediaSession != null) {
                mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                        .setState(PlaybackStateCompat.STATE_ERROR, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0f)
                        .setErrorMessage(code, key)
                        .build());
            }
        }
    }

    public void removeLocalAudioItem(PlaylistItem item) {
        PlaylistItem current = getCurrentItem();
        // Stops only when the deleted item is the current one and its download is complete.
        if (current != null && current.matches(item) && current.isDownloadComplete()) {
            stop();
        }
        for (AudioPlayerListener listener : new ArrayList<>(listeners)) {
            listener.onLocalAudioItemDeleted(item, this);
        }
    }

    // ======== Saved positions ========

    /**
     * The saved copy of an item, as PlaylistItem.saveState() wrote it, or null.
     */
    public PlaylistItem loadPlaylistItem(String key) {
        // The key names a playlist-preferences entry. A null or unknown key gives null.
        String json = key != null ? TheChurchApp.getPlaylistPreferences().getString(key, null) : null;
        return json != null ? PlaylistUtil.getGsonBuilderForPlaylist().create().fromJson(json, PlaylistItem.class) : null;
    }

    /**
     * The saved play state of the item with this key (its position and media), or null.
     */
    public PlaylistItem getItemForKey(String key) {
        return loadPlaylistItem(key);
    }

    public void removePlayState(String key) {
        if (key != null) TheChurchApp.getPlaylistPreferences().edit().remove(key).commit();
    }

    public void setPlayPosition(String key, Integer msec) {
        if (msec != null) setSavedPosition(key, msec);
    }

    public void togglePlayPause() {
        if (isPlaying()) {
            // Pause is reported before pausing and play after playing, so each event carries the
            // position at the switch.
            reportAction(PlayTrackingData.EVENT_PAUSE);
            pause();
        } else {
            play();
            reportAction(PlayTrackingData.EVENT_PLAY);
        }
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isLoading() {
        // True while the current item prepares or while a playlist is being loaded.
        return getState() == PlayerState.Preparing || playlistLoading;
    }

    /**
     * Changes the position of a saved item; an item never saved has no position to change.
     */
    public void setSavedPosition(String key, int msec) {
        // Reads, changes and writes back the stored JSON; commit writes before returning.
        PlaylistItem saved = loadPlaylistItem(key);
        if (saved != null) {
            saved.lastPlayedPosition = msec;
            TheChurchApp.getPlaylistPreferences().edit()
                    .putString(key, PlaylistUtil.getGsonBuilderForPlaylist().create().toJson(saved)).commit();
        }
    }

    public void setItemPosition(PlaylistItem item, int msec) {
        item.lastPlayedPosition = msec;
        // Writes the item's own record, the one loadPlaylistItem reads back by key.
        item.saveState();
    }

    // ======== Player screen ========

    public boolean isError() {
        return state == PlayerState.Error;
    }

    /**
     * The player has the current item ready: playing, paused, seeking or played to the end.
     */
    public boolean isPrepared() {
        // PlaybackCompleted counts as prepared, so play() on an ended item seeks to 0 and moves to
        // Started.
        return state == PlayerState.Prepared || state == PlayerState.Started || state == PlayerState.Paused
                || state == PlayerState.Seeking || state == PlayerState.PlaybackCompleted;
    }

    public boolean isLocalPlayback() {
        return !isCastConnected();
    }

    public boolean areSubtitlesEnabled() {
        return subtitlesEnabled;
    }

    /**
     * The captions switch of the bottom controls.
     */
    public void setSubtitlesEnabled(boolean enabled) {
        subtitlesEnabled = enabled;
        notifyChange();
    }

    /**
     * The black shutter covers the video until its first frame is drawn.
     */
    public boolean isShutterHidden() {
        return !showsVideo || videoRendered;
    }

    public void setVideoRendered(boolean rendered) {
        videoRendered = rendered;
        notifyChange();
    }

    /**
     * In picture-in-picture the controls are locked: hidden, and the layout is not rebuilt.
     */
    public boolean isControlsLocked() {
        return pictureInPicture;
    }

    public SimpleExoPlayer getPlayer() {
        return player;
    }

    public float getPlaybackSpeed() {
        return playbackSpeed;
    }

    public void setPlaybackSpeed(float speed) {
        playbackSpeed = speed;
        // The speed is stored even with no player, so the next one built in startPlayback uses it.
        if (player != null) player.setPlaybackParameters(new PlaybackParameters(speed));
        notifyPropertyChanged(BR.speed);
    }

    // ======== Picture-in-picture ========

    public void setPictureInPicture(boolean pictureInPicture) {
        this.pictureInPicture = pictureInPicture;
        notifyPropertyChanged(BR.pictureInPictureActive);
    }

    /**
     * Only video that is playing goes to picture-in-picture.
     */
    public boolean canEnterPictureInPicture() {
        // Picture-in-picture needs API level 26 (Android O) or later.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !pictureInPicture && isVideo && isPlaying();
    }

    public void enterPictureInPicture(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.enterPictureInPictureMode(new PictureInPictureParams.Builder().build());
        }
    }

    public interface AudioPlayerListener {
        void onLocalAudioItemDeleted(PlaylistItem item, PlaybackController controller);

        void onSeekComplete(PlaybackController controller);

        void onBufferedChanged(int percent);

        void onPositionChanged(PlaylistItem item, int position, int duration);

        void onPlayerStateChanged(PlayerState state);

        void onScan(PlaybackController controller);

        default void onPlaybackComplete(PlaylistItem item) {
        }
    }
}
