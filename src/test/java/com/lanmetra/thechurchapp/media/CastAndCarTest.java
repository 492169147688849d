/*
 * Robolectric tests that drive three paths: casting the player's loaded item to a pretend cast
 * device, routing by the cast notification's activity, and a car browsing and playing through the
 * media browser service. The cast context, the playback controller and the app driver are
 * process-wide singletons, so reset() clears all three before each test. The helpers share the
 * inherited content server: playPsalm loads a one-item playlist through a PlaylistHandler, and
 * chooseDevice selects a route and pumps the main looper until a cast session starts. On the car
 * side, requests are answered through the JS module, and lastTask reads the headless calls that
 * the service recorded.
 */
package com.lanmetra.thechurchapp.media;

import static com.lanmetra.thechurchapp.host.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ActionMenuView;
import androidx.core.view.MenuItemCompat;
import androidx.media.CarResult;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.mediarouter.media.MediaRouter;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.lanmetra.thechurchapp.CastActivity;
import com.lanmetra.thechurchapp.R;
import com.lanmetra.thechurchapp.SplashActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.host.AppDriver;
import com.lanmetra.thechurchapp.host.ContentServerTest;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.cast.TintableMediaRouteActionProvider;

import org.birkir.carplay.media.MediaBrowserModule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Casting the player's item to a cast device near by, the cast notification's activity, and a car browsing and
 * playing through the media browser service.
 */
@RunWith(RobolectricTestRunner.class)
public class CastAndCarTest extends ContentServerTest {

    /** No device chosen, nothing playing, no app loaded: the cast context and the player outlive a test. */
    @Before
    public void reset() {
        // No shared cast context may exist yet, so there can be no session to end; otherwise the
        // current session is ended with stopCasting true, so no device stays chosen from an
        // earlier test.
        if (CastContext.getSharedInstance() != null)
            CastContext.getSharedInstance().getSessionManager().endCurrentSession(true);
        // Playback is cleared before its state is reset, so the reset state is not overwritten by
        // a still-loaded item.
        PlaybackController.clearPlayback();
        PlaybackController.getInstance().resetPlaybackState();
        AppDriver.reset();
    }

    @Test
    public void castButtonShowsNearDeviceChoosingItPlaysTheItemThereAndItsNotificationOpensThePlayer() throws Exception {
        PlaybackController controller = PlaybackController.getInstance();
        // left paused at 12 s (a playing player would run to its end on the test's clock before the device is chosen)
        playPsalm(12000, false);
        // The player's controls (top controls with the cast button, info view), as the player screen holds them
        Activity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The controls view is built with no attribute set and hosted in a plain
        // AppCompatActivity, so only its own layout provides the cast button and the info view.
        MediaControlsView player = new MediaControlsView(host, null);
        host.setContentView(player);

        ActionMenuView menu = player.findViewById(R.id.media_route_action_menu_view);
        // The route action menu holds the cast button as the action provider of its first item.
        MediaRouteActionProvider button = (MediaRouteActionProvider) MenuItemCompat.getActionProvider(menu.getMenu().getItem(0));
        assertTrue(button instanceof TintableMediaRouteActionProvider);
        assertTrue(button.isVisible());

        // The returned client is null if the main looper ran idle without a session starting; the
        // next assertions would then fail with a NullPointerException.
        RemoteMediaClient device = chooseDevice();
        assertEquals(psalmUrl(), device.getMediaInfo().getContentId());
        assertEquals("Psalm Reading", device.getMediaInfo().getMetadata().getString("com.google.android.gms.cast.metadata.TITLE"));
        // 12000 is the paused position that playPsalm left, so the device starts where the phone
        // stopped.
        assertEquals(12000, device.getApproximateStreamPosition());
        TextView subtitle = player.findViewById(R.id.media_info_view).findViewById(R.id.subtitle);
        // After the choice, the info view's subtitle shows the name of the route that chooseDevice
        // selected.
        assertEquals("Living Room TV", subtitle.getText().toString());

        // The cast notification's activity opens the player, or queues it and starts the app when it is not running
        Intent opened = startCastActivity(false);
        assertEquals(MediaActivity.class.getName(), opened.getComponent().getClassName());
        // The reorder-to-front flag brings an existing player screen forward instead of stacking a
        // new one.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        // With the activity as its task's root, the app counts as not running: the splash screen
        // starts and exactly one PlaylistHandler is queued for it.
        Intent started = startCastActivity(true);
        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, TheChurchApp.pendingRequests.size());
        assertTrue(TheChurchApp.pendingRequests.get(0) instanceof PlaylistHandler);
    }

    @Test
    public void carBrowsesRootAndLibraryAndPlaysAnItem() {
        // The last app code is saved and its instance is created, so the recorded tasks carry
        // appKey=SAMPLE.
        TheChurchApp.getDefaultPreferences().edit().putString("apputility_last_code", "SAMPLE").commit();
        ApplicationInstance.getInstance("SAMPLE");
        MediaPlaybackService service = Robolectric.buildService(MediaPlaybackService.class).create().get();
        // The package's first native module is the MediaBrowserModule; the test calls it in place
        // of the JS side to answer pending loads.
        MediaBrowserModule js = (MediaBrowserModule) new MediaBrowserPackage().createNativeModules(new ReactApplicationContext(app())).get(0);

        // The package name is the Android Auto client; any caller gets the same root id.
        assertEquals("root", service.onGetRoot("com.google.android.projection.gearhead", 0, null).getRootId());
        CarResult<List<MediaBrowserCompat.MediaItem>> root = new CarResult<>();
        // onLoadChildren answers nothing directly; it records a headless task, and the result
        // arrives only when setChildren is called with the same parent id.
        service.onLoadChildren("root", root);
        assertTrue(lastTask().contains("taskType=on_load_children") && lastTask().contains("parentId=root") && lastTask().contains("appKey=SAMPLE"));
        // The item is built with playable false, so the car sees it as browsable.
        js.setChildren("root", items(item("library", "Library", false)));
        assertTrue(root.received.get().get(0).isBrowsable());

        CarResult<List<MediaBrowserCompat.MediaItem>> library = new CarResult<>();
        service.onLoadChildren("library", library);
        js.setChildren("library", items(item("sermon-1", "Walking in the Light", true)));
        MediaBrowserCompat.MediaItem sermon = library.received.get().get(0);
        assertTrue(sermon.isPlayable());
        assertEquals("Walking in the Light", sermon.getDescription().getTitle().toString());

        // The callback holds the service weakly; playing by media id becomes a recorded task that
        // carries that id.
        new CarPlayMediaService.MediaSessionCallback(new WeakReference<>(service)).onPlayFromMediaId(sermon.getMediaId(), null);
        assertTrue(lastTask().contains("taskType=on_play_from_media_id") && lastTask().contains("mediaId=sermon-1"));
    }

    @Test
    public void carPlayWithoutQueryResumesTheSavedPlaylistPausesPlaysAndMapsItForTheCar() throws Exception {
        PlaybackController controller = PlaybackController.getInstance();
        // Playing once with autoplay saves the playlist; the next two lines then unload it, so
        // only the saved state remains.
        playPsalm(0, true);
        PlaybackController.clearPlayback();
        controller.resetPlaybackState();
        MediaPlaybackService service = Robolectric.buildService(MediaPlaybackService.class).create().get();
        CarPlayMediaService.MediaSessionCallback car = new CarPlayMediaService.MediaSessionCallback(new WeakReference<>(service));

        // An empty query has nothing to search for, so the saved playlist resumes, and its item
        // plays again.
        car.onPlayFromSearch("", null);
        waitFor(controller::isPlaying);
        assertEquals("Psalm Reading", controller.getCurrentItem().title);
        // pause pauses, also when asked twice; play plays, also when asked while playing
        car.onPause();
        // The second pause and the second play check that repeated requests leave the state
        // unchanged rather than toggling it.
        car.onPause();
        assertFalse(controller.isPlaying());
        car.onPlay();
        car.onPlay();
        assertTrue(controller.isPlaying());
        assertEquals(true, PlaybackMapper.Companion.toPlaybackMap().toHashMap().get("isPlaying"));
        // The index is read through Number, because the map may box it as an Integer or a Double.
        assertEquals(0, ((Number) PlaybackMapper.Companion.toPlaybackMap().toHashMap().get("playlistIndex")).intValue());
        assertEquals(1, PlaybackMapper.Companion.toPlaylistArray().toArrayList().size());
    }

    @Test
    public void carReloadsItsLibraryWhenAnAppIsOpened() {
        // The service is created before the app opens, so opening the sample causes exactly one
        // reload; destroy stops later tests from reaching it.
        ServiceController<CarService> car = Robolectric.buildService(CarService.class).create();
        AppDriver.openSample();
        assertEquals(1, car.get().reloads);
        car.destroy();
    }

    // ======== helpers ========

    private static TheChurchApp app() {
        return (TheChurchApp) RuntimeEnvironment.getApplication();
    }

    private static String psalmUrl() {
        // The server is the content server inherited from ContentServerTest; the path is the
        // sample app's 30 s psalm.
        return server.getBaseUrl() + "apps/SAMPLE/media/psalm.wav";
    }

    /** The sample psalm (30 s), left at this position, loaded into the player as a playlist handler loads it. */
    private static PlaylistHandler playPsalm(int positionMsec, boolean autoPlay) throws Exception {
        PlaylistItem item = new PlaylistItem();
        item.title = "Psalm Reading";
        item.media = new MediaSet();
        item.media.addItem(new URL(psalmUrl()), "wav");
        // lastPlayedPosition is where the player starts the item, in milliseconds.
        item.lastPlayedPosition = positionMsec;
        // The "audio" handler type yields a PlaylistHandler; it needs no Uri because its playlist
        // is set directly.
        PlaylistHandler handler = (PlaylistHandler) NavigationHandler.CreateHandler("audio", (android.net.Uri) null);
        handler.playlist = new ArrayList<>(List.of(item));
        handler.playlistPosition = 0;
        handler.autoPlay = autoPlay;
        handler.loadPlayer();
        return handler;
    }

    /**
     * Chooses the pretend device from the routes the cast button offers, as its chooser dialog does; returns the
     * device's client as its session starts (Robolectric's system media router then selects its phone route again,
     * which may end the session within the same task).
     */
    private static RemoteMediaClient chooseDevice() {
        // A one-element array lets the anonymous listener hand the client back to this method.
        RemoteMediaClient[] device = new RemoteMediaClient[1];
        SessionManagerListener<CastSession> listener = new SessionManagerListener<CastSession>() {
            @Override public void onSessionStarted(CastSession session, String sessionId) { device[0] = session.getRemoteMediaClient(); }
            @Override public void onSessionStarting(CastSession session) {}
            @Override public void onSessionStartFailed(CastSession session, int error) {}
            @Override public void onSessionEnding(CastSession session) {}
            @Override public void onSessionEnded(CastSession session, int error) {}
            @Override public void onSessionResuming(CastSession session, String sessionId) {}
            @Override public void onSessionResumed(CastSession session, boolean wasSuspended) {}
            @Override public void onSessionResumeFailed(CastSession session, int error) {}
            @Override public void onSessionSuspended(CastSession session, int reason) {}
        };
        CastContext.getSharedInstance().getSessionManager().addSessionManagerListener(listener, CastSession.class);
        // Pending main-looper work runs before the routes are read, so the pretend device's route
        // has been added.
        shadowOf(Looper.getMainLooper()).idle();
        System.gc(); // as on a phone, collection may come at any time: the cast context's route callback stays
        // The route is matched by its exact name; if no route has it, nothing is selected and null
        // is returned.
        for (MediaRouter.RouteInfo route : MediaRouter.getInstance(app()).getRoutes())
            if (route.getName().equals("Living Room TV"))
                route.select();
        // Tasks run one at a time, and the loop stops at the first started session, before later
        // tasks can end it; idling the looper in one go would run past that point.
        while (device[0] == null && !shadowOf(Looper.getMainLooper()).isIdle())
            shadowOf(Looper.getMainLooper()).runOneTask();
        // The listener is removed so it does not outlive this test on the shared session manager.
        CastContext.getSharedInstance().getSessionManager().removeSessionManagerListener(listener, CastSession.class);
        return device[0];
    }

    /** The car's media browser service, counting the reloads of its tree. */
    public static class CarService extends CarPlayMediaService {
        /**
         * Package-private, so the test reads it directly; it starts at 0 for each new service.
         */
        int reloads;

        @Override
        protected IBinder createLocalBinder() {
            // No local binder is offered; the test reaches the instance through its service
            // controller.
            return null;
        }

        @Override
        public void reload() {
            // The count goes up before the parent's reload runs, so a reload that throws is still
            // counted.
            reloads++;
            super.reload();
        }
    }

    /** Opens CastActivity as the cast notification does, with or without the app running; returns what it starts. */
    private static Intent startCastActivity(boolean appNotRunning) {
        ActivityController<CastActivity> controller = Robolectric.buildActivity(CastActivity.class);
        // Being the task's root means no other screen of the app is below it, which stands for the
        // app not running.
        shadowOf(controller.get()).setIsTaskRoot(appNotRunning);
        controller.setup();
        // This is the intent the activity started during setup, or null if it started none.
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    private static String lastTask() {
        List<String> calls = ReactInstanceManager.getRecordedCalls();
        // The last recorded call; this throws if none was recorded.
        return calls.get(calls.size() - 1);
    }

    private static WritableMap item(String mediaId, String title, boolean playable) {
        // mediaId, title and playable are the keys that setChildren maps into a car MediaItem.
        WritableMap map = Arguments.createMap();
        map.putString("mediaId", mediaId);
        map.putString("title", title);
        map.putBoolean("playable", playable);
        return map;
    }

    private static WritableArray items(WritableMap... maps) {
        WritableArray array = Arguments.createArray();
        for (WritableMap map : maps)
            array.pushMap(map);
        return array;
    }
}
