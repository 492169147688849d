/*
 * Parses a media detail XML document into a MediaDetailHandler using android.sax listeners, all
 * registered before a single Xml.parse call. Text listeners write titles and extra rows straight
 * onto the handler. They also collect images into an ImageResourceSet, audio details into one
 * media item, stream URLs into a MediaSet, and button fields into two reusable NavigationItem
 * objects that are copied into the handler as each button element ends. After parsing, the
 * collected sets are attached only when they hold something, audio downloadability is narrowed,
 * and the sapid value is copied onto every media item.
 */
package com.lanmetra.thechurchapp.handlers.detail;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.ImageResourceSet;
import com.lanmetra.util.NetworkUtils;
import com.lanmetra.util.StringUtils;

import java.net.URL;

import com.lanmetra.util.SharingDataParser;

public class MediaDetailParser implements ContentParser {

    /**
     * Handler name and link of the button currently being parsed; pre and post buttons share them,
     * and each button's end resets them to null so one button's values do not carry into the next.
     */
    private String handlerName = null;
    private String link = null;

    @Override
    public void parse(String data, ActionHandler h) {
        // The caller must pass a MediaDetailHandler; any other handler type fails this cast with a
        // ClassCastException.
        final MediaDetailHandler detailHandler = (MediaDetailHandler) h;

        // One working item per button group is refilled for every button element, and only copies
        // of it reach the handler.
        final NavigationItem preButtonItem = new NavigationItem(true);
        final NavigationItem postButtonItem = new NavigationItem(true);
        final ImageResourceSet imageResourceSet = new ImageResourceSet();
        final MediaSet mediaSet = new MediaSet();
        // audioItem gathers link, downloadable flag and duration and joins mediaSet after parsing
        // only if it has a URL; sapItem serves here only to carry the sapid text.
        final MediaSet.MediaItem audioItem = mediaSet.CreateMediaItem();
        final MediaSet.MediaItem sapItem = mediaSet.CreateMediaItem();

        //region init
        RootElement root = new RootElement("data");

        Element header = root.getChild("header");

        // requireChild makes a missing content element a parse error, which reaches the caller
        // wrapped in the RuntimeException below.
        Element content = root.requireChild("content");
        Element preButtonGroup = content.getChild("prebuttons");
        Element preButton = preButtonGroup.getChild("button");
        Element postButtonGroup = content.getChild("postbuttons");
        Element postButton = postButtonGroup.getChild("button");

        // audio

        Element audioMedia = content.getChild("audiomedia");
        // Audio details are matched only under content/audiomedia/audiogroup/audio; same-named
        // elements elsewhere do not fire these listeners.
        Element audioGroup = audioMedia.getChild("audiogroup");
        Element audio = audioGroup.getChild("audio");
        //endregion

        SharingDataParser.parseSharingData(content, detailHandler.sharingData);

        // Both this link and a top-level content/audio element write audioItem.url, so whichever
        // ends later in the document wins.
        Element audioLink = audio.getChild("link");

        audioLink.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                URL url = StringUtils.parseUrl(TAG, body);
                audioItem.url = url;
            }
        });

        Element audioDownloadable = audio.getChild("downloadable");

        audioDownloadable.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                // Boolean.parseBoolean gives true only for the text true in any letter case;
                // anything else, including text with surrounding whitespace, gives false.
                audioItem.downloadable = Boolean.parseBoolean(body);
            }
        });

        //region details

        Element title = header.getChild("title");
        // The header object is created on demand, so a document without a header title leaves
        // detailHandler.header as it was.
        title.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                if (detailHandler.header == null) {
                    detailHandler.header = new Header();
                }

                detailHandler.header.title = body;
            }
        });

        // These content-level title, subtitle and description elements are separate from
        // header/title above and fill the handler's own fields.
        final Element detailTitle = content.getChild("title");
        detailTitle.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                detailHandler.title = StringUtils.parseString(TAG, body);
            }
        });

        final Element detailSubtitle = content.getChild("subtitle");
        detailSubtitle.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                detailHandler.subtitle = StringUtils.parseString(TAG, body);
            }
        });

        final Element detailDescription = content.getChild("description");
        detailDescription.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                detailHandler.description = StringUtils.parseString(TAG, body);
            }
        });
        //endregion

        //region images

        content.getChild("image").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                // Images are stored by device variant and type; the namespaced variants below use
                // the same local names under other namespace URIs, which these plain getChild
                // calls do not match.
                imageResourceSet.addImage(ImageResourceSet.ImageDevice.NONE, ImageResourceSet.ImageType.IMAGE,
                        StringUtils.parseUrl(TAG, body));
            }
        });

        // Two-argument getChild matches this local name only within the given namespace, so the
        // double-density image goes into its own device slot.
        final Element detailImageDouble = content
                .getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/double/", "image");
        detailImageDouble.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                imageResourceSet.addImage(ImageResourceSet.ImageDevice.DOUBLE, ImageResourceSet.ImageType.IMAGE,
                        StringUtils.parseUrl(TAG, body));
            }
        });

        final Element detailPosterImage = content.getChild("posterimage");
        detailPosterImage.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                imageResourceSet.addImage(ImageResourceSet.ImageDevice.NONE, ImageResourceSet.ImageType.POSTERIMAGE,
                        StringUtils.parseUrl(TAG, body));
            }
        });

        final Element detailPosterImageDouble = content
                .getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/double/", "posterimage");
        detailPosterImageDouble.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                imageResourceSet.addImage(ImageResourceSet.ImageDevice.DOUBLE, ImageResourceSet.ImageType.POSTERIMAGE,
                        StringUtils.parseUrl(TAG, body));
            }
        });

        final Element detailPosterImageIpad = content
                .getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/ipad/", "posterimage");
        detailPosterImageIpad.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                imageResourceSet.addImage(ImageResourceSet.ImageDevice.IPAD, ImageResourceSet.ImageType.POSTERIMAGE,
                        StringUtils.parseUrl(TAG, body));
            }
        });

        final Element detailPosterImageIpadDouble = content
                .getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/ipad_double/", "posterimage");
        detailPosterImageIpadDouble.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                imageResourceSet.addImage(ImageResourceSet.ImageDevice.IPADDOUBLE, ImageResourceSet.ImageType.POSTERIMAGE,
                        StringUtils.parseUrl(TAG, body));
            }
        });

        // Each row adds one entry in document order; rows whose text parses to null are dropped,
        // so getExtraSubtitle indices count only the kept rows.
        final Element detailRowGroup = content.getChild("alternativerows");
        final Element detailRow = detailRowGroup.getChild("row");
        detailRow.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                String text = StringUtils.parseString(TAG, body);
                if (text != null) {
                    detailHandler.alternativeRows.add(text);
                }
            }
        });

        final Element detailAudio = content.getChild("audio");
        detailAudio.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                URL url = StringUtils.parseUrl(TAG, body);
                audioItem.url = url;
            }
        });

        final Element detailAlbumArt = content.getChild("albumart");
        detailAlbumArt.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                imageResourceSet.addImage(ImageResourceSet.ImageDevice.NONE, ImageResourceSet.ImageType.ALBUMART,
                        StringUtils.parseUrl(TAG, body));
            }
        });

        final Element detailAlbumArtDouble = content
                .getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/double/", "albumart");
        detailAlbumArtDouble.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                imageResourceSet.addImage(ImageResourceSet.ImageDevice.DOUBLE, ImageResourceSet.ImageType.ALBUMART,
                        StringUtils.parseUrl(TAG, body));
            }
        });

        final Element detailDuration = content.getChild("duration");
        detailDuration.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // Duration belongs to the audio item, so it is kept only if that item ends up with
                // a URL.
                audioItem.duration = StringUtils.parseDuration(TAG, body);
            }
        });

        final Element detailSap = content.getChild("sapid");
        detailSap.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                sapItem.sapId = StringUtils.parseString(TAG, body);
            }
        });

        //endregion

        //region video

        Element video = content.getChild("video");
        // The video link is stored unresolved on the handler, which resolves it into a video media
        // item after parsing.
        video.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                detailHandler.unresolvedVideoUrl = StringUtils.parseUrl(TAG, body);
            }
        });

        Element rtsp = content.getChild("rtsp");
        rtsp.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                URL url = StringUtils.parseUrl(TAG, body);
                // Each direct stream URL becomes its own media item tagged with its format, in
                // document order.
                mediaSet.addItem(url, MediaSet.MediaFormat.RTSP);
            }
        });

        Element mp4 = content.getChild("mp4");
        mp4.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                URL url = StringUtils.parseUrl(TAG, body);
                mediaSet.addItem(url, MediaSet.MediaFormat.MP4);
            }
        });

        Element m3u8 = content.getChild("m3u8");
        m3u8.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                URL url = StringUtils.parseUrl(TAG, body);
                mediaSet.addItem(url, MediaSet.MediaFormat.M3U8);
            }
        });
        //endregion

        //region buttons

        Element preButtonAndroidName = preButton.getChild("nameandroid");
        // The Android-specific name is stored as a priority name next to the plain name on the
        // same working item.
        preButtonAndroidName.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                preButtonItem.setPriorityName(StringUtils.parseString(TAG, body));
            }
        });

        Element preButtonName = preButton.getChild("name");
        preButtonName.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                preButtonItem.setName(StringUtils.parseString(TAG, body));
            }
        });

        // handlerandroid always overwrites, while handler below only fills an empty value, so the
        // Android-specific value wins whichever of the two comes first; linkandroid and link
        // follow the same rule.
        Element preButtonHandlerAndroid = preButton.getChild("handlerandroid");
        preButtonHandlerAndroid.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                handlerName = body;
            }
        });

        Element preButtonHandler = preButton.getChild("handler");
        preButtonHandler.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                if (handlerName == null) {
                    handlerName = body;
                }
            }
        });

        Element preButtonLinkAndroid = preButton.getChild("linkandroid");
        preButtonLinkAndroid.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                link = body;
            }
        });

        Element preButtonLink = preButton.getChild("link");
        preButtonLink.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                if (link == null) {
                    link = body;
                }
            }
        });

        // When a pre button closes, its handler name and link become a NavigationHandler, a copy
        // of the working item is added to the handler with first argument 0 (post buttons use 1),
        // and the working item and shared strings are cleared for the next button.
        preButton.setEndElementListener(new EndElementListener() {

            @Override
            public void end() {
                preButtonItem.setNavigationHandler(NavigationHandler.CreateHandler(handlerName,
                        link));
                // The copy must be taken before reuse; adding the working item itself would let
                // the next button's reset and refill change an item already handed over.
                detailHandler.addButtonItem(0, preButtonItem.copy());
                preButtonItem.reuse();

                handlerName = null;
                link = null;
            }
        });

        Element postButtonAndroidName = postButton.getChild("nameandroid");
        postButtonAndroidName.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                postButtonItem.setPriorityName(StringUtils.parseString(TAG, body));
            }
        });

        Element postButtonName = postButton.getChild("name");
        postButtonName.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                postButtonItem.setName(StringUtils.parseString(TAG, body));
            }
        });

        // Same precedence as for pre buttons: the Android-specific handler replaces, and the plain
        // one only fills a gap.
        Element postButtonHandlerAndroid = postButton.getChild("handlerandroid");
        postButtonHandlerAndroid.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                handlerName = body;
            }
        });

        Element postButtonHandler = postButton.getChild("handler");
        postButtonHandler.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                if (handlerName == null) {
                    handlerName = body;
                }
            }
        });

        Element postButtonLinkAndroid = postButton.getChild("linkandroid");
        postButtonLinkAndroid.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                link = body;
            }
        });

        Element postButtonLink = postButton.getChild("link");
        postButtonLink.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                if (link == null) {
                    link = body;
                }
            }
        });

        // Mirrors the pre-button end listener, differing only in the first argument passed to
        // addButtonItem.
        postButton.setEndElementListener(new EndElementListener() {

            @Override
            public void end() {
                postButtonItem.setNavigationHandler(NavigationHandler.CreateHandler(handlerName,
                        link));
                detailHandler.addButtonItem(1, postButtonItem.copy());
                postButtonItem.reuse();

                handlerName = null;
                link = null;
            }
        });

        //endregion

        try {
            // All listeners above fire during this single call, and the assembly steps below rely
            // on them having finished.
            Xml.parse(data, root.getContentHandler());

            // Leaving imageResourceSet null when nothing was found lets the handler's getImageUrl
            // fall back to media images and its own images.
            if (imageResourceSet.hasImages()) {
                detailHandler.imageResourceSet = imageResourceSet;
            }

            // streamed or rtsp audio is not downloadable
            if (audioItem.url != null) {
                // The feed's flag can only be narrowed here: true survives only when the URL is
                // neither a stream by NetworkUtils nor on the rtsp protocol; e.g. true with an
                // rtsp link becomes false, and false stays false.
                audioItem.downloadable = audioItem.downloadable && !NetworkUtils.isStreamUrl(audioItem.url.toString()) && !audioItem.url.getProtocol().equals("rtsp");
                audioItem.ensureFormat(MediaSet.MediaFormat.AUDIO);
                mediaSet.add(audioItem);
            }

            // copy the parsed SAP ID to every media item, including the audio item added above
            for (MediaSet.MediaItem mediaItem : mediaSet) {
                mediaItem.sapId = sapItem.sapId;
            }

            // media is assigned even when the set is empty if an unresolved video link exists,
            // because the handler's resolver callback adds the resolved video into this set.
            if (!mediaSet.isEmpty() || detailHandler.unresolvedVideoUrl != null) {
                detailHandler.media = mediaSet;
            }

            Log.i(TAG, "Parsed");
        }
        catch (Exception e) {
            // Any failure, including a missing content element or malformed XML, is rethrown
            // unchecked with the original as its cause, so parse declares no checked exceptions.
            throw new RuntimeException(e);
        }
    }

    /**
     * Passed to the StringUtils parse helpers and Log.i; as a static field it is reachable from
     * every anonymous listener above.
     */
    private static String TAG = "MediaDetailParser";
}
