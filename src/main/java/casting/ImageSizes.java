package casting;

import com.google.android.gms.cast.MediaMetadata;
import com.lanmetra.thechurchapp.api.PlayTrackingData;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.util.SharingData;

/**
 * Cast helper: what a media item sends to a cast device.
 */
public abstract class ImageSizes {

   /**
    * @param mediaType 1 = movie, 3 = music track (the Cast media types)
    */
   public static MediaMetadata createCastMetadata( int mediaType, String sapId, String title, String subtitle, MediaSet media, ImageSet images, PlayTrackingData playTrackingData, SharingData sharingData ) {
      MediaMetadata metadata = new MediaMetadata( mediaType );
      metadata.putString( MediaMetadata.KEY_TITLE, title );
      metadata.putString( MediaMetadata.KEY_SUBTITLE, subtitle );
      // TODO(CAST) artwork from images, and sapId, play tracking and sharing data for the receiver
      return metadata;
   }

   public static void castMedia( String url, MediaMetadata metadata, boolean autoplay, int positionMsec ) {
      // TODO(CAST) load the url with its metadata on the current cast session
   }
}
