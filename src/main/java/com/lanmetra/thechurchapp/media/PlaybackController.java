package com.lanmetra.thechurchapp.media;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.os.Build;

import androidx.databinding.BaseObservable;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistUtil;
import com.lanmetra.util.PlayerState;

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

    private PlayerState state = PlayerState.Idle;
    private ArrayList<PlaylistItem> playlist = null;
    private int currentIndex = -1;
    private boolean pictureInPicture = false;

    /**
     * The last playlist loaded, kept so the player can return to it.
     */
    private ArrayList<PlaylistItem> savedPlaylist = null;
    private int savedPlaylistPosition = 0;
    private boolean savedPlaylistVideo = false;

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

    // ======== State ========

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
        // TODO(CAST) a cast session is connected
        return false;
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
        // TODO(MEDIA) prepare the player for the current item and start it when autoPlay is set
    }

    public void play() {
        // TODO(MEDIA) start or resume the current item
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
