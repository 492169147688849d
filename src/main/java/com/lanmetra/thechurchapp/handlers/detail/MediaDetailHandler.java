/*
 * Holds the parsed state of a media detail screen and turns it into cast images, subtitles and a
 * one-item playlist for playback. After parsing has filled media, the image sets, date, extra rows
 * and an unresolved video link, onParseCompleted builds cast images. It then either settles video
 * playability at once or resolves the link asynchronously, and initializes the fragment's content
 * afterwards. The flags hasPlayableVideoUrl and isVideoUrlResolved change together through
 * setHasPlayableVideoUrl, and clearData resets every field so the handler can be parsed again.
 */
package com.lanmetra.thechurchapp.handlers.detail;

import android.net.Uri;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.ImageResourceSet;
import com.lanmetra.util.NetworkUtils;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.UriHelper;

import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import casting.ImageSizes;

import http.UriListener;
import http.UriResolver;

public class MediaDetailHandler extends DetailHandler {
    private static String TAG = "MediaDetailHandler";

    /**
     * Filled by initializeCastImages with one entry per size in ImageSizes.sizes that yields a
     * URL; null before that and after clearData.
     */
    public ImageSet castImages;
    @Expose
    public MediaSet media;
    @Expose
    @SerializedName("extraSubtitles")
    public List<String> alternativeRows;
    @Expose
    public Date date;
    @Expose
    public int playPosition;

    /**
     * Set by the parser only when the feed contained images; when non-null it takes priority over
     * media images and own images in getImageUrl.
     */
    public ImageResourceSet imageResourceSet = null;

    /**
     * Raw video link that still needs resolving; the resolver callback sets it back to null once
     * it has answered.
     */
    public URL unresolvedVideoUrl = null;

    private boolean hasPlayableVideoUrl = false;

    /**
     * True once playability has been decided, either directly or by the resolver; until then
     * hasPlayableVideoUrl is not final.
     */
    private boolean isVideoUrlResolved = false;

    /**
     * Built lazily by initializePlaylist; null means it has not been built yet.
     */
    private ArrayList<PlaylistItem> playlist;

    public MediaDetailHandler() {
        super();
        this.type = HandlerType.MediaDetail;

        this.alternativeRows = new ArrayList<String>();
        this.date = null;
        // -1 marks no saved play position; the value is copied into the playlist item as
        // lastPlayedPosition.
        this.playPosition = -1;
        this.playlist = null;
    }

    /**
     * With an image resource set, wraps the album-art-first URL for the device's default size in a
     * one-entry ImageSet, or returns null if no URL is found; without a resource set, returns the
     * handler's own images, which may themselves be null.
     */
    private ImageSet getFallbackMediaImages() {
        if (this.imageResourceSet != null) {
            URL url = this.getImageUrl(true, DeviceUtils.getDefaultImageSize());

            if (url != null) {
                ImageSet imageSet = new ImageSet();
                imageSet.addItem(url, 0, null);
                return imageSet;
            }
        } else {
            return this.images;
        }

        return null;
    }

    private void initializeCastImages() {
        this.castImages = new ImageSet();

        // initialize cast images
        for (int sz = 0; sz < ImageSizes.sizes.length; sz++) {
            int size = ImageSizes.sizes[sz];
            URL url = this.getImageUrl(true, size);

            if (url != null) {
                this.castImages.addItem(url, size, null);
            }
        }
    }

    private void initializeFragmentContent() {
        HandlerFragment fragment = this.getFragment();
        // Content is initialized only when the fragment exists and already has a view; otherwise
        // nothing happens here.
        if (fragment != null && fragment.getView() != null) {
            fragment.initializeContent();
        }
    }

    /**
     * Settles playability without network work where it can: a video item already in media means
     * playable, and no video item with no link to resolve means not playable, both recorded
     * through setHasPlayableVideoUrl. Only when a link remains to resolve does it return false and
     * leave the flags unset, which makes onParseCompleted start the resolver.
     */
    private boolean isVideoUrlResolved() {
        if (this.isVideoUrlResolved) {
            return true;
        }

        boolean hasPlayableVideoUrl = this.hasPlayableVideoUrl;
        if (!hasPlayableVideoUrl) {
            if (this.media != null && this.media.getVideoMediaItem() != null) {
                hasPlayableVideoUrl = true;
            } else if (this.unresolvedVideoUrl == null) {
                hasPlayableVideoUrl = false;
            } else {
                return this.isVideoUrlResolved;
            }
        }

        this.setHasPlayableVideoUrl(hasPlayableVideoUrl);
        return this.isVideoUrlResolved;
    }

    private void resolvePlayableVideoUrlAsync() {
        String videoUrl = this.unresolvedVideoUrl != null ? this.unresolvedVideoUrl.toString() : null;

        // A missing or empty link is settled at once as not playable, and content initialization
        // still runs on this path.
        if (!StringUtils.isNotEmpty(videoUrl)) {
            this.setHasPlayableVideoUrl(false);
            this.initializeFragmentContent();
            return;
        }

        // The listener runs when the resolver answers: it adds the resolved URL to media under its
        // video id and records playability from whether media now has a video item. media is
        // non-null here because the parser assigns it whenever unresolvedVideoUrl is set.
        new UriResolver(new UriListener() {

            @Override
            public void onUriResolved(Uri uri) {
                String videoId = UriHelper.getVideoId(uri);
                if (videoId != null) {
                    String url = uri.toString();
                    media.addItem(NetworkUtils.toUrl(url), videoId);
                    setHasPlayableVideoUrl(media.getVideoMediaItem() != null);
                } else {
                    setHasPlayableVideoUrl(false);
                }
                unresolvedVideoUrl = null;
                initializeFragmentContent();
            }
        }).resolve(videoUrl);
    }

    /**
     * Marking playability here also marks it resolved, so the two flags move together everywhere
     * except clearData.
     */
    private void setHasPlayableVideoUrl(boolean hasPlayableVideoUrl) {
        this.hasPlayableVideoUrl = hasPlayableVideoUrl;
        this.isVideoUrlResolved = true;
    }

    @Override
    public void clearData() {
        super.clearData();

        this.alternativeRows = new ArrayList<String>();
        this.castImages = null;
        this.imageResourceSet = null;
        this.date = null;
        this.media = null;
        this.playPosition = -1;
        this.unresolvedVideoUrl = null;
        this.hasPlayableVideoUrl = false;
        // Resetting the resolved flag makes the next onParseCompleted re-evaluate playability from
        // scratch.
        this.isVideoUrlResolved = false;
        this.playlist = null;
    }

    public URL getAudioUrl() {
        return this.media != null ? this.media.getAudioUrl() : null;
    }

    /**
     * Falls back to the first extra subtitle, which is the formatted date when one is set.
     */
    public String getCastSubtitle() {
        if (StringUtils.isNotEmpty(this.subtitle)) {
            return this.subtitle;
        }

        return this.getExtraSubtitle(0);
    }

    /**
     * Index 0 is the long-format date when a date exists, and later indices shift into
     * alternativeRows; e.g. with a date set, index 2 returns alternativeRows.get(1), and without a
     * date it returns alternativeRows.get(2). An index past the end gives null.
     */
    public String getExtraSubtitle(int index) {
        if (date != null) {
            if (index == 0) {
                return DateFormat.getDateInstance(DateFormat.LONG).format(date);
            }
            else {
                index--;
            }
        }

        if (index < alternativeRows.size()) {
            return alternativeRows.get(index);
        }

        return null;
    }

    @Override
    public HandlerFragment getFragment() {
        if (fragment == null) {
            fragment = new MediaDetailFragment(this);
        }

        return fragment;
    }

    /**
     * With an image resource set, tries three types in a cycle and returns the first found: a real
     * image tries ALBUMART, POSTERIMAGE, IMAGE; otherwise POSTERIMAGE, IMAGE, ALBUMART.
     * preferredWidth is not used on that path. Without a resource set, it takes the first media
     * item's image set, or the handler's own images, and asks it for the URL best matching
     * preferredWidth.
     */
    public URL getImageUrl(boolean realImage, int preferredWidth) {
        if (this.imageResourceSet != null) {
            ImageResourceSet.ImageType type = ImageResourceSet.ImageType.POSTERIMAGE;
            if (realImage) {
                type = ImageResourceSet.ImageType.ALBUMART;
            }

            for (int i = 0; i < 3; i++) {
                URL url = this.imageResourceSet.getUrl(type);
                if (url != null) {
                    return url;
                }

                // try alternates
                if (type == ImageResourceSet.ImageType.POSTERIMAGE) {
                    type = ImageResourceSet.ImageType.IMAGE;
                }
                else if (type == ImageResourceSet.ImageType.IMAGE) {
                    type = ImageResourceSet.ImageType.ALBUMART;
                }
                else {
                    type = ImageResourceSet.ImageType.POSTERIMAGE;
                }
            }

            return null;
        }
        else {
            ImageSet imageSet = null;

            // prefer media images if a real image is requested or no own images exist
            if (this.media != null && (realImage || this.images == null)) {
                // use only the first image set found among the media items
                for (int i = 0; i < this.media.size(); i++) {
                    MediaSet.MediaItem mediaItem = this.media.get(i);
                    if (mediaItem.images != null) {
                        // found the image set
                        imageSet = mediaItem.images;
                        break;
                    }
                }
            }

            // Reached when media is null, no media item has images, or own images exist and a
            // non-real image was asked for.
            if (imageSet == null) {
                imageSet = this.images;
            }

            if (imageSet != null) {
                return imageSet.getOptimalUrl(preferredWidth, 0, null);
            }

            return null;
        }
    }

    @Override
    public ContentParser getParser() {
        return new MediaDetailParser();
    }

    public ArrayList<PlaylistItem> getPlaylist() {
        return this.playlist;
    }

    /**
     * initializePlaylist puts exactly one item in the list; this returns that first entry, or null
     * before the list is built.
     */
    public PlaylistItem getPlaylistItem() {
        if (this.playlist != null && this.playlist.size() > 0) {
            return this.playlist.get(0);
        }

        return null;
    }

    @Override
    public Class<?> getTargetActivityClass() {
        return MediaDetailActivity.class;
    }

    public URL getVideoUrl() {
        return this.media != null ? this.media.getVideoUrl() : null;
    }

    public boolean hasAudio() {
        return this.getAudioUrl() != null;
    }

    public boolean hasPlayableVideoUrl() {
        return this.hasPlayableVideoUrl;
    }

    /**
     * Video availability is the resolved playability, so this stays false until resolution has
     * recorded a playable URL.
     */
    public boolean hasVideo() {
        return this.hasPlayableVideoUrl();
    }

    /**
     * Builds the single playlist item once, and later calls keep that first result even if fields
     * have changed since. The item holds the handler's own alternativeRows list and media set by
     * reference. Media items lacking images get fallback images in place, which also changes
     * this.media.
     */
    public void initializePlaylist() {
        if (this.playlist != null) {
            // already initialized
            return;
        }

        PlaylistItem playlistItem = new PlaylistItem();
        playlistItem.appTitle = this.appTitle;
        playlistItem.title = this.title;
        playlistItem.subtitle = this.subtitle;
        playlistItem.extraSubtitles = this.alternativeRows;
        playlistItem.date = this.date;
        playlistItem.media = this.media;
        playlistItem.lastPlayedPosition = this.playPosition;
        playlistItem.sharingData = this.sharingData;

        if (playlistItem.media != null) {
            Iterator<MediaSet.MediaItem> it = playlistItem.media.iterator();
            while (it.hasNext()) {
                MediaSet.MediaItem mediaItem = it.next();

                if (mediaItem.images == null) {
                    mediaItem.images = this.getFallbackMediaImages();
                }
            }
        }

        // A freshly built item counts as an online file unless its own initialization already
        // chose a download state.
        if (playlistItem.downloadState == PlaylistItem.DownloadState.UNKNOWN) {
            playlistItem.downloadState = PlaylistItem.DownloadState.ONLINE_FILE;
        }

        // fill playlist
        this.playlist = new ArrayList<PlaylistItem>();
        this.playlist.add(playlistItem);
    }

    @Override
    protected void onParseCompleted() {
        // Cast images are built before content is initialized on either path, so the fragment sees
        // them.
        this.initializeCastImages();

        if (this.isVideoUrlResolved()) {
            this.initializeFragmentContent();
        }
        else {
            this.resolvePlayableVideoUrlAsync();
        }
    }

    @Override
    public void resetFragment() {
        // Dropping the fragment makes the next getFragment build a new MediaDetailFragment for
        // this handler.
        this.fragment = null;
    }
}
