/*
 * Builds cast metadata for media items, loads them on the device of the current cast session, and
 * adds the cast button to menus. setUpMediaRouteMenu registers the shared session listener, which
 * starts playback when a session starts and refreshes the player when it ends. castMedia also
 * stores the playlist handler that getStoredHandler later returns. castMedia and
 * getConnectedDeviceName reach the device only through the shared CastContext's current session,
 * so without one they do nothing or return null.
 */
package casting;

import android.content.Context;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.MimeTypeMap;

import androidx.core.view.MenuItemCompat;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.lanmetra.thechurchapp.api.PlayTrackingData;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler;
import com.lanmetra.thechurchapp.media.PlaybackController;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.cast.TintableMediaRouteActionProvider;

/**
 * Cast helper: what a media item sends to a cast device.
 */
public abstract class CastHelper {

   /**
    * The handler that opens the player of the playlist being cast; null until something is cast in this process.
    */
   private static Object storedHandler = null;

   /**
    * Casts the current item as a session on a device starts, and lets the player drop the device's
    * name as it ends.
    */
   private static final SessionManagerListener<CastSession> sessionListener = new SessionManagerListener<CastSession>() {
      @Override public void onSessionStarted( CastSession session, String sessionId ) {
         // A new session casts something only when the player has a current item; otherwise
         // nothing is loaded on the device.
         if( PlaybackController.getInstance().getCurrentItem() != null ) {
            PlaybackController.getInstance().startPlayback();
         }
      }
      @Override public void onSessionEnded( CastSession session, int error ) {
         PlaybackController.getInstance().notifyChange();
      }
      @Override public void onSessionStarting( CastSession session ) {}
      @Override public void onSessionStartFailed( CastSession session, int error ) {}
      @Override public void onSessionEnding( CastSession session ) {}
      @Override public void onSessionResuming( CastSession session, String sessionId ) {}
      @Override public void onSessionResumed( CastSession session, boolean wasSuspended ) {}
      @Override public void onSessionResumeFailed( CastSession session, int error ) {}
      @Override public void onSessionSuspended( CastSession session, int reason ) {}
   };

   /**
    * @param mediaType MediaMetadata.MEDIA_TYPE_MOVIE or MEDIA_TYPE_MUSIC_TRACK
    */
   public static MediaMetadata createCastMetadata( int mediaType, String sapId, String title, String subtitle, MediaSet media, ImageSet images, PlayTrackingData playTrackingData, SharingData sharingData ) {
      // The media type also picks castMedia's fallback content type: a movie with an unknown file
      // extension is sent as video/mp4.
      MediaMetadata metadata = new MediaMetadata( mediaType );
      metadata.putString( MediaMetadata.KEY_TITLE, title );
      metadata.putString( MediaMetadata.KEY_SUBTITLE, subtitle );
      if( images != null ) {
         for( ImageSet.ImageSpec spec : images ) {
            if( spec.url != null ) {
               // Every rendition with a URL is added, and specs without one are skipped. A null
               // image set leaves the metadata with no images.
               metadata.addImage( new WebImage( Uri.parse( spec.url.toString() ), spec.width, spec.height ) );
            }
         }
      }
      // Custom keys carry the item's id, play tracking and sharing data to the receiver
      metadata.putString( "sapId", sapId );
      // Without tracking or sharing data the key is still put, with a null value.
      metadata.putString( "playTracking", playTrackingData != null ? playTrackingData.toJson() : null );
      metadata.putString( "sharingData", sharingData != null ? SharingData.serialize( sharingData ) : null );
      return metadata;
   }

   /**
    * Loads the url on the device of the current cast session; without a session nothing is cast.
    * @param positionMsec the start position; below 0 (never played) starts at the beginning
    */
   public static void castMedia( String url, MediaMetadata metadata, boolean autoplay, int positionMsec ) {
      CastSession session = getCurrentSession();
      // A session can have no remote media client, so a missing session, client or url ends the
      // call before any handler is stored.
      RemoteMediaClient client = session != null ? session.getRemoteMediaClient() : null;
      if( client == null || url == null ) {
         return;
      }
      // The handler is stored before the load is sent, whatever the device later does with it. It
      // is kept until the next cast replaces it.
      storedHandler = PlaylistHandler.createHandlerForLoadedPlaylist();

      // The MIME type comes from the url's file extension, so a url ending in .mp3 gives
      // audio/mpeg. With no extension the MimeTypeMap knows, a movie falls back to video/mp4 and
      // anything else to audio/mpeg.
      String contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension( MimeTypeMap.getFileExtensionFromUrl( url ) );
      if( contentType == null ) {
         contentType = metadata.getMediaType() == MediaMetadata.MEDIA_TYPE_MOVIE ? "video/mp4" : "audio/mpeg";
      }
      MediaInfo mediaInfo = new MediaInfo.Builder( url ).setContentType( contentType ).setMetadata( metadata ).build();
      // Negative positions are clamped: -1 starts at 0, while 90000 starts 90 seconds in.
      client.load( new MediaLoadRequestData.Builder().setMediaInfo( mediaInfo ).setAutoplay( autoplay )
            .setCurrentTime( Math.max( positionMsec, 0 ) ).build() );
   }

   /**
    * The handler of the item being cast (CastActivity navigates to it), or null.
    */
   public static Object getStoredHandler() {
      return storedHandler;
   }

   /**
    * The name of the cast device of the current session, or null when none is connected.
    */
   public static String getConnectedDeviceName() {
      CastSession session = getCurrentSession();
      // A session that exists but is not connected yet, or no longer, reports no name.
      return session != null && session.isConnected() ? session.getCastDevice().getFriendlyName() : null;
   }

   /**
    * Adds the cast (media route) button to the menu; choosing a device from it casts the current item.
    */
   public static void setUpMediaRouteMenu( Menu menu, Context context ) {
      // Id and order are Menu.NONE, and the media router's content description string is the
      // item's title.
      MenuItem item = menu.add( Menu.NONE, Menu.NONE, Menu.NONE, androidx.mediarouter.R.string.mr_button_content_description );
      item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
      TintableMediaRouteActionProvider provider = new TintableMediaRouteActionProvider( context );
      CastContext castContext = CastContext.getSharedInstance( context );
      // Each player screen sets up its menu: the listener is added once
      castContext.getSessionManager().removeSessionManagerListener( sessionListener, CastSession.class );
      castContext.getSessionManager().addSessionManagerListener( sessionListener, CastSession.class );
      // The button lists only the devices that match the selector from the shared cast context.
      provider.setRouteSelector( castContext.getMergedSelector() );
      MenuItemCompat.setActionProvider( item, provider );
   }

   private static CastSession getCurrentSession() {
      // Without a context, getSharedInstance returns null until the shared context has been
      // created. Until then castMedia does nothing and getConnectedDeviceName returns null.
      CastContext castContext = CastContext.getSharedInstance();
      return castContext != null ? castContext.getSessionManager().getCurrentCastSession() : null;
   }
}
