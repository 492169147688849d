package com.lanmetra.thechurchapp.media;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.databinding.BaseObservable;

import com.lanmetra.thechurchapp.BR;
import com.lanmetra.thechurchapp.R;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistUtil;
import com.lanmetra.util.PlayerState;

import exo.VideoPlayer;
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
     * Binding id of pictureInPictureActive (BR 11), which MediaControlsView observes.
     */
    private static final int BR_PICTURE_IN_PICTURE_ACTIVE = 11;

    private static PlaybackController instance = null;
    private static final ArrayList<AudioPlayerListener> listeners = new ArrayList<>();

    public boolean active = false;
    public boolean keepAlive = false;
    public boolean isVideo = false;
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

    // TODO(MEDIA) set from the current item and the player as playback starts
    public boolean hasVideo = false;
    public boolean isAudioOnly = false;
    public boolean showsVideo = false;
    public boolean isPreparing = false;
    public boolean giveButtonHidden = false;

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
        // TODO(MEDIA) keep persistent listeners when the player is cleared (PlaylistLibrary passes true)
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
        if (instance != null) {
            instance.stop();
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
            instance.currentIndex = current != null ? instance.playlist.indexOf(current) : -1;
            instance.notifyChange();
        }
    }

    // ======== State ========

    private void setState(PlayerState newState) {
        state = newState;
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
        // TODO(MEDIA) buffering reported by the player
        return false;
    }

    /**
     * Playing, preparing or seeking: the screen stays on.
     */
    public boolean isPlaybackActive() {
        return state == PlayerState.Started || state == PlayerState.Preparing || state == PlayerState.Seeking;
    }

    public void syncState() {
        // TODO(MEDIA) read the state of the player and its media session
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
        return casting.ImageSizes.getConnectedDeviceName() != null;
    }

    public boolean isPlayTrackingEnabled() {
        // TODO(MEDIA) play tracking setting of the app
        return false;
    }

    public boolean isLiveStream() {
        // TODO(MEDIA) live stream reported by the player
        return false;
    }

    public boolean isSeekable() {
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
        return item != null ? (int) item.getDurationMsec() : 0;
    }

    /**
     * Milliseconds; the last saved position of the current item until the player reports one.
     */
    public int getPosition() {
        // TODO(MEDIA) position of the player
        PlaylistItem item = getCurrentItem();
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
        if (playlist != null && index >= 0 && index < playlist.size()) {
            currentIndex = index;
            notifyChange();
            startPlayback();
        }
    }

    public boolean isItemPlaying(PlaylistItem item) {
        PlaylistItem current = getCurrentItem();
        return isPlaying() && current != null && current.matches(item);
    }

    /**
     * An index outside the list selects the first item. The items choose their audio or video
     * media again for the requested mode.
     */
    public void loadPlaylist(List<PlaylistItem> items, int index, boolean video) {
        playlist = items != null ? new ArrayList<>(items) : null;
        currentIndex = (playlist == null || playlist.isEmpty()) ? -1 : (index >= 0 && index < playlist.size() ? index : 0);
        videoRequested = video;
        videoMode = video;
        if (playlist != null) {
            for (PlaylistItem item : playlist) {
                item.resetActiveMediaItem();
            }
            savedPlaylist = new ArrayList<>(playlist);
            savedPlaylistPosition = currentIndex;
            savedPlaylistVideo = video;
        }
        notifyChange();
    }

    public void startPlayback() {
        // With a cast device connected the item plays there, from where it was left here.
        if (isCastConnected() && getCurrentItem() != null) {
            pause();
            getCurrentItem().cast();
            notifyChange();
            return;
        }
        // TODO(MEDIA) prepare the player for the current item and start it when autoPlay is set
    }

    public void play() {
        // TODO(MEDIA) start or resume the current item
    }

    public void pause() {
        // TODO(MEDIA) pause the player
        if (isPlaybackActive()) {
            saveResumePosition();
            setState(PlayerState.Paused);
        }
    }

    public void stop() {
        // TODO(MEDIA) stop and release the player
        saveResumePosition();
        setState(PlayerState.Stopped);
    }

    /**
     * Keeps where the current item was left before the player is stopped.
     */
    public void prepareStop() {
        saveResumePosition();
    }

    public void seekTo(int msec) {
        // TODO(MEDIA) move the player to the position
        PlaylistItem item = getCurrentItem();
        if (item != null) {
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
     * Saves the position of the item being played; called from a timer thread.
     */
    public void saveResumePosition() {
        PlaylistItem item = getCurrentItem();
        if (item != null && isPlaying()) {
            setItemPosition(item, getPosition());
        }
    }

    public MediaSessionCompat.Token getMediaSessionToken() {
        // TODO(MEDIA) the token of the player's media session
        return null;
    }

    /**
     * The current item's artwork for the notification: its downloaded file, else none.
     */
    public Bitmap getArtwork() {
        // TODO(MEDIA) remote artwork, loaded when the item starts
        String source = getImageUrl();
        return (source != null && new File(source).exists()) ? BitmapFactory.decodeFile(source) : null;
    }

    public void seekToLive() {
        // TODO(MEDIA) move a live stream to its live edge
    }

    public void showPlayer(Activity activity) {
        // TODO(MEDIA) open the player screen for the current playlist
    }

    public ArrayList<PlaylistItem> getSavedPlaylist() {
        // TODO(MEDIA) keep the saved playlist across restarts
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
            // TODO(MEDIA) the media session of the player, created with the playback service
            return mediaSession;
        }

        /**
         * Shows an error (its message and a PlaybackStateCompat error code) on the car's display.
         */
        public void setError(String key, int code) {
            if (mediaSession != null) {
                mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                        .setState(PlaybackStateCompat.STATE_ERROR, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0f)
                        .setErrorMessage(code, key)
                        .build());
            }
        }
    }

    public void removeLocalAudioItem(PlaylistItem item) {
        // TODO(MEDIA) stop playing the item when its local file is the one playing
        for (AudioPlayerListener listener : new ArrayList<>(listeners)) {
            listener.onLocalAudioItemDeleted(item, this);
        }
    }

    // ======== Saved positions ========

    /**
     * The saved copy of an item, as PlaylistItem.saveState() wrote it, or null.
     */
    public PlaylistItem loadPlaylistItem(String key) {
        String json = key != null ? TheChurchApp.getPlaylistPreferences().getString(key, null) : null;
        return json != null ? PlaylistUtil.getGsonBuilderForPlaylist().create().fromJson(json, PlaylistItem.class) : null;
    }

    /**
     * Changes the position of a saved item; an item never saved has no position to change.
     */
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
        // TODO(MEDIA) pause when playing, else play
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        // TODO(MEDIA) the player screen's paused state
        this.paused = paused;
    }

    public boolean isLoading() {
        return getState() == PlayerState.Preparing;
    }

    public void setSavedPosition(String key, int msec) {
        PlaylistItem saved = loadPlaylistItem(key);
        if (saved != null) {
            saved.lastPlayedPosition = msec;
            TheChurchApp.getPlaylistPreferences().edit()
                    .putString(key, PlaylistUtil.getGsonBuilderForPlaylist().create().toJson(saved)).commit();
        }
    }

    public void setItemPosition(PlaylistItem item, int msec) {
        item.lastPlayedPosition = msec;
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
        return state == PlayerState.Prepared || state == PlayerState.Started || state == PlayerState.Paused
                || state == PlayerState.Seeking || state == PlayerState.PlaybackCompleted;
    }

    public boolean isLocalPlayback() {
        return !isCastConnected();
    }

    public boolean areSubtitlesEnabled() {
        // TODO(MEDIA) the captions switch of the bottom controls (binding variable captionsEnabled)
        return false;
    }

    /**
     * The black shutter covers the video until its first frame is drawn.
     */
    public boolean isShutterHidden() {
        return !hasVideo || videoRendered;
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

    public VideoPlayer getPlayer() {
        // TODO(MEDIA) the player of the current video item, created when its playback starts
        return null;
    }

    public float getPlaybackSpeed() {
        return playbackSpeed;
    }

    public void setPlaybackSpeed(float speed) {
        // TODO(MEDIA) apply the speed to the player
        playbackSpeed = speed;
        notifyPropertyChanged(BR.speed);
    }

    // ======== Picture-in-picture ========

    public void setPictureInPicture(boolean pictureInPicture) {
        this.pictureInPicture = pictureInPicture;
        notifyPropertyChanged(BR_PICTURE_IN_PICTURE_ACTIVE);
    }

    /**
     * Only video that is playing goes to picture-in-picture.
     */
    public boolean canEnterPictureInPicture() {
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
