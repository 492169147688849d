/*
 * Models one playable playlist entry as an observable object whose exposed fields carry titles,
 * date, media set, play position, tracking data and offline download path and state. Most getters
 * go through getActiveMediaItem, which picks the video or audio item of the media set from
 * PlaybackController's videoRequested flag and caches that choice until resetActiveMediaItem is
 * called. The saved-state key comes from the active item's sapId or from a hash of the audio and
 * video URLs. It names this item's JSON entry in the playlist SharedPreferences, which saveState
 * writes, getSavedState reads and removeSavedState deletes. Display helpers build duration and
 * text rows from the download state, play position and playing status.
 */
package com.lanmetra.thechurchapp.handlers.playlist;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import androidx.databinding.BaseObservable;

import com.google.gson.JsonElement;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.PlayTrackingData;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.dataObjects.ImageSet.ImageSpec;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.dataObjects.MediaSet.MediaItem;
import com.lanmetra.thechurchapp.media.PlaybackController;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.NetworkUtils;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.TextUtils;

import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import com.google.android.gms.cast.MediaMetadata;

import com.lanmetra.thechurchapp.R;

import casting.CastHelper;

public class PlaylistItem extends BaseObservable {

    private static final String TAG = "PlaylistItem";
    /**
     * Divisor for the MB strings below, so 1048576 bytes shows as 1.0 MB.
     */
    private static final float BYTES_IN_MB = 1024f * 1024f;
    private static final String DOWNLOAD_CURRENT_SIZE_FORMAT = "%.1f MB";
    private static final String DOWNLOAD_TIME_REMAINING_FORMAT = "%.1f MB \u2022 %s remaining";
    public static final String LEGACY_DOWNLOAD_DIR = "/Android/data/lanmetra/media/";

    /**
     * Only DOWNLOAD_COMPLETE, together with a non-empty downloadedFilePath, makes playback use the
     * local file. The display helpers treat every other value as not downloaded.
     */
    public enum DownloadState {
        UNKNOWN,
        ONLINE_FILE,
        DOWNLOAD_PENDING,
        DOWNLOAD_IN_PROGRESS,
        DOWNLOAD_COMPLETE,
        DOWNLOAD_FAILED,
        DELETED
    }

    @Expose
    public String title;

    @Expose
    public String subtitle;

    @Expose
    public String appTitle;

    @Expose
    public List<String> extraSubtitles;

    @Expose
    public Date date;

    @Expose
    public MediaSet media;

    @Expose
    public JsonElement broadcast;

    /**
     * Compared below against durations in milliseconds. A value of -1 means never played, which
     * isNew relies on.
     */
    @Expose
    @SerializedName("playPosition")
    public int lastPlayedPosition = -1;

    @Expose
    public PlayTrackingData playTrackingData = null;

    /**
     * getAudioSource returns this instead of the stream URL only while downloadState is
     * DOWNLOAD_COMPLETE.
     */
    @Expose
    @SerializedName("audioDownloadPath")
    public String downloadedFilePath;  // full path to offline file

    @Expose
    public DownloadState downloadState = DownloadState.UNKNOWN;

    /**
     * Read from JSON under actionSheet but excluded from serialization. It is passed into the cast
     * metadata.
     */
    @Expose(serialize = false)
    @SerializedName("actionSheet")
    public SharingData sharingData = null;

    /**
     * Cached by getSavedStateKey and never cleared in this class, so the key stays fixed even if
     * the active media item later changes.
     */
    private String savedStateKey = null;
    private MediaMetadata castMediaMetadata = null;
    /**
     * Download progress is public and set from outside. clearOfflineData resets the remaining time
     * to -1, meaning none known, which getDurationTextForCurrentState checks.
     */
    public long downloadTotalBytes = 0;
    public long downloadBytesComplete = 0;
    public long downloadTimeRemaining = -1;
    private MediaItem activeMediaItem = null;

    /**
     * Rebuilds the metadata when none is cached or when no cast session is connected, so a cached
     * copy is reused only while connected. It uses movie type when video is requested, else music
     * track, and a fresh PlayTrackingData built from this item.
     */
    private MediaMetadata getCastMediaMetadata() {
        if (castMediaMetadata == null || !PlaybackController.getInstance().isCastConnected()) {
            castMediaMetadata = CastHelper.createCastMetadata(requestsVideo() ? MediaMetadata.MEDIA_TYPE_MOVIE : MediaMetadata.MEDIA_TYPE_MUSIC_TRACK, getActiveMediaItem() != null ? getActiveMediaItem().sapId : null, title, getSubtitle(), media, getActiveAlbumArtImages(), new PlayTrackingData(this), sharingData);
        }
        return castMediaMetadata;
    }

    /**
     * Lazily stores an empty media set in the media field, so the getters below never see null
     * media.
     */
    private MediaSet getMediaSet() {
        if (media == null) {
            media = new MediaSet();
        }

        return media;
    }

    public void cast() {
        CastHelper.castMedia(getActiveMediaItemUrlString(), getCastMediaMetadata(), true, lastPlayedPosition);
    }

    /**
     * Returns the item to ONLINE_FILE, so isDownloadComplete becomes false and getAudioSource
     * falls back to the stream URL. Clearing the image path also sends getAlbumArtSource back to
     * the remote URL.
     */
    public void clearOfflineData() {
        downloadedFilePath = null;
        if (getAudioMediaItem() != null) {
            getAudioMediaItem().imageDownloadPath = null;
        }

        downloadTimeRemaining = -1;
        downloadState = DownloadState.ONLINE_FILE;
    }

    /**
     * Appends when media is null, empty or starts with null; in the last case the null stays at
     * index 0 and the new item goes after it.
     */
    public void ensureMediaSetHasAtLeastOneItem() {
        if (media == null || media.isEmpty() || media.get(0) == null) {
            if (media == null) {
                media = new MediaSet();
            }
            media.add(media.CreateMediaItem());
        }
    }

    protected String formatDuration(long millis) {
        return TextUtils.formatDuration(millis, 50);
    }

    public ImageSet getActiveAlbumArtImages() {
        MediaItem mediaItem = getActiveMediaItem();
        return mediaItem != null ? mediaItem.images : null;
    }

    public String getActiveColorHex() {
        ImageSpec imageSpec = getActiveImageSpec();
        return imageSpec != null ? imageSpec.color : null;
    }

    public ImageSpec getActiveImageSpec() {
        MediaItem mediaItem = getActiveMediaItem();
        ImageSet imageSet = mediaItem != null ? mediaItem.images : null;
        return imageSet != null ? imageSet.getOptimalImageSpec(-1, 0, null) : null;
    }

    /**
     * The choice is made on the first call that finds an item; later changes of the video flag
     * only apply after resetActiveMediaItem. A null result is not cached, so the lookup repeats
     * until an item exists.
     */
    public MediaItem getActiveMediaItem() {
        if (activeMediaItem == null) {
            activeMediaItem = requestsVideo() ? getMediaSet().getVideoMediaItem() : getMediaSet().getAudioMediaItem();
        }

        return activeMediaItem;
    }

    public String getActiveMediaItemCustomId() {
        MediaItem mediaItem = getActiveMediaItem();
        return mediaItem != null ? mediaItem.customId : null;
    }

    public MediaSet.MediaFormat getActiveMediaItemFormat() {
        MediaItem mediaItem = getActiveMediaItem();
        return mediaItem != null ? mediaItem.format : MediaSet.MediaFormat.UNKNOWN;
    }

    public String getActiveMediaItemSapId() {
        MediaItem mediaItem = getActiveMediaItem();
        return mediaItem != null ? mediaItem.sapId : null;
    }

    public String getActiveMediaItemUrlString() {
        MediaItem mediaItem = getActiveMediaItem();
        return NetworkUtils.urlToString(mediaItem != null ? mediaItem.url : null, null);
    }

    /**
     * Always uses the audio item's images, unlike getActiveAlbumArtImages, which follows the
     * active item.
     */
    public ImageSet getAlbumArtImages() {
        MediaItem audioMediaItem = getMediaSet().getAudioMediaItem();
        return audioMediaItem != null ? audioMediaItem.images : null;
    }

    /**
     * Prefers the downloaded image path so offline items show local art; otherwise gives the
     * remote URL as a string.
     */
    public String getAlbumArtSource() {
        String downloadedImagePath = getAudioMediaItemImageDownloadPath();
        return downloadedImagePath != null ? downloadedImagePath : NetworkUtils.urlToString(getAlbumArtUrl(), null);
    }

    public URL getAlbumArtUrl() {
        return getAlbumArtUrlForWidth(-1);
    }

    public URL getAlbumArtUrlForWidth(int width) {
        ImageSet imageSet = getAlbumArtImages();
        return imageSet != null ? imageSet.getOptimalUrl(width, 0, null) : null;
    }

    /**
     * The row must not be negative; a row at or past the list size gives null.
     */
    public String getAlternativeRow(int row) {
        return (extraSubtitles != null && row < extraSubtitles.size()) ? extraSubtitles.get(row) : null;
    }

    protected Context getContext() {
        return TheChurchApp.getAppContext();
    }

    public MediaItem getAudioMediaItem() {
        return getMediaSet().getAudioMediaItem();
    }

    public String getAudioMediaItemImageDownloadPath() {
        MediaItem audioMediaItem = getAudioMediaItem();
        return audioMediaItem != null ? audioMediaItem.imageDownloadPath : null;
    }

    public URL getAudioMediaItemImageDownloadUrl() {
        MediaItem audioMediaItem = getAudioMediaItem();
        ImageSet audioMediaItemImages = audioMediaItem != null ? audioMediaItem.images : null;
        return audioMediaItemImages != null ? audioMediaItemImages.getOptimalUrl(DeviceUtils.getPreferredImageSize(), DeviceUtils.getPreferredImageSize(), null) : null;
    }

    /**
     * Uses the local file only when isDownloadComplete holds; every other case streams from the
     * audio URL.
     */
    public String getAudioSource() {
        return isDownloadComplete() ? downloadedFilePath : getAudioUrlString();
    }

    public URL getAudioUrl() {
        return getMediaSet().getAudioUrl();
    }

    public String getAudioUrlString() {
        return NetworkUtils.urlToString(getAudioUrl(), null);
    }

    public float getDurationMsec() {
        // Multiplies the item's duration by 1000 and truncates to int, e.g. 61.5 gives 61500,
        // returned as a float.
        return getActiveMediaItem() != null ? (int) (getActiveMediaItem().duration * 1000.0) : 0;
    }

    public String getDurationTextForCurrentState() {
        // Any state but DOWNLOAD_COMPLETE, including ONLINE_FILE and UNKNOWN, takes this branch.
        boolean isDownloadInProgress = downloadState != DownloadState.DOWNLOAD_COMPLETE;

        String durationText = null;
        if (isDownloadInProgress) {
            if (downloadTotalBytes > 0 && downloadTimeRemaining >= 0) {
                // Shows the total size and the remaining time, for example 5242880 bytes / 1048576
                // = "5.0 MB • <time> remaining". The remaining time is cast to int before
                // formatting. A remaining time of -1 (unknown, failed or cleared) shows none.
                durationText = String.format(Locale.getDefault(), DOWNLOAD_TIME_REMAINING_FORMAT, downloadTotalBytes / BYTES_IN_MB, TextUtils.formatTime((int) downloadTimeRemaining, true));
            } else if (downloadTimeRemaining > 0) {
                // Reached when the total size is not known but a positive remaining time is; shows
                // the bytes received, e.g. 2621440 bytes as 2.5 MB.
                durationText = String.format(Locale.getDefault(), DOWNLOAD_CURRENT_SIZE_FORMAT, downloadBytesComplete / BYTES_IN_MB);
            } else if (downloadState == DownloadState.DOWNLOAD_FAILED) {
                // The failure text appears only when neither progress line applies.
                durationText = getContext().getString(R.string.download_failed);
            }

        } else {
            // Without an active item, both position and duration are 0, so the range check fails
            // and no remaining time is shown.
            int position = getActiveMediaItem() != null ? lastPlayedPosition : 0;
            int duration = getActiveMediaItem() != null ? (int) (getActiveMediaItem().duration * 1000.0) : 0;
            // Shows the time left: a duration of 90000 and a position of 30000 format 60000 ms. An
            // unplayed item (-1) or a position at or past the end gives no text.
            if (position >= 0 && position < duration) {
                durationText = formatDuration(duration - position);
            }

            // The now-playing label only fills in when no remaining time was produced.
            if (isPlaying() && !StringUtils.isNotEmpty(durationText)) {
                durationText = getContext().getString(R.string.nowplaying_button);
            }
        }

        return durationText;
    }

    public String getIdentifier() {
        return getSavedStateKey();
    }

    public PlaylistItem getSavedState() {
        String key = getSavedStateKey();
        return StringUtils.isNotEmpty(key) ? PlaybackController.getInstance().loadPlaylistItem(key) : null;
    }

    /**
     * The active item's sapId is tried first. Otherwise the audio and video URL strings are
     * hashed, and with neither URL the key stays null, so saveState and removeSavedState do
     * nothing. A null key is retried on later calls.
     */
    public String getSavedStateKey() {
        if (savedStateKey == null) {
            savedStateKey = getActiveMediaItemSapId();
        }

        if (savedStateKey == null) {
            String key = "";

            String audioKey = getAudioUrlString();
            if (audioKey != null) {
                // The parts are joined without a separator, e.g. audio "a" and video "b" hash the
                // string "ab".
                key = String.format("%s%s", key, audioKey);
            }

            String videoKey = getVideoUrlString();
            if (videoKey != null) {
                key = String.format("%s%s", key, videoKey);
            }

            if (StringUtils.isNotEmpty(key)) {
                savedStateKey = TextUtils.hash(key);
            }
        }

        return savedStateKey;
    }

    /**
     * Fallback order: explicit subtitle, then the date in the locale's long format, then the first
     * extra subtitle, else null.
     */
    public String getSubtitle() {
        if (StringUtils.isNotEmpty(subtitle)) {
            return subtitle;

        } else if (date != null) {
            return DateFormat.getDateInstance(DateFormat.LONG).format(date);

        } else {
            return extraSubtitles != null && extraSubtitles.size() > 0 ? extraSubtitles.get(0) : null;
        }
    }

    /**
     * Unlike getSubtitle, collects every present part in order: title, subtitle, long date and
     * first extra subtitle.
     */
    public List<String> getTextArray() {
        ArrayList<String> array = new ArrayList<>();

        if (StringUtils.isNotEmpty(title)) {
            array.add(title);
        }

        if (StringUtils.isNotEmpty(subtitle)) {
            array.add(subtitle);
        }

        if (date != null) {
            array.add(DateFormat.getDateInstance(DateFormat.LONG).format(date));
        }

        if (extraSubtitles != null && extraSubtitles.size() > 0) {
            array.add(extraSubtitles.get(0));
        }

        return array;
    }

    public ArrayList<String> getTextArrayForCurrentState() {
        // Only a completed download gets rows beyond the title; any other state yields the title
        // alone, or an empty list if the title is empty.
        boolean isOfflineOrDownloadMode = downloadState != DownloadState.DOWNLOAD_COMPLETE;

        ArrayList<String> array = new ArrayList<>();

        String title = this.title;
        if (StringUtils.isNotEmpty(title)) {
            array.add(title);
        }

        if (!isOfflineOrDownloadMode) {
            String subtitle;
            if (isContainerApp() && StringUtils.isNotEmpty(appTitle)) {
                subtitle = appTitle;
            } else {
                subtitle = StringUtils.isNotEmpty(this.subtitle) ? this.subtitle : null;
            }

            if (subtitle != null) {
                array.add(subtitle);
            }

            String dateString = date != null ? DateFormat.getDateInstance(DateFormat.MEDIUM).format(date) : null;
            String extraSubtitle;

            if (extraSubtitles != null && extraSubtitles.size() > 0) {
                extraSubtitle = extraSubtitles.get(0);
            } else {
                extraSubtitle = null;
            }

            // With both parts, the date and the extra subtitle are joined with a bullet, e.g.
            // "<date> • Part 2". With no date the extra subtitle stands alone, and with no extra
            // subtitle the date does.
            if (StringUtils.isNotEmpty(dateString) && StringUtils.isNotEmpty(extraSubtitle)) {
                dateString = String.format("%s \u2022 %s", dateString, extraSubtitle);
            } else if (!StringUtils.isNotEmpty(dateString)) {
                dateString = extraSubtitle;
            }

            if (StringUtils.isNotEmpty(dateString)) {
                array.add(dateString);
            }
        }
        return array;
    }

    public MediaItem getVideoMediaItem() {
        return getMediaSet().getVideoMediaItem();
    }

    public URL getVideoUrl() {
        return getMediaSet().getVideoUrl();
    }

    public String getVideoUrlString() {
        return NetworkUtils.urlToString(getVideoUrl(), null);
    }

    public boolean isDownloadComplete() {
        // Both are required: a path with another state, or COMPLETE without a path, counts as not
        // downloaded.
        return StringUtils.isNotEmpty(downloadedFilePath) && downloadState == DownloadState.DOWNLOAD_COMPLETE;
    }

    /**
     * Checks the audio item no matter which item is active.
     */
    public boolean isDownloadable() {
        MediaItem mediaItem = getMediaSet().getAudioMediaItem();
        return mediaItem != null ? mediaItem.isDownloadable() : false;
    }

    public boolean isNearEnd() {
        float duration = getDurationMsec();

        if (duration <= 0) {
            return false;
        }

        // Near the end means within the last 15 seconds: with a duration of 600000, any position
        // above 585000 counts.
        return lastPlayedPosition > (duration - 15_000.0);
    }

    public boolean isNew() {
        // Downloaded but with any negative play position, the -1 given to unplayed items.
        return isDownloadComplete() && lastPlayedPosition < 0;
    }

    protected boolean isPlaying() {
        return PlaybackController.getInstance().isItemPlaying(this);
    }

    public boolean matches(PlaylistItem item) {
        // Only the media sets are compared through MediaSet.compare; titles and other fields are
        // ignored.
        return this == item || (item != null && MediaSet.compare(this.media, item.media));
    }

    public void removeSavedState() {
        if (!StringUtils.isNotEmpty(getSavedStateKey())) {
            return;
        }

        SharedPreferences.Editor editor = TheChurchApp.getPlaylistPreferences().edit();
        editor.remove(getSavedStateKey());
        // commit writes synchronously, so the entry is gone before this returns.
        editor.commit();
    }

    protected boolean requestsVideo() {
        return PlaybackController.getInstance().videoRequested;
    }

    public void resetActiveMediaItem() {
        // Call this after the video flag changes so the next getter picks video or audio again;
        // the cached cast metadata is separate and stays.
        activeMediaItem = null;
    }

    public void saveState() {
        if (!StringUtils.isNotEmpty(getSavedStateKey())) {
            return;
        }

        SharedPreferences.Editor editor = TheChurchApp.getPlaylistPreferences().edit();
        // Serializes the whole item with the playlist Gson setup; sharingData is marked to be left
        // out.
        String jsonPayload = PlaylistUtil.getGsonBuilderForPlaylist().create().toJson(this);

        editor.putString(getSavedStateKey(), jsonPayload);
        editor.commit();
    }

    public void showToastUnableToDownload() {
        // Quotes the title when present, else uses a fixed phrase, and fills the placeholder of
        // the string resource with it.
        String titlePart = StringUtils.isNotEmpty(title) ? String.format("\"%s\"", title) : "This audio";
        String text = String.format(getContext().getString(R.string.audioTrackUnableToDownload), titlePart);
        Toast.makeText(getContext(), text, Toast.LENGTH_LONG).show();
    }

    // Overridden by subclasses that belong to a container app.
    protected boolean isContainerApp() {
        return false;
    }
}
