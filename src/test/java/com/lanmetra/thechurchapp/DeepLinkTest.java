/*
 * Robolectric tests that open links the way the system would. DeepLinkActivity passes the link on
 * to SplashActivity, whose launch turns it into handlers queued in TheChurchApp.pendingRequests
 * and an intent back to MainActivity. follow and followAll drive that chain and hand the final
 * intent to the main screen that the @Before method left in the background. Actions travel as JSON
 * in URL-safe Base64 built by encode, and the tests then check which screen opens, what is queued,
 * or what the server stored.
 */
package com.lanmetra.thechurchapp;

import static com.lanmetra.thechurchapp.host.AppDriver.allStarted;
import static com.lanmetra.thechurchapp.host.AppDriver.launch;
import static com.lanmetra.thechurchapp.host.AppDriver.started;
import static com.lanmetra.thechurchapp.host.AppDriver.texts;
import static com.lanmetra.thechurchapp.host.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.UniversalLinks;
import com.lanmetra.thechurchapp.handlers.rss.RssHandler;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.host.AppDriver;
import com.lanmetra.thechurchapp.host.ContentServerTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * Opening the app from links: deep links carrying actions, universal (https) links resolved through the link server
 * (the content server stand-in answers as it), a link on the clipboard at first launch, a notification's intent.
 * Each starts with the sample church loaded and its main screen left for the link, as a person taps one.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest extends ContentServerTest {

    /**
     * A single action as JSON: the handler type and the feed it loads; NEWS is the same for an RSS
     * feed.
     */
    private static final String GROUPS = "{\"handler\":\"table\",\"url\":\"apps/SAMPLE/feeds/groups.json\"}";
    private static final String NEWS = "{\"handler\":\"rss\",\"url\":\"apps/SAMPLE/feeds/news.rss\"}";

    /**
     * Opened once per test and kept, so follow can hand it the final intent.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void openSampleThenLeaveIt() {
        AppDriver.reset();
        main = AppDriver.openSample();
        // Pausing and stopping leaves the main screen in the background, as when a person switches
        // to another app to tap a link.
        main.pause().stop();
    }

    @Test
    public void deepLinkWithActionsLandsOnItsScreenAfterTheMainTabs() {
        follow(new Intent(Intent.ACTION_VIEW, Uri.parse("lanmetra://action/" + encode(GROUPS))));

        ActivityController<?> groups = launch(started(FragmentHostActivity.class));
        waitFor(() -> texts(groups.get()).contains("Young Adults"));
    }

    @Test
    public void linkWhileTheMainScreenIsShownBringsThatAppBackThenItsScreen() {
        main.restart().resume(); // shown: the app is in the foreground
        List<Intent> intents = followAll(new Intent(Intent.ACTION_VIEW, Uri.parse("lanmetra://action/" + encode(NEWS))));
        // The last started intent is delivered to the running main screen between pause and
        // resume, as the system does.
        main.pause().newIntent(intents.get(intents.size() - 1)).resume();

        ActivityController<?> news = launch(started(FragmentHostActivity.class));
        waitFor(() -> texts(news.get()).contains("Harvest Supper on Friday"));
        // No started intent may name the error screen.
        assertTrue(allStarted().stream().noneMatch(started -> started.getComponent().getClassName().equals(ErrorActivity.class.getName())));
    }

    @Test
    public void deepLinkKeepsAtMostFiveActionsAndDropsWhatIsNoHandler() {
        String seven = "[" + String.join(",", GROUPS, NEWS, GROUPS, NEWS, GROUPS, NEWS, GROUPS) + "]";
        // Seven actions in one array leave five handlers.
        assertEquals(5, NavigationHandler.getSapHandlersFromUri(Uri.parse("lanmetra://action/" + encode(seven))).size());
        // Of two actions, the one with an unknown handler is dropped, leaving one.
        assertEquals(1, NavigationHandler.getSapHandlersFromUri(Uri.parse("lanmetra://action/" + encode("[" + NEWS + ",{\"handler\":\"nosuch\"}]"))).size());
        // An https link whose path is the encoded action is read the same way.
        assertTrue(NavigationHandler.getSapHandlersFromUri(Uri.parse("https://lanmetra.com/" + encode(NEWS))).get(0) instanceof RssHandler);
    }

    @Test
    public void linkNamingNoHandlerOrMalformedLeavesTheMainScreen() {
        for (String link : new String[] { "lanmetra://action/" + encode("{\"handler\":\"nosuch\"}"), "lanmetra://action/%7Bnot-json" }) {
            // The list begins with what earlier steps started, so its last element is the final
            // start for this link.
            List<Intent> intents = allStarted();
            intents.addAll(followAll(new Intent(Intent.ACTION_VIEW, Uri.parse(link))));
            assertEquals(MainActivity.class.getName(), intents.get(intents.size() - 1).getComponent().getClassName());
            // Nothing is queued for a link the app cannot read.
            assertTrue(TheChurchApp.pendingRequests.isEmpty());
        }
    }

    @Test
    public void universalLinkIsResolvedThroughItsServerThenOpens() {
        follow(new Intent(Intent.ACTION_VIEW, Uri.parse("https://links.example/groups")));
        ActivityController<?> groups = launch(started(FragmentHostActivity.class));
        waitFor(() -> texts(groups.get()).contains("Young Adults"));

        // A short link: the server names the short URL, whose redirect gives the target.
        assertTrue(UniversalLinks.Companion.openUniversalLink(Uri.parse("https://links.example/news"), "browser_handler"));
        // The short link is followed asynchronously, so the queue is checked only after it fills.
        waitFor(() -> !TheChurchApp.pendingRequests.isEmpty());
        assertTrue(TheChurchApp.pendingRequests.get(0) instanceof RssHandler);
    }

    @Test
    public void linkOnTheClipboardIsOpenedAtFirstLaunchOnly() {
        ClipboardManager clipboard = (ClipboardManager) TheChurchApp.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard holds a link before the first SplashActivity runs.
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "https://lanmetra.net/s/news"));

        Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor(() -> !TheChurchApp.pendingRequests.isEmpty());
        assertTrue(TheChurchApp.pendingRequests.get(0) instanceof RssHandler);

        // Emptying the queue lets the second launch be judged on its own: it must queue nothing
        // even though the clip is still there.
        TheChurchApp.pendingRequests.clear();
        Robolectric.buildActivity(SplashActivity.class).setup();
        allStarted();
        assertTrue(TheChurchApp.pendingRequests.isEmpty());
    }

    @Test
    public void notificationUploadsItsOpenedMetricAndOpensItsScreen() {
        Intent notification = new Intent(TheChurchApp.getAppContext(), SplashActivity.class)
                .putExtra("id", "note-7").putExtra("subtype", "announcement")
                .putExtra("metrics_url", server.getBaseUrl() + "apps/SAMPLE/metrics").putExtra("actions", GROUPS);
        Robolectric.buildActivity(SplashActivity.class, notification).setup();

        // The actions extra is queued during setup, so no wait is needed here.
        assertTrue(TheChurchApp.pendingRequests.get(0) instanceof TableHandler);
        // The opened metric is posted to metrics_url in the background; waitFor returns the stored
        // body once the server has it.
        String metric = waitFor(() -> server.getStored("/apps/SAMPLE/metrics"));
        assertTrue(metric, metric.contains("opened") && metric.contains("note-7") && metric.contains("announcement"));
    }

    /** Opens the link as the system would (DeepLinkActivity, then the launcher), then lands on the main screen. */
    private void follow(Intent link) {
        List<Intent> intents = followAll(link);
        // Waits for SplashActivity's handlers to be queued before collecting the intents it
        // started.
        waitFor(() -> !TheChurchApp.pendingRequests.isEmpty());
        intents.addAll(allStarted());
        Intent home = intents.get(intents.size() - 1);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // SINGLE_TOP with CLEAR_TOP: the main screen already open gets the intent, then runs the queued handlers.
        main.newIntent(home).start().resume();
    }

    private static List<Intent> followAll(Intent link) {
        Robolectric.buildActivity(DeepLinkActivity.class, link).setup();
        Intent splash = started(SplashActivity.class);
        // SplashActivity must receive the link's data unchanged.
        assertEquals(link.getData(), splash.getData());
        launch(splash);
        return allStarted();
    }

    private static String encode(String json) {
        // URL-safe Base64 without padding or line breaks fits in one path segment of the link.
        return Base64.encodeToString(json.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
