/*
 * Keeps the library of playlist items saved for offline listening: an ordered list, a map from
 * audio URL string to item, and a copy stored in default shared preferences as Base64-encoded
 * JSON. One private instance is built when the class is first used; it restores the saved list,
 * registers as an audio player listener and schedules a restart of unfinished downloads after 30
 * seconds. downloadItem queues the album art and audio through DownloadManager with that instance
 * as listener, and its callbacks update the item's download state, save, send a local broadcast
 * keyed by the audio URL and notify listeners. The map is rebuilt only in notifyLibraryChanged, so
 * every change to the list must be followed by that call before lookups see it. A one-time
 * background migration moves legacy file paths while download restarts are held back.
 */
package com.lanmetra.thechurchapp.handlers.playlist;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.media.PlaybackController;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.FileUtil;
import com.lanmetra.util.NetworkUtils;
import com.lanmetra.util.PlayerState;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import com.lanmetra.thechurchapp.R;

import http.DownloadManager;

/**
 * PlaylistLibrary is a static class responsible for the downloading of media items that
 * are saved for offline viewing.
 */
public class PlaylistLibrary implements DownloadManager.DownloadListener, PlaybackController.AudioPlayerListener {

    private static final String TAG = "PlaylistLibrary";

    /**
     * Lookup by audio URL string, rebuilt wholesale from playlistItems in notifyLibraryChanged; if
     * two items share a URL the later one in the list wins.
     */
    private static HashMap<String, PlaylistItem> itemMap = new HashMap<>();
    /**
     * Ordered library, newest first; this order is what saveState persists and what moveItem
     * edits.
     */
    private static ArrayList<PlaylistItem> playlistItems = new ArrayList<>();
    /**
     * Registered observers; addListener refuses duplicates, so each listener is called once per
     * event.
     */
    private static ArrayList<Listener> listeners = new ArrayList<Listener>();

    /**
     * Shared preferences key holding the Base64 library written by saveState and read by
     * restoreState.
     */
    private static final String MEDIA_LIBRARY_FILE_NAME = "AudioTrackDownloadManager";
    /**
     * Subdirectory name handed to DownloadManager.getDownloadPath for every file this class
     * downloads.
     */
    private static final String PLAYLIST_ITEM_DOWNLOAD_DIR_NAME = "AudioTrack";
    /**
     * Shared preferences flag; once true, checkAndMigrateMediaDownloads does nothing.
     */
    private static final String PLAYLIST_ITEM_MIGRATION_COMPLETED_KEY = "TCA_3_3_7_AUDIOTRACK_MIGRATION_COMPLETED";

    /**
     * 30000 ms, that is 30 seconds, used both for the first restart and for each retry while
     * restarts are suppressed.
     */
    private static final long RESTART_DOWNLOAD_DELAY = 30000;

    /**
     * While true, restartDownloads only reschedules itself; set when a migration starts and
     * cleared in the migration task's onPostExecute.
     */
    private static boolean restartDownloadsSuppressed = false;

    /**
     * Extra in the broadcast intent carrying the item's audio URL string.
     */
    public static final String DOWNLOAD_KEY = "downloadKey";

    public static final String SHARING_KEY_MEDIA_PLAYER = "SharingDataAudioPlayer";
    /**
     * Prefix of the per-item sharing data key, joined to the audio URL with a dash by
     * getSharingDataKey.
     */
    public static final String SHARING_KEY_ITEM = "SharingDataTrack";

    /**
     * Action of the local broadcast sent on every state change of an item.
     */
    public static final String EVENT_TAG = "mediaDownloadEvent";

    /**
     * Assigned during class initialisation, so the constructor runs the first time any static
     * member of this class is touched.
     */
    private static PlaylistLibrary instance = new PlaylistLibrary();

    /**
     * Wall-clock time in ms of the last saveState; onPositionChanged uses it to throttle saves and
     * 0 makes the next position update save at once.
     */
    private long lastStateSavedTimestamp = 0;

    /**
     * This will ensure a single instance of this class.
     */
    private PlaylistLibrary() {
        // The list and map are filled before the instance starts receiving player callbacks.
        restoreState();
        PlaybackController.addAudioPlayerListener(this, true);

        // A Handler built without a Looper uses the current thread's Looper, so the class must
        // first be touched on a thread that has one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                restartDownloads();
            }
        }, RESTART_DOWNLOAD_DELAY);
    }

    /**
     * Adds a listener.
     *
     * @param listener The listener
     */
    public static void addListener(Listener listener) {
        // contains uses equals, so a listener equal to one already registered is ignored.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * An interface for any objects that want to be notified when new PlaylistItems are added.
     */
    public interface Listener {
        void onItemUpdated(PlaylistItem item);
        void onLibraryChanged();
    }

    /**
     * Returns the live list, not a copy; the migration fragment reads its size for the dialog
     * maximum.
     */
    static ArrayList<PlaylistItem> getPlaylistItems() {
        return playlistItems;
    }

    /**
     * Receivers tell items apart by the audio URL extra, so they can look the item up with
     * getItem.
     */
    private void broadcastState(PlaylistItem playlistItem) {
        Intent intent = new Intent(EVENT_TAG);
        intent.putExtra(DOWNLOAD_KEY, playlistItem.getAudioUrlString());
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).sendBroadcast(intent);
    }

    @Override
    public void onBufferedChanged(int position) { }

    @Override
    public void onLocalAudioItemDeleted(PlaylistItem item, PlaybackController controller) { }

    /**
     * Dispatches an event to the listeners saying that a playlist item was updated.
     *
     * @param item The altered item.
     */
    private void notifyItemUpdated(PlaylistItem item) {
        // Null entries are skipped here, unlike in notifyLibraryChanged.
        for (Listener listener : listeners) {
            if (listener != null) listener.onItemUpdated(item);
        }
    }

    static void setRestartDownloadsSuppressed(boolean suppressed) {
        restartDownloadsSuppressed = suppressed;
    }

    /**
     * Migrates downloaded files that still use legacy file paths.
     */
    @SuppressLint("StaticFieldLeak")
    public static void checkAndMigrateMediaDownloads(final Activity activity) {
        // Runs only while the flag is unset and storage write permission is granted; if no item
        // has legacy paths the flag is set right away at the end.
        final SharedPreferences sharedPreferences = TheChurchApp.getDefaultPreferences();
        if (!sharedPreferences.getBoolean(PLAYLIST_ITEM_MIGRATION_COMPLETED_KEY, false) &&
                TheChurchApp.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Check if there are any files in the playlist items that need to be migrated.
            boolean hasLegacyDownloads = false;
            for (PlaylistItem playlistItem : playlistItems) {
                if (PlaylistUtil.hasLegacyFilePaths(playlistItem)) {
                    hasLegacyDownloads = true;
                    break;
                }
            }
            if (hasLegacyDownloads) {
                // With a null activity the fragment lookup is skipped and migration runs without a
                // dialog; if the fragment is already attached a migration is taken to be running
                // and nothing is started.
                if (activity == null || activity.getFragmentManager().findFragmentByTag(DownloadMigrationFragment.TAG) == null) {
                    // Suppress re-downloading of the media items and show the progress dialog for the migration process.
                    restartDownloadsSuppressed = true;
                    // A dialog is shown only for more than one item, so a single-item library
                    // migrates silently.
                    if (playlistItems.size() > 1 && activity != null) {
                        DownloadMigrationFragment migrationFragment = new DownloadMigrationFragment();
                        migrationFragment.setCancelable(false);
                        migrationFragment.show(activity.getFragmentManager(), DownloadMigrationFragment.TAG);
                    }

                    // The task walks a copy taken here, on the main thread that changes the library.
                    final List<PlaylistItem> items = new ArrayList<>(playlistItems);
                    AsyncTask<Void, Integer, Void> task = new AsyncTask<Void, Integer, Void>() {
                        @Override
                        protected Void doInBackground(Void... voids) {
                            // Perform the migration process.
                            try {
                                // Iterates the snapshot, so items added or removed on the main
                                // thread during migration are not seen.
                                for (PlaylistItem playlistItem : items) {
                                    PlaylistUtil.migrateLegacyFilePaths(playlistItem);
                                    // Progress is 1-based, e.g. finishing the third item publishes
                                    // 3, matching the dialog maximum set to the library size.
                                    publishProgress(items.indexOf(playlistItem) + 1);
                                }

                                // Check to see whether there is a legacy directory with the
                                // friendly name still present, and delete it if it is.
                                File legacyDirectory = PlaylistUtil.getLegacyDirectoryWithFriendlyName();
                                if (legacyDirectory != null) {
                                    // Files are deleted first because File.delete cannot remove a
                                    // directory that still has entries.
                                    for (File f : legacyDirectory.listFiles()) {
                                        f.delete();
                                    }
                                    legacyDirectory.delete();
                                }

                                SharedPreferences sharedPreferences = TheChurchApp.getDefaultPreferences();
                                // Reached only if every step above succeeded; after an exception
                                // the flag stays false and migration runs again on the next call.
                                sharedPreferences.edit().putBoolean(PLAYLIST_ITEM_MIGRATION_COMPLETED_KEY, true).apply();
                            } catch (Exception ex) {
                                Log.e(TAG, "Audio download migration interrupted: " + ex.getMessage());
                            }

                            return null;
                        }

                        @Override
                        protected void onProgressUpdate(Integer... values) {
                            // The fragment is found through whichever activity is current now
                            // rather than the one passed in, so progress reaches the dialog even
                            // if the activity changed.
                            Activity currentActivity = TheChurchApp.getCurrentActivity();
                            if (currentActivity != null) {
                                DownloadMigrationFragment migrationFragment = (DownloadMigrationFragment) currentActivity.getFragmentManager().findFragmentByTag(DownloadMigrationFragment.TAG);
                                if (migrationFragment != null && migrationFragment.getProgressDialog() != null) {
                                    migrationFragment.getProgressDialog().setProgress(values[0]);
                                }
                            }
                        }

                        @Override
                        protected void onPostExecute(Void o) {
                            // Allow the downloads to restart now.
                            setRestartDownloadsSuppressed(false);

                            Activity currentActivity = TheChurchApp.getCurrentActivity();
                            if (currentActivity != null) {
                                DownloadMigrationFragment migrationFragment = (DownloadMigrationFragment) currentActivity.getFragmentManager().findFragmentByTag(DownloadMigrationFragment.TAG);
                                // The fragment is dismissed only while its dialog is showing.
                                if (migrationFragment != null && migrationFragment.getProgressDialog() != null && migrationFragment.getProgressDialog().isShowing()) {
                                    migrationFragment.dismiss();
                                }
                            }
                        }
                    };
                    // Runs on the thread pool rather than the default serial executor, so it is
                    // not queued behind other AsyncTasks.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    return;
                } else {
                    // Progress dialog is already being shown, don't continue.
                    return;
                }
            }

            // No legacy paths were found, so the migration is marked done without running a task.
            sharedPreferences.edit().putBoolean(PLAYLIST_ITEM_MIGRATION_COMPLETED_KEY, true).apply();
        }
    }

    /**
     * Items in ONLINE_FILE or UNKNOWN match no case and are left untouched; with batch true the
     * caller must call notifyLibraryChanged and saveState afterwards, or the map and saved copy
     * keep the removed item.
     */
    public static void deleteItem(PlaylistItem item, boolean batch) {
        switch (item.downloadState) {
            case DOWNLOAD_IN_PROGRESS:
            case DOWNLOAD_PENDING:
                // A pending or running download is only cancelled here; the item stays in the
                // library until onDownloadCancelled marks it DELETED and calls back into this
                // method.
                if (!DownloadManager.hasDownload(NetworkUtils.urlToString(item.getAudioUrl(), null))) {
                    // If the item is not actually downloading, then treat it as if the state was not set and delete it.
                    item.downloadState = PlaylistItem.DownloadState.DELETED;
                    // The recursion lands in the removal branch because the state is now DELETED.
                    deleteItem(item, batch);
                } else {
                    DownloadManager.remove(NetworkUtils.urlToString(item.getAudioUrl(), null));
                }
                break;
            case DOWNLOAD_COMPLETE:
            case DOWNLOAD_FAILED:
            case DELETED:
                // Need to make sure we have it first.
                String key = getItemKey(item);
                // Items not in the map, including ones removed in an earlier batch call that was
                // not followed by notifyLibraryChanged, are ignored.
                if (itemMap.containsKey(key)) {
                    // Remove the item from the library and from the player
                    playlistItems.remove(item);
                    PlaybackController.getInstance().removeLocalAudioItem(item);

                    // Dispatch library changed event if applicable
                    if (!batch) {
                        notifyLibraryChanged();
                        saveState();
                    }

                    // The broadcast goes out before the files and offline data are cleared.
                    instance.broadcastState(item);

                    // Delete any saved sharing data
                    String sharingDataKey = getSharingDataKey(item);
                    removeSavedSharingData(sharingDataKey);

                    // Delete the downloaded files
                    FileUtil.delete(item.downloadedFilePath);
                    FileUtil.delete(item.getAudioMediaItemImageDownloadPath());
                    item.clearOfflineData();
                }
                break;
        }
    }

    /**
     * This will return whether or not we were able to queue up the download.
     *
     * @param item The media item
     * @return true or false
     */
    public static boolean downloadItem(PlaylistItem item) {
        // Returns false for null, when DownloadManager cannot download (after a toast), when the
        // URL is already in the library, or when the state is neither ONLINE_FILE nor UNKNOWN.
        if (item == null) return false;

        // Need to make sure we don't already have it first.
        String key = getItemKey(item);

        if (!DownloadManager.canDownload()) {
            item.showToastUnableToDownload();
            return false;
        }

        if (!itemMap.containsKey(key) &&
                (item.downloadState == PlaylistItem.DownloadState.ONLINE_FILE ||
                        item.downloadState == PlaylistItem.DownloadState.UNKNOWN)) {

            // Tag the app, if not a container app
            if (!StringUtils.isNotEmpty(item.appTitle) && !ApplicationInstance.getCurrentInstance().isContainerApp()) {
                // The title is filled only when empty and the app is not a container app.
                item.appTitle = ApplicationInstance.getCurrentInstance().getConstant("title");
            }

            item.downloadState = PlaylistItem.DownloadState.DOWNLOAD_PENDING;
            playlistItems.add(0, item); // Always add new ones to the beginning
            // The map is rebuilt before the broadcast so receivers calling getItem find the new
            // entry.
            notifyLibraryChanged();
            instance.broadcastState(item);

            // Add image
            String imageUrl = NetworkUtils.urlToString(item.getAlbumArtUrl(), null);
            // Album art is queued before the audio when the item has an art URL.
            if (imageUrl != null) load(imageUrl, item);

            // Add file
            load(item.getAudioUrlString(), item);

            // Save the state immediately.
            saveState();

            // Save the sharing data
            SharingData sharingData = item.sharingData;
            String sharingDataKey = getSharingDataKey(item);
            // saveSharingData stores nothing when the item has no sharing data.
            saveSharingData(sharingDataKey, sharingData);

            return true;
        }

        return false;
    }

    /**
     * Returns the library's stored instance when the URL is known, so callers see its download
     * state; otherwise the argument itself.
     */
    public static PlaylistItem getItem(PlaylistItem item) {
        PlaylistItem realItem = getItem(getItemKey(item));
        if (realItem != null) return realItem;
        return item;
    }

    /**
     * Gets the item with a certain key.
     * In this case, the key will be the URL string.
     *
     * @param key The key of the item
     * @return The item.  If it isn't in the library, this will return null.
     */
    public static PlaylistItem getItem(String key) {
        // Null keys and unknown keys both return null.
        if (key != null) {
            if (itemMap.containsKey(key)) {
                PlaylistItem decoratedItem = itemMap.get(key);
                if (decoratedItem != null) {
                    // Called on the stored item on every lookup before it is returned.
                    decoratedItem.resetActiveMediaItem();
                }
                return decoratedItem;
            }
        }

        return null;
    }

    /**
     * The key is the full audio URL string; items without an audio URL get null.
     */
    private static String getItemKey(PlaylistItem item) {
        if (item != null && item.getAudioUrl() != null) {
            return item.getAudioUrl().toString();
        }

        return null;
    }

    public static List<PlaylistItem> getItems() {
        // Live list; callers that change it must call notifyLibraryChanged and saveState
        // themselves.
        return playlistItems;
    }

    public static SharingData getSavedSharingData(String key) {
        if (StringUtils.isNotEmpty(key)) {
            // Restore the sharing data.
            SharedPreferences sharedPreferences = TheChurchApp.getDefaultPreferences();
            String saved = sharedPreferences.getString(key, null);
            if (saved != null) {
                // Reverses saveSharingData: Base64 text back to bytes, then to a string parsed by
                // SharingData.
                String rawString = new String(Base64.decode(saved, Base64.DEFAULT));
                return SharingData.parse(rawString);
            }
        }

        return null;
    }

    public static String getSharingDataKey(PlaylistItem item) {
        if (item != null && item.getAudioUrl() != null) {
            // E.g. audio URL "u" gives the key "SharingDataTrack-u".
            return String.format("%s-%s", SHARING_KEY_ITEM, item.getAudioUrlString());
        }

        return null;
    }

    /**
     * Check to see if we have completely downloaded any audio tracks
     *
     * @return true if any item has finished downloading
     */
    public static boolean hasCompletedDownloads() {
        // Stops at the first item in DOWNLOAD_COMPLETE.
        for (PlaylistItem item : playlistItems) {
            if (item.downloadState == PlaylistItem.DownloadState.DOWNLOAD_COMPLETE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads a url onto disk.
     *
     * @param url     The url
     * @param context The context
     */
    public static void load(String url, Object context) {
        // The context object comes back in every DownloadManager callback, and all callbacks here
        // cast it to PlaylistItem, so callers must pass one.
        String filePath = DownloadManager.getDownloadPath(PLAYLIST_ITEM_DOWNLOAD_DIR_NAME, url);
        DownloadManager.startDownload(url, context, instance, filePath);
    }

    /**
     * Moves a playlist item to a different position.
     *
     * @param oldPosition The old position
     * @param newPosition The new position
     */
    public static void moveItem(int oldPosition, int newPosition) {
        // newPosition counts after the removal: for [A,B,C], moving 0 to 2 gives [B,C] then
        // [B,C,A]; an out-of-range index throws IndexOutOfBoundsException. Listeners are not
        // notified.
        PlaylistItem movedItem = playlistItems.remove(oldPosition);
        playlistItems.add(newPosition, movedItem);
        saveState();
    }

    public static void notifyLibraryChanged() {
        // The whole map is rebuilt from the list, so removals and additions made directly on the
        // list take effect here.
        itemMap.clear();
        for (PlaylistItem playlistItem : playlistItems) {
            itemMap.put( getItemKey(playlistItem), playlistItem );
        }

        for (Listener listener : listeners) {
            listener.onLibraryChanged();
        }
    }

    public static void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public static void removeSavedSharingData(String key) {
        if (StringUtils.isNotEmpty(key)) {
            // Remove the saved sharing data.
            SharedPreferences sharedPreferences = TheChurchApp.getDefaultPreferences();
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove(key);
            // commit writes synchronously on the calling thread.
            editor.commit();
        }
    }

    /**
     * If anything changed while the program wasn't running, resolve the download states of all
     * the playlist items.
     *
     * @param item The playlist item
     */
    public static void resolveDownloadState(PlaylistItem item) {
        if (item != null) {
            String key = getItemKey(item);
            // Only UNKNOWN is changed: an item in the library becomes DOWNLOAD_COMPLETE, any other
            // becomes ONLINE_FILE.
            if (item.downloadState == PlaylistItem.DownloadState.UNKNOWN) {
                if (itemMap.containsKey(key)) {
                    item.downloadState = PlaylistItem.DownloadState.DOWNLOAD_COMPLETE;
                } else {
                    item.downloadState = PlaylistItem.DownloadState.ONLINE_FILE;
                }
            }
        }
    }

    /**
     * Restarts any downloads that have failed or are incomplete.
     */
    public static void restartDownloads() {
        // Without a network nothing happens and no retry is scheduled; the next restart needs
        // another call.
        if (NetworkUtils.isNetworkAvailable()) {
            // During a migration the method keeps rescheduling itself every 30 seconds until the
            // flag is cleared.
            if (restartDownloadsSuppressed == true) {
                // Setup another restart cycle.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        restartDownloads();
                    }
                }, RESTART_DOWNLOAD_DELAY);

                return;
            }

            Log.d(TAG, "Restarting old downloads");
            for (PlaylistItem playlistItem : playlistItems) {
                // Try and restart album art.
                if (playlistItem.getAlbumArtUrl() != null) {
                    // Verify it is downloaded.
                    if (((playlistItem.downloadState == PlaylistItem.DownloadState.DOWNLOAD_PENDING ||
                            playlistItem.downloadState == PlaylistItem.DownloadState.DOWNLOAD_COMPLETE) &&
                            (!FileUtil.exists(playlistItem.getAlbumArtSource()) || FileUtil.getSize(playlistItem.getAlbumArtSource()) == 0))
                            || playlistItem.downloadState == PlaylistItem.DownloadState.DOWNLOAD_FAILED) {
                        // Art is refetched when a pending or complete item has no art file or an
                        // empty one, or when the item failed.
                        load(NetworkUtils.urlToString(playlistItem.getAlbumArtUrl(), null), playlistItem);
                    }
                }

                // Try and restart audio.
                if (playlistItem.getAudioUrl() != null) {
                    // Verify it is downloaded.
                    if (((playlistItem.downloadState == PlaylistItem.DownloadState.DOWNLOAD_PENDING ||
                            playlistItem.downloadState == PlaylistItem.DownloadState.DOWNLOAD_IN_PROGRESS) &&
                            !DownloadManager.isDownloadQueued(playlistItem.getAudioUrl().toString())) ||
                            ((playlistItem.downloadState == PlaylistItem.DownloadState.DOWNLOAD_COMPLETE) &&
                            (FileUtil.getSize(playlistItem.getAudioSource()) == 0)) ||
                            (playlistItem.downloadState == PlaylistItem.DownloadState.DOWNLOAD_FAILED)) {
                        // Audio is refetched when a pending or running item is not in
                        // DownloadManager's queue, a complete item has an empty file, or the item
                        // failed; any partial file and its path are discarded first.
                        FileUtil.delete(playlistItem.downloadedFilePath);
                        playlistItem.downloadedFilePath = null;

                        playlistItem.downloadState = PlaylistItem.DownloadState.DOWNLOAD_PENDING;
                        load(playlistItem.getAudioUrl().toString(), playlistItem);
                    }
                }
            }
        }
    }

    private static void restoreState() {
        // Restore the state.
        SharedPreferences sharedPreferences = TheChurchApp.getDefaultPreferences();
        String saved = sharedPreferences.getString(MEDIA_LIBRARY_FILE_NAME, null);
        if (saved != null) {
            // Decodes the Base64 stored by saveState; legacy XML is still accepted, anything else
            // is read as JSON.
            String rawString = new String(Base64.decode(saved, Base64.DEFAULT));
            List<PlaylistItem> playlistItems;

            playlistItems = new ArrayList<>();
            if (StringUtils.isXml(rawString)) {
                playlistItems.addAll(PlaylistUtil.deserializePlaylistFromLegacyXML(rawString));
            }
            else {
                playlistItems.addAll(PlaylistUtil.playlistFromJson(rawString));
            }

            // The local list is built fully before the static list's contents are replaced.
            PlaylistLibrary.playlistItems.clear();
            PlaylistLibrary.playlistItems.addAll(playlistItems);
        }

        Log.d(TAG, String.format(Locale.US, "There were %d playlist items restored from saved state.",
                playlistItems.size()));

        // Rebuilds the map so lookups work as soon as the instance exists.
        notifyLibraryChanged();
    }

    public static void saveSharingData(String key, SharingData sharingData) {
        // Nothing is stored when the key is empty, the data is null or it holds no data.
        if (StringUtils.isNotEmpty(key) && sharingData != null && sharingData.hasData()) {
            String rawString = SharingData.serialize(sharingData);

            // Save the sharing data.
            SharedPreferences sharedPreferences = TheChurchApp.getDefaultPreferences();
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(key, Base64.encodeToString(rawString.getBytes(), Base64.DEFAULT));
            editor.commit();
        }
    }

    /**
     * Serialises the whole list on every call and commits synchronously on the calling thread.
     */
    public static void saveState() {
        Log.d(TAG, String.format(Locale.US, "saveState: There are %d playlist items being saved to current saved state.",
                playlistItems.size()));

        // Save the state.
        String playlistItemsJson = PlaylistUtil.playlistToJson(playlistItems);
        SharedPreferences sharedPreferences = TheChurchApp.getDefaultPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(MEDIA_LIBRARY_FILE_NAME, Base64.encodeToString(playlistItemsJson.getBytes(), Base64.DEFAULT));
        editor.commit();

        // instance is null only while its own constructor is still running.
        if (instance != null) {
            instance.lastStateSavedTimestamp = System.currentTimeMillis();
        }
    }

    @Override
    public void onDownloadCancelled(String requestUrl, String filePath, Object context) {
        PlaylistItem playlistItem = (PlaylistItem) context;

        // Only a cancelled audio download removes the item; a cancelled art download is ignored.
        if (requestUrl.equals(playlistItem.getAudioUrlString())) {
            playlistItem.downloadState = PlaylistItem.DownloadState.DELETED;
            deleteItem(playlistItem, false);
        }
    }

    @Override
    public void onDownloadComplete(byte[] data, String requestUrl, String filePath, Object context) {
        PlaylistItem playlistItem = (PlaylistItem) context;

        // The art URL is checked first; its path goes onto the audio media item and no listeners
        // are notified.
        if (requestUrl.equals(NetworkUtils.urlToString(playlistItem.getAlbumArtUrl(), null))) {
            if (playlistItem.getAudioMediaItem() != null) {
                playlistItem.getAudioMediaItem().imageDownloadPath = filePath;
            }
            saveState();
        }
        else if (requestUrl.equals(playlistItem.getAudioUrlString())) {
            playlistItem.downloadState = PlaylistItem.DownloadState.DOWNLOAD_COMPLETE;
            saveState();
            broadcastState(playlistItem);
            notifyItemUpdated(playlistItem);
        }
    }

    @Override
    public void onDownloadFailed(String requestUrl, String filePath, Object context) {
        PlaylistItem playlistItem = (PlaylistItem) context;

        // Only audio failures change the state; -1 marks the time remaining as unknown.
        if (requestUrl != null && requestUrl.equals(playlistItem.getAudioUrlString())) {
            playlistItem.downloadState = PlaylistItem.DownloadState.DOWNLOAD_FAILED;
            playlistItem.downloadTimeRemaining = -1;
            saveState();
            broadcastState(playlistItem);
            notifyItemUpdated(playlistItem);
        }
    }

    public void onPlaybackComplete(PlaylistItem item) {
        // Reset position and save state so we can start a new clock count
        item.lastPlayedPosition = 0;
        saveState();
    }

    @Override
    public void onPlayerStateChanged(PlayerState state) {

    }

    @Override
    public void onPositionChanged(PlaylistItem playlistItem, int position, int duration) {
        // We will save the position in intervals so we don't constantly thrash the drive
        // while this is happening.  Max will be every 10 seconds.
        if (playlistItem.isDownloadComplete() && System.currentTimeMillis() > lastStateSavedTimestamp + 10000) {
            playlistItem.lastPlayedPosition = position;
            saveState();
        }
    }

    @Override
    public void onProgressChanged(String url, Object context, long current, long total, long remaining) {
        PlaylistItem playlistItem = (PlaylistItem) context;

        if (url.equals(playlistItem.getAudioUrlString())) {
            // The progress fields are written on the callback's thread; only the notification is
            // moved.
            playlistItem.downloadBytesComplete = (current);
            playlistItem.downloadTotalBytes = (total);
            playlistItem.downloadTimeRemaining = (remaining);

            // Bound to the main Looper, so listeners receive onItemUpdated on the main thread
            // whatever thread reports progress.
            Handler handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message message) {
                    PlaylistItem item = (PlaylistItem) message.obj;
                    dispatchItemUpdated(PlaylistLibrary.this, item);
                }
            };
            handler.sendMessage(handler.obtainMessage(0, playlistItem));
        }
    }

    @Override
    public void onScan(PlaybackController controller) {

    }

    @Override
    public void onSeekComplete(PlaybackController controller) {
        // Reset the last save position so we can restart our timestamp counter in onPositionChanged
        this.lastStateSavedTimestamp = 0;
    }

    @Override
    public boolean shouldBeginDownload(String requestUrl, String filePath, Object context) {
        PlaylistItem playlistItem = (PlaylistItem) context;

        // For audio requests the download path is stored on the item and saved; art requests are
        // only approved.
        if (requestUrl.equals(playlistItem.getAudioUrlString())) {
            // Only save the file path if it's a new path
            if (playlistItem.downloadedFilePath != filePath) {
                playlistItem.downloadedFilePath = filePath;
                saveState();
            }
        }

        // Every download request is approved.
        return true;
    }

    /**
     * Static bridge that lets the anonymous Handler call the private notifyItemUpdated.
     */
    static void dispatchItemUpdated(PlaylistLibrary playlistLibrary, PlaylistItem playlistItem) {
        playlistLibrary.notifyItemUpdated(playlistItem);
    }

    /**
     * Progress dialog shown during migration; the migration task finds it by TAG to update and
     * dismiss it.
     */
    public static class DownloadMigrationFragment extends DialogFragment {
        public static final String TAG = "DownloadMigration";

        public ProgressDialog getProgressDialog() {
            // Null until onCreateDialog has run or after the dialog is gone, which is why the
            // migration task checks it.
            return (ProgressDialog) getDialog();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setIndeterminate(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMessage(TheChurchApp.getAppContext().getResources().getString(R.string.dialog_audio_download_migration_message));
            // The maximum is the library size when the dialog is built, matching the 1-based
            // progress the migration publishes.
            dialog.setMax(PlaylistLibrary.getPlaylistItems().size());
            return dialog;
        }
    }
}
