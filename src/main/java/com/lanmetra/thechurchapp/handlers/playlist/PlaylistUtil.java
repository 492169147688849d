/*
 * Persists the offline playlist library and moves its files. Playlists go to and from JSON through
 * one Gson configuration. Legacy XML saves are read back with PlaylistParser and marked for
 * downloading again. Downloaded files found under the legacy folder are renamed into the folder
 * that DownloadManager now derives from each item's URL.
 */
package com.lanmetra.thechurchapp.handlers.playlist;

import android.os.Environment;

import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.reflect.TypeToken;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.handlers.common.ActionHandlerTypeAdapter;
import com.lanmetra.thechurchapp.handlers.common.DateTypeAdapter;
import com.lanmetra.thechurchapp.handlers.common.UrlTypeAdapter;
import com.lanmetra.util.ApplicationInstance;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import http.DownloadManager;

/**
 * Saving, loading and migrating playlists and their downloaded files.
 */
public abstract class PlaylistUtil {

    /**
     * The folder PlaylistLibrary downloads into.
     */
    private static final String DOWNLOAD_DIR_NAME = "AudioTrack";

    /**
     * Only @Expose fields. A MediaSet is created through its own constructor, and give actions
     * keep their handler classes.
     */
    public static GsonBuilder getGsonBuilderForPlaylist() {
        // A new builder is made on each call, so a caller may add settings without affecting
        // others. playlistToJson and playlistFromJson both use it, which keeps saved and read JSON
        // in the same shape.
        return new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .registerTypeAdapter(MediaSet.class, (InstanceCreator<MediaSet>) type -> new MediaSet())
                .registerTypeAdapterFactory(DateTypeAdapter.FACTORY)
                .registerTypeAdapterFactory(UrlTypeAdapter.FACTORY)
                .registerTypeAdapterFactory(ActionHandlerTypeAdapter.FACTORY);
    }

    /**
     * True when both lists hold matching items in the same order; a null list matches nothing.
     */
    public static boolean comparePlaylist(List<PlaylistItem> playlist1, List<PlaylistItem> playlist2) {
        if (playlist1 == null || playlist2 == null || playlist1.size() != playlist2.size()) {
            return false;
        }
        // Items are compared index by index, so [a, b] against [b, a] is false. Only a null in the
        // first list is rejected here; an item of the second list is passed to matches as it
        // stands.
        for (int i = 0; i < playlist1.size(); i++) {
            if (playlist1.get(i) == null || !playlist1.get(i).matches(playlist2.get(i))) {
                return false;
            }
        }
        return true;
    }

    public static String playlistToJson(List<PlaylistItem> playlist) {
        return getGsonBuilderForPlaylist().create().toJson(playlist);
    }

    /**
     * Never null: unreadable JSON gives an empty list.
     */
    public static List<PlaylistItem> playlistFromJson(String json) {
        List<PlaylistItem> playlist = null;
        try {
            // The anonymous TypeToken keeps the ArrayList<PlaylistItem> element type, which a
            // plain class literal would lose to erasure. Gson returns null for empty input, and
            // the return below turns that into an empty list as well.
            playlist = getGsonBuilderForPlaylist().create().fromJson(json, new TypeToken<ArrayList<PlaylistItem>>() {
            }.getType());
        } catch (Exception e) {
            // keeps the empty list below
        }
        return playlist != null ? playlist : new ArrayList<PlaylistItem>();
    }

    /**
     * Never null.
     */
    public static List<PlaylistItem> deserializePlaylistFromLegacyXML(String xml) {
        // Earlier versions saved the library as a playlist feed; its items are fetched again by
        // PlaylistLibrary.restartDownloads.
        PlaylistHandler handler = new PlaylistHandler();
        new PlaylistParser().parse(xml, handler);
        List<PlaylistItem> playlist = handler.playlist != null ? handler.playlist : new ArrayList<PlaylistItem>();
        for (PlaylistItem item : playlist) {
            item.downloadState = PlaylistItem.DownloadState.DOWNLOAD_PENDING;
        }
        return playlist;
    }

    public static boolean hasLegacyFilePaths(PlaylistItem item) {
        // isLegacyPath is a substring test, so a path counts as legacy when LEGACY_DOWNLOAD_DIR
        // appears anywhere in it, for the audio file or for its art.
        return isLegacyPath(item.downloadedFilePath) || isLegacyPath(item.getAudioMediaItemImageDownloadPath());
    }

    /**
     * Moves the audio file and its art out of the legacy folder to the paths DownloadManager gives
     * them now. A file that cannot be moved keeps its old path.
     */
    public static void migrateLegacyFilePaths(PlaylistItem item) {
        if (isLegacyPath(item.downloadedFilePath)) {
            item.downloadedFilePath = moveFile(item.downloadedFilePath, item.getAudioUrlString());
        }
        // Art is moved only when the item still has the art URL, because the new path is derived
        // from it; otherwise the art keeps its old path.
        if (isLegacyPath(item.getAudioMediaItemImageDownloadPath()) && item.getAlbumArtUrl() != null) {
            item.getAudioMediaItem().imageDownloadPath = moveFile(item.getAudioMediaItemImageDownloadPath(), item.getAlbumArtUrl().toString());
        }
    }

    /**
     * Null when there is no such folder.
     */
    public static File getLegacyDirectoryWithFriendlyName() {
        // The folder name is LEGACY_DOWNLOAD_DIR followed directly by the app's "title" constant,
        // under the external storage root. With no current app instance or no title, there is
        // nothing to look for.
        ApplicationInstance app = ApplicationInstance.getCurrentInstance();
        String name = app != null ? app.getConstant("title") : null;
        File directory = name != null ? new File(Environment.getExternalStorageDirectory(), PlaylistItem.LEGACY_DOWNLOAD_DIR + name) : null;
        return directory != null && directory.isDirectory() ? directory : null;
    }

    private static boolean isLegacyPath(String path) {
        return path != null && path.contains(PlaylistItem.LEGACY_DOWNLOAD_DIR);
    }

    private static String moveFile(String path, String url) {
        // The new path depends on the folder name and the item's URL, not on the old path.
        String target = DownloadManager.getDownloadPath(DOWNLOAD_DIR_NAME, url);
        File targetFile = new File(target);
        // The target folder may not exist yet, and mkdirs does nothing when it does. renameTo can
        // fail, for example across file systems or when the source is gone. The item then keeps
        // its old path, which hasLegacyFilePaths goes on reporting.
        targetFile.getParentFile().mkdirs();
        return new File(path).renameTo(targetFile) ? target : path;
    }
}
