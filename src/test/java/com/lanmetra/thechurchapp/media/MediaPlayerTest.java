package com.lanmetra.thechurchapp.media;

import static com.lanmetra.thechurchapp.host.AppDriver.waitFor;
import static com.lanmetra.thechurchapp.host.AppDriver.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lanmetra.thechurchapp.AppUtilityActivity;
import com.lanmetra.thechurchapp.R;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.PlayerState;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import stubs.contentserver.ContentServer;

/**
 * The media jobs: the detail screen, playing from it and from a playlist feed in the player screen, the
 * controls, the media buttons and the playback service's notification, and play tracking.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerTest {

    private static ContentServer server;
    private final PlaybackController controller = PlaybackController.getInstance();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ContentServer(0);
        server.start();
        System.setProperty("tca.server.url", server.getBaseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("tca.server.url");
    }

    @Before
    public void reset() {
        while (ApplicationInstance.getInstanceCount() > 0)
            ApplicationInstance.popInstance();
        PlaybackController.clearPlayback();
    }

    @Test
    public void detailScreenShowsItemAndPlaysItsAudioInThePlayer() {
        Activity main = mainScreen();
        clickText(main, "Latest Sermon");
        Activity detail = start(waitFor(() -> shadowOf(main).getNextStartedActivity()));
        waitFor(() -> texts(detail).containsAll(List.of("Walking in the Light", "Pastor Ann Lee, Sunday service",
                "A message on living openly and honestly with one another, from 1 John 1.")));

        detail.findViewById(R.id.detail_play_audio_button_action_main).performClick();
        Activity player = start(waitFor(() -> shadowOf(detail).getNextStartedActivity()));
        assertTrue(player instanceof MediaActivity);
        waitFor(controller::isPrepared);
        assertEquals("Walking in the Light", controller.getCurrentItem().title);
        assertEquals(1, controller.getPlaylistSize());
        assertTrue(controller.getDuration() > 0);
    }

    @Test
    @org.junit.Ignore("MEDIA WIP: under Robolectric the shadow AudioTrack drains faster than real time, so items end before the checks")
    public void playlistFeedPlaysItsItemsWithTheControlsAndTracksPlay() {
        Activity player = playSeries();
        assertEquals(2, controller.getPlaylistSize());

        // The first item (one second) plays to its end and the player goes on to the next.
        waitFor(() -> controller.isPlaying() && "Psalm Reading".equals(controller.getCurrentItem().title));
        waitFor(() -> controller.getPosition() > 0);
        controller.seekTo(3000);
        waitFor(() -> controller.getPosition() >= 3000);
        controller.setPlaybackSpeed(1.5f);
        assertEquals(1.5f, controller.getPlayer().getPlaybackParameters().speed, 0f);
        controller.togglePlayPause();
        assertEquals(PlayerState.Paused, controller.getState());
        controller.togglePlayPause();
        waitFor(controller::isPlaying);

        controller.playPrevious();
        waitFor(() -> controller.getCurrentIndex() == 0 && controller.isPrepared());
    }

    @Test
    @org.junit.Ignore("MEDIA WIP: under Robolectric the shadow AudioTrack drains faster than real time, so items end before the checks")
    public void mediaButtonsAndNotificationActOnThePlayer() {
        playSeries();
        waitFor(() -> controller.isPlaying() && controller.getCurrentIndex() == 1);
        Context context = TheChurchApp.getAppContext();
        assertEquals(MediaPlaybackService.class.getName(), shadowOf(TheChurchApp.getInstance()).getNextStartedService().getComponent().getClassName());
        Robolectric.buildService(MediaPlaybackService.class, null).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = waitFor(() -> shadowOf(notifications).getAllNotifications().isEmpty() ? null
                : shadowOf(notifications).getAllNotifications().get(0));
        assertEquals("Psalm Reading", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        new MediaIntentReceiver().onReceive(context, mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertEquals(PlayerState.Paused, controller.getState());
        new MediaIntentReceiver().onReceive(context, mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY));
        waitFor(controller::isPlaying);
        new MediaIntentReceiver().onReceive(context, new Intent(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertEquals(PlayerState.Paused, controller.getState());
    }

    private static Intent mediaKey(int code) {
        return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    /** Opens the action of the sample's "Sermon Series" row (an "audio" playlist feed); waits until it plays. */
    private Activity playSeries() {
        Activity main = mainScreen();
        NavigationHandler.navigate("audio", "apps/SAMPLE/feeds/playlist.xml", main);
        Activity player = start(waitFor(() -> shadowOf(main).getNextStartedActivity()));
        waitFor(controller::isPrepared);
        return player;
    }

    private static Activity mainScreen() {
        AppUtilityActivity utility = Robolectric.buildActivity(AppUtilityActivity.class).setup().get();
        ((EditText) utility.findViewById(R.id.utility_input)).setText("SAMPLE");
        utility.findViewById(R.id.utility_submit).performClick();
        Activity main = start(shadowOf(utility).getNextStartedActivity());
        waitFor(() -> texts(main).contains("Latest Sermon"));
        return main;
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) {
        try {
            return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static void clickText(Activity activity, String text) {
        List<View> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), new ArrayList<>(), text, views);
        for (View v = views.get(0); v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.isClickable()) {
                v.performClick();
                return;
            }
        }
        throw new AssertionError("Nothing clickable shows " + text);
    }

    private static void collect(View view, List<String> texts, String wanted, List<View> matches) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim();
            texts.add(text);
            if (text.equals(wanted))
                matches.add(view);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts, wanted, matches);
    }
}
