/*
 * Drives the sample app through Robolectric against the content server (the inherited server
 * field) to check media playback end to end. Opening a detail screen or the "Sermon Series" feed
 * starts playback in the PlaybackController, and each test then acts through views, dialogs,
 * media-key intents, broadcasts or direct controller calls. It asserts on the controller's state,
 * the views, started services, posted notifications and the bodies the server stored. detailScreen
 * and playSeries are the two ways a test reaches a playing state, and reset clears the
 * controller's playback before each test.
 */
package com.lanmetra.thechurchapp.media;

import static com.lanmetra.thechurchapp.host.AppDriver.clickText;
import static com.lanmetra.thechurchapp.host.AppDriver.launch;
import static com.lanmetra.thechurchapp.host.AppDriver.openSample;
import static com.lanmetra.thechurchapp.host.AppDriver.started;
import static com.lanmetra.thechurchapp.host.AppDriver.tapAndOpen;
import static com.lanmetra.thechurchapp.host.AppDriver.texts;
import static com.lanmetra.thechurchapp.host.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.facebook.react.ReactRootView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.R;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.host.AppDriver;
import com.lanmetra.thechurchapp.host.ContentServerTest;
import com.lanmetra.thechurchapp.host.MediaHost;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.PlayerState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.util.List;

/**
 * The media jobs: the detail screen, playing from it and from a playlist feed in the player screen, the
 * controls, the media buttons and the playback service's notification, play tracking, and video.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerTest extends ContentServerTest {

    /**
     * Every test asserts on this controller after clicking views or sending keys, so the player
     * screens, the service and MediaIntentReceiver are expected to act on this same instance.
     */
    private final PlaybackController controller = PlaybackController.getInstance();

    @Before
    public void reset() {
        // Runs before every test so that driver state and playback from an earlier test do not
        // carry over. The video tests then expect the decoder added here to give a "video/mp4v-es"
        // video format.
        AppDriver.reset();
        PlaybackController.clearPlayback();
        MediaHost.addVideoDecoder();
    }

    @Test
    public void detailScreenShowsItemAndPlaysItsAudioInThePlayer() {
        Activity detail = detailScreen();
        // The detail texts are polled for rather than read at once, because the screen fills in
        // after the feed loads.
        waitFor(() -> texts(detail).containsAll(List.of("Walking in the Light", "Pastor Ann Lee, Sunday service",
                "A message on living openly and honestly with one another, from 1 John 1.")));
        detail.findViewById(R.id.menuitem_share).performClick();
        // The share action starts an activity whose Intent.EXTRA_INTENT wraps the real share
        // intent; only the start of its text is checked.
        Intent shared = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listen to Walking in the Light"));

        detail.findViewById(R.id.detail_play_audio_button_action_main).performClick();
        // Robolectric records activities that are started but does not bring them up, so the test
        // launches the player screen itself.
        Activity player = launch(started(MediaActivity.class)).get();
        // A position above zero shows that playback is advancing and has not only been requested.
        waitFor(() -> controller.isPlaying() && controller.getPosition() > 0);
        assertEquals("Walking in the Light", controller.getCurrentItem().title);
        // Playing from the detail screen loads a playlist of just this one item.
        assertEquals(1, controller.getPlaylistSize());
        waitFor(() -> texts(player).contains("Walking in the Light"));
    }

    @Test
    public void playlistFeedPlaysItsItemsWithTheControlsAndTracksPlay() {
        Activity player = playSeries();
        // playSeries returns once the feed's two items are loaded and the first is playing.
        assertEquals(2, controller.getPlaylistSize());

        // The bottom controls: next, forward and back 15 seconds, pause and play, previous.
        player.findViewById(R.id.media_next_button).performClick();
        // Next moves to the second item, whose id psalm-23 the track body is later expected to
        // carry.
        waitFor(() -> controller.isPlaying() && "Psalm Reading".equals(controller.getCurrentItem().title));
        player.findViewById(R.id.media_seek_forward_button).performClick();
        // Forward adds 15 seconds, so the position reaches at least 15000 ms and the elapsed label
        // starts with "0:1" (for example 0:15).
        waitFor(() -> controller.getPosition() >= 15000);
        waitFor(() -> ((TextView) player.findViewById(R.id.media_elapsed_text)).getText().toString().startsWith("0:1"));
        player.findViewById(R.id.media_seek_back_button).performClick();
        // Back 15 seconds from just over 15000 ms lands below 15000. This is checked at once, so
        // the seek must apply within the click.
        assertTrue(controller.getPosition() < 15000);
        player.findViewById(R.id.media_play_pause_button).performClick();
        // Checked without waiting, so the click has to change the controller state synchronously.
        assertEquals(PlayerState.Paused, controller.getState());
        // Play tracking: the pause event, the play and its position reach the server.
        assertTrue(waitFor(() -> server.getStored("/apps/SAMPLE/play/event")).contains("\"event\":\"pause\""));
        assertTrue(waitFor(() -> server.getStored("/apps/SAMPLE/play/track")).contains("\"sapid\":\"psalm-23\""));
        assertNotNull(waitFor(() -> server.getStored("/apps/SAMPLE/play/position")));
        // ... and the app's JS hears of the progress through its headless task
        Intent progress = waitFor(() -> shadowOf(TheChurchApp.getInstance()).getAllStartedServices().stream()
                .filter(started -> started.getComponent().getClassName().equals(TrackMediaProgress.class.getName())).findFirst().orElse(null));
        assertEquals(ApplicationInstance.getCurrentInstance().appKey, progress.getStringExtra("appKey"));
        assertTrue(progress.hasExtra("positionMsec"));
        player.findViewById(R.id.media_play_pause_button).performClick();
        waitFor(controller::isPlaying);
        player.findViewById(R.id.media_previous_button).performClick();
        // Previous from the second item returns to index 0 and keeps playing.
        waitFor(() -> controller.getCurrentIndex() == 0 && controller.isPlaying());

        // The speed sheet: a step up on its slider gives 1.1x.
        player.findViewById(R.id.media_speed_button).performClick();
        // The speed sheet is the latest dialog, holding a SeekBar with id seek. One DPAD_RIGHT
        // press moves it one step, which takes the speed from 1.0x to 1.1x in the player and on
        // the button label.
        SeekBar slider = waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.seek));
        slider.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(1.1f, controller.getPlayer().getPlaybackParameters().speed, 0.001f);
        assertEquals("1.1x", ((TextView) player.findViewById(R.id.media_speed_button)).getText().toString());
        ((MediaBottomControls) player.findViewById(R.id.bottom_controls)).dismissDialogs();
        // dismissDialogs has to close the sheet, so the latest dialog is no longer showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The now-playing list jumps to the item tapped.
        player.findViewById(R.id.media_playlist_button).performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        // The shadow ListView must populate its item views before performItemClick can pick
        // position 1, the second item.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(1);
        waitFor(() -> controller.getCurrentIndex() == 1 && controller.isPlaying());
    }

    @Test
    public void mediaButtonsAndNotificationActOnThePlayer() {
        playSeries();
        // The first item (one second) plays to its end and the player goes on to the next.
        waitFor(() -> controller.isPlaying() && controller.getCurrentIndex() == 1);
        Context context = TheChurchApp.getAppContext();
        // Playing is expected to have started MediaPlaybackService as a started service of the
        // app.
        assertTrue(shadowOf(TheChurchApp.getInstance()).getAllStartedServices().stream()
                .anyMatch(started -> started.getComponent().getClassName().equals(MediaPlaybackService.class.getName())));
        // The system restarts the sticky service with no intent.
        Robolectric.buildService(MediaPlaybackService.class, null).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification may be posted later, so the first one is polled for. Its title, a large
        // icon and exactly three actions are then checked.
        Notification shown = waitFor(() -> shadowOf(notifications).getAllNotifications().isEmpty() ? null
                : shadowOf(notifications).getAllNotifications().get(0));
        assertEquals("Psalm Reading", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNotNull(shown.getLargeIcon());
        assertEquals(3, shown.actions.length);

        // The notification's play/pause button (a media key to MediaIntentReceiver), play, and a headset coming out.
        Intent button = shadowOf(shown.actions[1].actionIntent).getSavedIntent();
        assertEquals(MediaIntentReceiver.class.getName(), button.getComponent().getClassName());
        new MediaIntentReceiver().onReceive(context, mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        // PLAY_PAUSE while playing pauses at once; PLAY then resumes.
        assertEquals(PlayerState.Paused, controller.getState());
        new MediaIntentReceiver().onReceive(context, mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY));
        waitFor(controller::isPlaying);
        // Sent as an ordinary broadcast, so whatever listens for a headset being pulled must pause
        // playback in answer.
        context.sendBroadcast(new Intent(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        waitFor(() -> controller.getState() == PlayerState.Paused);
    }

    @Test
    public void videoPlaysInTheVideoFrameWithCaptionsAndSwitchesToAudio() {
        Activity detail = detailScreen();
        // The overlay is waited for until it is visible, because clicking it before then would not
        // start the video.
        waitFor(() -> detail.findViewById(R.id.video_play_button_overlay).getVisibility() == View.VISIBLE);
        detail.findViewById(R.id.video_play_button_overlay).performClick();
        Activity player = launch(started(MediaActivity.class)).get();
        waitFor(() -> controller.isPlaying() && controller.getPosition() > 0);
        // showsVideo and the mp4v-es sample type confirm that a video track is playing, and the
        // video frame must be on screen.
        assertTrue(controller.showsVideo);
        assertEquals("video/mp4v-es", controller.getPlayer().getVideoFormat().sampleMimeType);
        assertTrue(player.findViewById(R.id.video_frame).isShown());

        player.findViewById(R.id.media_captions_button).performClick();
        // The captions button toggles. The first click enables subtitles at once, and the
        // exo_subtitles view becomes visible after it.
        assertTrue(controller.areSubtitlesEnabled());
        waitFor(() -> player.findViewById(R.id.exo_subtitles).getVisibility() == View.VISIBLE);
        player.findViewById(R.id.media_captions_button).performClick();
        // The second click turns subtitles off and hides the view again, which is polled for.
        waitFor(() -> !controller.areSubtitlesEnabled() && player.findViewById(R.id.exo_subtitles).getVisibility() != View.VISIBLE);

        // The switch plays the same item as audio.
        clickText(player, "Audio");
        // The same item goes on as audio: it is playing, showsVideo is false and the title is
        // unchanged.
        waitFor(() -> controller.isPlaying() && !controller.showsVideo);
        assertEquals("Walking in the Light", controller.getCurrentItem().title);
    }

    @Test
    public void backStopsAtTheStartAndTheStopKeyKeepsThePosition() {
        playSeries();
        waitFor(() -> controller.isPlaying() && controller.getCurrentIndex() == 1);
        // rewind must bring the position to exactly 0, checked without waiting.
        controller.rewind();
        assertEquals(0, controller.getPosition());
        controller.seekTo(5000);
        // After a seek to 5000 ms, the stop key only pauses. The item keeps a lastPlayedPosition
        // of at least 5000.
        new MediaIntentReceiver().onReceive(TheChurchApp.getAppContext(), mediaKey(KeyEvent.KEYCODE_MEDIA_STOP));
        assertEquals(PlayerState.Paused, controller.getState());
        assertTrue(controller.getCurrentItem().lastPlayedPosition >= 5000);
    }

    @Test
    public void playlistSheetTakesTheNewPlaylistAfterItsAdapterIsCleared() {
        Activity player = playSeries();
        player.findViewById(R.id.media_playlist_button).performClick();
        MediaDialog sheet = (MediaDialog) ShadowDialog.getLatestDialog();
        // The sheet opened on the two-item series. A one-item playlist is loaded, and after the
        // adapter is cleared and refreshed the list must count 1, not the 2 it showed.
        controller.loadPlaylist(List.of(controller.getCurrentItem()), 0, false);
        sheet.clearAdapter();
        sheet.refreshAdapter();
        assertEquals(1, ((ListView) sheet.findViewById(android.R.id.list)).getAdapter().getCount());
    }

    @Test
    public void playerViewMadeAgainShowsItsNewOverlay() {
        FragmentActivity player = (FragmentActivity) playSeries();
        // The player's fragment is found by FragmentHostActivity.FRAGMENT_TAG, and its
        // ReactRootView is searched for in the fragment's view tree.
        Fragment media = player.getSupportFragmentManager().findFragmentByTag(FragmentHostActivity.FRAGMENT_TAG);
        ReactRootView before = rootView(media.getView());
        // as when the fragment comes back from the back stack: its view is destroyed and made again
        player.getSupportFragmentManager().beginTransaction().detach(media).commitNow();
        player.getSupportFragmentManager().beginTransaction().attach(media).commitNow();
        ReactRootView after = rootView(media.getView());
        assertNotSame(before, after);
        assertTrue(after.isShown());
    }

    @Test
    public void closingTheVideoPlayerTakesItsSurfaceFromThePlayer() {
        Activity detail = detailScreen();
        waitFor(() -> detail.findViewById(R.id.video_play_button_overlay).getVisibility() == View.VISIBLE);
        detail.findViewById(R.id.video_play_button_overlay).performClick();
        ActivityController<? extends Activity> player = launch(started(MediaActivity.class));
        waitFor(() -> controller.isPlaying() && controller.getPosition() > 0);
        SurfaceView surface = player.get().findViewById(R.id.surface_view);
        // While the video plays, the fake surface holder of surface_view has callbacks registered.
        assertFalse(shadowOf(surface).getFakeSurfaceHolder().getCallbacks().isEmpty());
        player.pause().stop().destroy();
        // After the activity is paused, stopped and destroyed, no callbacks may remain on the
        // holder.
        assertTrue(shadowOf(surface).getFakeSurfaceHolder().getCallbacks().isEmpty());
    }

    @Test
    public void albumViewTakesTheColorOfTheItemsArtwork() throws Exception {
        // A hand-built item: one wav media entry whose first image carries the colour #336699.
        PlaylistItem item = new PlaylistItem();
        item.media = new MediaSet();
        item.media.addItem(new URL(server.getBaseUrl() + "apps/SAMPLE/media/psalm.wav"), "wav");
        item.media.get(0).images = new ImageSet();
        item.media.get(0).images.addItem(new URL(server.getBaseUrl() + "apps/SAMPLE/images/grid-2.png"), 300, null);
        item.media.get(0).images.get(0).color = "#336699";
        controller.loadPlaylist(List.of(item), 0, false);
        // The album view is built on a plain AppCompatActivity and reads the current item at once.
        // Its tintable background must therefore take #336699 without any wait.
        MediaAlbumView album = new MediaAlbumView(Robolectric.buildActivity(AppCompatActivity.class).setup().get(), null);
        assertEquals(Color.parseColor("#336699"), album.findViewById(R.id.background_view_tintable).getBackgroundTintList().getDefaultColor());
    }

    /**
     * Depth-first search for the first ReactRootView in a view tree. A null or leaf view gives
     * null, since instanceof is false for null and the loop needs a ViewGroup.
     */
    private static ReactRootView rootView(View view) {
        if (view instanceof ReactRootView)
            return (ReactRootView) view;
        // The loop condition rechecks ViewGroup, so a plain View ends the search with no cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ReactRootView found = rootView(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    private static Intent mediaKey(int code) {
        // A media-button intent carrying only an ACTION_DOWN key event with the given code, in the
        // form the tests hand to MediaIntentReceiver.
        return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    /** The detail screen of the sample's "Latest Sermon". */
    private static Activity detailScreen() {
        // Opens the sample app and taps the "Latest Sermon" row; the returned activity is the
        // detail screen.
        return tapAndOpen(openSample().get(), "Latest Sermon").get();
    }

    /** Taps the sample's "Sermon Series" row (an "audio" playlist feed) under Ministries; waits until it plays. */
    private Activity playSeries() {
        Activity main = openSample().get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_tabbar)).setSelectedItemId(1);
        Activity player = tapAndOpen(main, "Sermon Series").get();
        // A position above zero means the feed has loaded and its first item is running.
        waitFor(() -> controller.isPlaying() && controller.getPosition() > 0);
        assertFalse(player.isFinishing()); // the player screen stayed open while the feed loaded
        return player;
    }
}
