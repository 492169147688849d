package com.lanmetra.thechurchapp.dataObjects;

import android.webkit.MimeTypeMap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.lanmetra.thechurchapp.api.MediaPreferenceDelegate;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.util.StringUtils;

import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Holds alternative encodings of one piece of media. The audio and video getters each pick the
 * single best item by format preference order.
 */
public class MediaSet extends ArrayList<MediaSet.MediaItem> {
  /**
   * @param set1
   * @param set2
   * @return True if the two media sets are the same, comparing the audio url's and the video url's. Null safe.
   */
  public static boolean compare(final MediaSet set1, final MediaSet set2) {
    // True for the same instance, or when both are non-null and their preferred audio and video
    // items share URLs. Two sets with no audio items compare equal on audio.
    return set1 == set2 || (set1 != null && set2 != null && compareMediaItem(set1.getAudioMediaItem(), set2.getAudioMediaItem()) && compareMediaItem(set1.getVideoMediaItem(), set2.getVideoMediaItem()));
  }

  /**
   * @param item1
   * @param item2
   * @return true if the items have the same non-null url
   */
  private static boolean compareMediaItem(final MediaItem item1, final MediaItem item2) {
    // Two nulls count as equal. Otherwise both items must be non-null and have equal, non-null
    // urls.
    return item1 == item2 || !(item1 == null || item2 == null || item1.url == null || !item1.url.equals(item2.url));

  }

  public static MediaSet fromJson(final String json) {
    if(json == null) {
      return null;
    }
    final Type type = new TypeToken<MediaSet>() {
    }.getType();
    // Only @Expose fields are read, and the top-level list is created through the no-arg
    // constructor. preferenceDelegate and the cached preference lists therefore start unset.
    final Gson gson = new GsonBuilder().registerTypeAdapter(type, new InstanceCreator<MediaSet>() {
      public MediaSet createInstance(final Type type) {
        return new MediaSet();
      }
    }).excludeFieldsWithoutExposeAnnotation().create();
    return gson.fromJson(json, type);
  }

  public MediaPreferenceDelegate preferenceDelegate;

  private MediaPreference[] audioPreferenceList = null;
  private MediaPreference[] videoPreferenceList = null;

  /**
   * @return Empty MediaItem
   */
  public MediaItem CreateMediaItem() {
    return new MediaItem();
  }

  /**
   * Add an item to the set
   * @param url of the media
   * @param format of the url (usually derived from the extension)
   */
  public void addItem(final URL url, final MediaFormat format) {
    // A null url, or one whose string form is empty, is dropped without notice.
    if(url != null && StringUtils.isNotEmpty(url.toString())) {
      final MediaItem item = new MediaItem();
      item.url = url;
      item.format = format;
      // Saved with the item, since format itself is not (see MediaItem.format).
      item.formatString = format.name();
      add(item);
    }
  }

  /**
   * We always prefer mp3
   *
   * @return Preferred audio-only MediaItem, or null if no supported audio-only items
   */
  public MediaItem getAudioMediaItem() {
    ensureAudioPreferences();
    return getPreferredMediaItem(audioPreferenceList);
  }

  /**
   * We always prefer mp3
   *
   * @return Preferred audio-only url, or null if no supported audio-only items
   */
  public URL getAudioUrl() {
    final MediaItem audioMediaItem = getAudioMediaItem();
    if(audioMediaItem != null) {
      return audioMediaItem.url;
    }
    return null;
  }

  /**
   * @return Preferred video media item, or null if no supported video items
   */
  public MediaItem getVideoMediaItem() {
    ensureVideoPreferences();
    return getPreferredMediaItem(videoPreferenceList);
  }

  /**
   * @return Preferred video url, or null if no supported video items
   */
  public URL getVideoUrl() {
    final MediaItem video = getVideoMediaItem();
    if(video != null) {
      return video.url;
    }
    return null;
  }

  public String toJson() {
    final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    return gson.toJson(this);
  }

  /**
   * make sure the audio preferences are populated
   */
  private void ensureAudioPreferences() {
    // The audio list is built once and never changes. Every entry is supported, MP3 ranks first
    // and UNKNOWN last.
    if(audioPreferenceList == null) {
      final MediaPreference[] prefs = new MediaPreference[] {
          new MediaPreference(MediaFormat.MP3, false, true),
          new MediaPreference(MediaFormat.M4A, false, true),
          new MediaPreference(MediaFormat.AUDIO, false, true),
          new MediaPreference(MediaFormat.UNKNOWN, false, true),
      };

      audioPreferenceList = prefs;
    }
  }

  /**
   * make sure the video preferences are populated, and are in the correct order
   */
  private void ensureVideoPreferences() {
//    check to see if we want to prefer m3u8, if not just always use mp4.
    final boolean preferM3u8 = (preferenceDelegate != null) ? preferenceDelegate.prefersM3u8(this) : true;

    if(videoPreferenceList != null) {
//      check if this is the format we want to use...
//      is current list using m3u8 first?...
      final boolean currentM3u8First = videoPreferenceList[1].format == MediaSet.MediaFormat.M3U8;
      if(preferM3u8 != currentM3u8First) {
        videoPreferenceList = null;
      }
    }

    if(videoPreferenceList == null) {

      final MediaPreference rtsp = new MediaPreference(MediaFormat.RTSP, true, true);
      final MediaPreference primary = new MediaPreference(preferM3u8 ? MediaFormat.M3U8 : MediaFormat.MP4, true, true);
      final MediaPreference secondary = new MediaPreference(preferM3u8 ? MediaFormat.MP4 : MediaFormat.M3U8, true, true);
      // Array order is the ranking. Formats absent here, such as MP3 or AUDIO, are never chosen as
      // video.
      final MediaPreference[] prefs = new MediaPreference[] {
          rtsp,
          primary,
          secondary,
          new MediaPreference(MediaFormat.M4V, true, true),
          new MediaPreference(MediaFormat._3GP, true, true),
          new MediaPreference(MediaFormat.UNKNOWN, true, true),
      };

      videoPreferenceList = prefs;
    }
  }

  /**
   * Iterate through the preference list for the appropriate type of MediaItem
   *
   * @param pref to use
   * @return MediaItem, or null if none
   */
  private MediaItem getPreferredMediaItem(final MediaPreference[] pref) {
    MediaItem bestItem = null;
    // A lower index wins. For example, with M3U8 preferred, an M3U8 item (index 1) beats an MP4
    // item (index 2), whatever their order in the set. Because of the strict <, a tie keeps the
    // earlier item.
    int bestIndex = Integer.MAX_VALUE;

    for(int i = 0; i < this.size(); i++) {
      final MediaItem mi = get(i);
      // The format is resolved from formatString on first use. Unrecognized strings fall to
      // UNKNOWN, which both lists accept as a last resort.
      mi.ensureFormat(MediaFormat.UNKNOWN);

//      compare to preferences
      for(int j = 0; j < pref.length; j++) {
        final MediaPreference mp = pref[j];
        if(mp.format != mi.format) {
          continue;
        }

        if(mp.isSupported && j < bestIndex) {
          bestItem = mi;
          bestIndex = j;
        }

        // Formats within a list are distinct, so each item matches at most one preference.
        break; // break out of the preference list loop
      }
    }

    return bestItem;
  }

  /**
   * Add an item to the set
   * @param url of the media
   * @param format of the url (usually derived from the extension)
   */
  public void addItem(final URL url, final String format) {
    if(url != null && StringUtils.isNotEmpty(url.toString())) {
      final MediaItem item = new MediaItem();
      item.url = url;
      // Only the string is stored here. ensureFormat turns it into a MediaFormat when an item is
      // first ranked.
      item.formatString = format;
      add(item);
    }
  }

  /**
   * Helper enumeration of possible formats
   */
  public static enum MediaFormat {
    _3GP,
    M3U8,
    M4A,
    M4V,
    MP3,
    MP4,
    RTSP,
    AUDIO,
    UNKNOWN,
  }

  /**
   * Returns the extension MimeTypeMap knows for the type, or null if it has none.
   */
  public static String resolveFormatOfMimeType(final String mimeType) {
    return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
  }

  /** plain old data model for holding preference data */
  private static class MediaPreference {
    public MediaPreference(final MediaFormat format, final boolean isVideo, final boolean isSupported) {
      this.format = format;
      this.isVideo = isVideo;
      this.isSupported = isSupported;
    }

    MediaFormat format;
    boolean isVideo;
    boolean isSupported;
  }

  /**
   * A non-static inner class, so each item is bound to a MediaSet. CreateMediaItem lets outside
   * code create one.
   */
  public class MediaItem {
    @Expose
    public boolean downloadable = true;

    @Expose
    public double duration;

    @Expose
    @SerializedName("format")
    public String formatString;

    @Expose
    public ImageSet images = null;

    @Expose
    public ActionHandler giveAction = null;

    @Expose
    public URL url = null;

    /**
     * Excluded from both reading and writing. It is derived from formatString instead.
     */
    @Expose(deserialize = false, serialize = false)
    public MediaFormat format = null;

    /**
     * populated from json string
     */
    @SuppressWarnings("unused")
    @Expose
    @SerializedName("customid")
    public String customId;

    @SuppressWarnings("unused")
    @Expose
    @SerializedName("sapid")
    public String sapId;

    @SuppressWarnings("unused")
    @Expose
    public String imageDownloadPath;

    public void ensureFormat(final MediaFormat defaultFormat) {
      // Runs only while format is unset, so later changes to formatString are ignored.
      if(format == null) {
        format = defaultFormat;
        if(StringUtils.isNotEmpty(formatString)) {
//           need to check if the first character is number...because enum names cannot start with a digit, add _ if needed
          if(formatString.charAt(0) >= '0' && formatString.charAt(0) <= '9') {
            // For example, "3gp" becomes "_3gp" and then matches _3GP. formatString itself is
            // rewritten, so serializing afterwards writes the underscored value.
            formatString = "_" + formatString;
          }

          try {
            // A string with no matching constant, such as "webm", leaves format at the default.
            format = Enum.valueOf(MediaFormat.class, formatString.toUpperCase(Locale.ROOT));
          } catch(final Exception e) {
            // unknown format passed in, just leave the original format
          }
        }
      }
    }

    public boolean isDownloadable() {
      // RTSP urls are streams and are never downloadable. A null url is also not downloadable.
      return downloadable && url != null && !url.getProtocol().equals("rtsp");
    }
  }
}
