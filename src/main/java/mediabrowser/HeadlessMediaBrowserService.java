/*
 * Subclasses supply the media session, its callback and the headless task; with the defaults, no
 * session is set up and no task runs. A browse request is detached, parked in pendingResults by
 * parent id and answered when sendChildren gets the same id. Each request also starts a task with
 * taskType on_load_children. startTask reuses the running React context, or creates one and starts
 * the task once it is ready.
 */
package mediabrowser;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceEventListener;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;
import com.facebook.react.jstasks.HeadlessJsTaskContext;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Media browser service for car displays (Android Auto). Its media session carries the car's
 * transport controls; browse requests and the session's play requests run as a headless
 * JavaScript task, whose key and arguments the subclass gives in getTaskConfig.
 */
public abstract class HeadlessMediaBrowserService extends MediaBrowserServiceCompat {
   public static final String ROOT_ID = "root";

   /**
    * Browse requests waiting for the JavaScript task's answer, by parent id.
    */
   private final Map<String, List<Result<List<MediaBrowserCompat.MediaItem>>>> pendingResults = new HashMap<>();

   @Override
   public void onCreate() {
      super.onCreate();

      // The session is read once here; when the subclass gives null, neither callback nor token is
      // set.
      MediaSessionCompat session = getMediaSession();
      if( session != null ) {
         // Passed as a weak reference, so the callback alone does not keep the service reachable.
         session.setCallback( createSessionCallback( new WeakReference<>( this ) ) );
         setSessionToken( session.getSessionToken() );
      }
   }

   /**
    * The callback of the car's transport controls; the service is held weakly.
    */
   public MediaSessionCompat.Callback createSessionCallback( WeakReference<?> service ) {
      return new MediaSessionCompat.Callback() {
      };
   }

   /**
    * The media session shown to the car, or null when there is none.
    */
   public MediaSessionCompat getMediaSession() {
      return null;
   }

   /**
    * Shows an error (a PlaybackStateCompat error code and its message) on the car's display.
    */
   public void setError( int code, String key ) {
      MediaSessionCompat session = getMediaSession();
      if( session != null ) {
         // Replaces the whole playback state with an error at unknown position and speed 0, so
         // earlier actions and position are not kept.
         session.setPlaybackState( new PlaybackStateCompat.Builder()
               .setState( PlaybackStateCompat.STATE_ERROR, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0f )
               .setErrorMessage( code, key )
               .build() );
      }
   }

   /**
    * The headless task to run with these arguments, or null to run none.
    */
   public HeadlessJsTaskConfig getTaskConfig( Intent intent, WritableMap arguments ) {
      return null;
   }

   @Override
   public BrowserRoot onGetRoot( String clientPackageName, int clientUid, Bundle rootHints ) {
      // Every client gets the same root with no extras; its children are then asked for through
      // onLoadChildren.
      return new BrowserRoot( ROOT_ID, null );
   }

   @Override
   public void onLoadChildren( String parentId, Result<List<MediaBrowserCompat.MediaItem>> result ) {
      // Answered when the JavaScript task reports the children through MediaBrowserModule
      result.detach();
      // Queued before the task starts, so an answer that comes back quickly still finds the
      // request.
      synchronized( pendingResults ) {
         List<Result<List<MediaBrowserCompat.MediaItem>>> results = pendingResults.get( parentId );
         if( results == null ) {
            results = new ArrayList<>();
            pendingResults.put( parentId, results );
         }
         results.add( result );
      }

      WritableMap arguments = Arguments.createMap();
      arguments.putString( "taskType", "on_load_children" );
      arguments.putString( "parentId", parentId );
      // When getTaskConfig gives null, no task runs, and the request stays detached in the queue
      // until sendChildren is called for this parent.
      startTask( arguments );
   }

   /**
    * Answers the browse requests waiting for the children of this parent.
    */
   public void sendChildren( String parentId, List<MediaBrowserCompat.MediaItem> children ) {
      List<Result<List<MediaBrowserCompat.MediaItem>>> results;
      synchronized( pendingResults ) {
         // Removed under the lock and answered outside it; a parent with no waiting request is
         // ignored.
         results = pendingResults.remove( parentId );
      }
      if( results != null ) {
         for( Result<List<MediaBrowserCompat.MediaItem>> result : results ) {
            // Each request gets its own copy, so the caller's list and the other results stay
            // separate.
            result.sendResult( new ArrayList<>( children ) );
         }
      }
   }

   /**
    * The browse tree changed (another app is active): the car asks for it again.
    */
   public void reload() {
      // Connected browsers then ask for the root again, which runs onLoadChildren and starts a new
      // task.
      notifyChildrenChanged( ROOT_ID );
   }

   /**
    * Runs the headless task with these arguments, creating the React context first when it does
    * not exist yet.
    */
   public void startTask( WritableMap arguments ) {
      // The intent is always null here, so the config comes from the arguments alone.
      final HeadlessJsTaskConfig taskConfig = getTaskConfig( null, arguments );
      if( taskConfig == null ) {
         return;
      }

      final ReactInstanceManager reactInstanceManager = ( (ReactApplication) getApplication() ).getReactNativeHost().getReactInstanceManager();
      ReactContext reactContext = reactInstanceManager.getCurrentReactContext();
      if( reactContext != null ) {
         HeadlessJsTaskContext.getInstance( reactContext ).startTask( taskConfig );
         return;
      }

      reactInstanceManager.addReactInstanceEventListener( new ReactInstanceEventListener() {
         @Override
         public void onReactContextInitialized( ReactContext context ) {
            // The listener removes itself first, so the task starts only once even if a context is
            // created again.
            reactInstanceManager.removeReactInstanceEventListener( this );
            HeadlessJsTaskContext.getInstance( context ).startTask( taskConfig );
         }
      } );
      // Called after the listener is added, so the initialization event cannot be missed.
      reactInstanceManager.createReactContextInBackground();
   }
}
