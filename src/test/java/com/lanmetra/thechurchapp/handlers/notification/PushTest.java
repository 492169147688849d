/*
 * Checks push notifications end to end against a content server started for each test.
 * Registration posts the device token to the app's push endpoint, and PushService.deliver hands
 * the app a payload as a received push. The shadow NotificationManager, the ShortcutManager and
 * the server's stored metrics then show what came of it. PAYLOAD is a format string that deliver
 * fills with the server's base URL, and metrics reads back the last metrics upload stored for an
 * app key.
 */
package com.lanmetra.thechurchapp.handlers.notification;

import static com.lanmetra.thechurchapp.host.AppDriver.launch;
import static com.lanmetra.thechurchapp.host.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;

import androidx.core.app.NotificationCompat;

import com.lanmetra.thechurchapp.SplashActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.settings.SettingsHandler;
import com.lanmetra.thechurchapp.host.AppDriver;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.PushUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.contentserver.ContentServer;
import stubs.push.PushService;

/**
 * Push notifications of the sample church: the device's registration with the app's push endpoint, a payload from the
 * push service (its stand-in) becoming a system notification, and a tap on it opening its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * The three %s slots take the server's base URL, for the metrics address, the image and the
     * action's page; the action with the browser handler is what a tap on the notification later
     * queues.
     */
    private static final String PAYLOAD = "{\"handler\":\"notification\",\"id\":\"msg-7\",\"subtype\":\"chat\","
            + "\"metrics_url\":\"%sapps/SAMPLE/metrics\",\"title\":\"Small Groups\",\"body\":\"See you tonight at seven\","
            + "\"conversationId\":\"group-7\",\"conversationName\":\"Young Adults\",\"conversationSenderName\":\"Anna\","
            + "\"conversationMessage\":\"See you tonight at seven\","
            + "\"images\":[{\"url\":\"%sapps/SAMPLE/images/grid-1.png\",\"width\":240,\"height\":240}],"
            + "\"actions\":[{\"handler\":\"browser\",\"contentUrl\":\"%sapps/SAMPLE/pages/visit.html\"}]}";

    private ContentServer server;
    private Context context;

    @Before
    public void loadSample() throws Exception {
        server = AppDriver.startServer();
        AppDriver.reset();
        AppDriver.openSample();
        context = TheChurchApp.getAppContext();
    }

    @After
    public void stopServer() {
        AppDriver.stopServer(server);
    }

    @Test
    public void registeringPostsTheDeviceTokenAndTheMasterSwitchFollows() {
        // The platform's prompt is answered: BaseActivity registers on the grant (request 3).
        TheChurchApp.getCurrentActivity().onRequestPermissionsResult(3, new String[] { android.Manifest.permission.POST_NOTIFICATIONS },
                new int[] { android.content.pm.PackageManager.PERMISSION_GRANTED });
        // Registration runs in the background after the grant, so the test waits for PushUtil to
        // report the device registered before reading what the server stored.
        waitFor(() -> PushUtil.isDeviceRegistered());
        String posted = server.getStored("/apps/SAMPLE/push/token");
        // The server keeps the last body posted to the token endpoint, so that body must name this
        // device's token with enabled true.
        assertTrue(posted, posted.contains(PushUtil.getPushToken()) && posted.contains("\"enabled\":true"));
        assertTrue(PushUtil.isRegistered(new AppHandler("SAMPLE")));
        assertTrue(SettingsHandler.getMasterSetting("SAMPLE").getBooleanValue());

        PushUtil.unregister(new AppHandler("SAMPLE"));
        waitFor(() -> !PushUtil.isRegistered(new AppHandler("SAMPLE")));
        // Unregistering posts to the same endpoint again with enabled false, and the master
        // setting follows it off.
        assertTrue(server.getStored("/apps/SAMPLE/push/token").contains("\"enabled\":false"));
        assertFalse(SettingsHandler.getMasterSetting("SAMPLE").getBooleanValue());
    }

    @Test
    public void aMessagePayloadBecomesANotificationFromItsSenderWithAShortcut() {
        // without a metrics_url of its own: its metrics go to the root app's
        waitFor(() -> ApplicationInstance.getRootInstance().getConstant("metrics_url"));
        // Removing the metrics_url field leaves two %s slots, and String.format ignores the third
        // base URL argument.
        Notification notification = deliver(PAYLOAD.replace("\"metrics_url\":\"%sapps/SAMPLE/metrics\",", ""));

        assertEquals(NotificationHandler.NOTIFICATION_CHANNEL_ID, notification.getChannelId());
        // The shortcut id comes from conversationId, which ties the notification to the dynamic
        // shortcut checked below.
        assertEquals("group-7", notification.getShortcutId());
        NotificationCompat.MessagingStyle style =
                NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification);
        assertEquals("Anna", style.getUser().getName());
        assertEquals("See you tonight at seven", style.getMessages().get(0).getText());
        ShortcutManager shortcuts = (ShortcutManager) context.getSystemService(Context.SHORTCUT_SERVICE);
        // The conversation's name becomes the shortcut's short label.
        assertEquals("Young Adults", shortcuts.getDynamicShortcuts().get(0).getShortLabel());
        // Either received or displayed may be the last upload stored, so either action shows that
        // the message's metrics arrived under the key read here.
        waitFor(() -> metrics("YOUR_APP_KEY").contains("\"action\":\"received\"") || metrics("YOUR_APP_KEY").contains("\"action\":\"displayed\""));
        assertTrue(metrics("YOUR_APP_KEY").contains("\"id\":\"msg-7\""));
    }

    @Test
    public void tappingTheNotificationOpensItsScreenAndRecordsTheOpening() {
        Notification notification = deliver(PAYLOAD);
        // The stand-in keeps the last metrics upload: the notification's own go first.
        waitFor(() -> metrics().contains("\"action\":\"displayed\""));
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        // A tap on the notification goes through SplashActivity instead of opening the target
        // screen directly.
        assertEquals(SplashActivity.class.getName(), tapped.getComponent().getClassName());

        launch(tapped);
        waitFor(() -> metrics().contains("\"action\":\"opened\""));
        // The payload's browser action is queued as a pending request, for the app to run once it
        // has started.
        assertTrue(TheChurchApp.pendingRequests.stream().anyMatch(h -> "browser".equals(h.getHandlerName())));
    }

    @Test
    public void aPayloadWithOnlyAFeedBecomesTheNotificationTheFeedHolds() throws Exception {
        HttpURLConnection post = (HttpURLConnection) new URL(server.getBaseUrl() + "apps/SAMPLE/push/msg-8").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.getOutputStream().write("{\"title\":\"Prayer Night\",\"body\":\"Doors open at six\"}".getBytes(StandardCharsets.UTF_8));
        // The feed must be stored before delivery, because this payload carries only the message
        // id and the address to fetch.
        assertEquals(200, post.getResponseCode());

        Notification notification = deliver("{\"handler\":\"notification\",\"id\":\"msg-8\",\"url\":\"%sapps/SAMPLE/push/msg-8\"}");
        // The text shown is the body from the posted feed, which the payload itself does not
        // contain.
        assertEquals("Doors open at six", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    private Notification deliver(String payload) {
        String base = server.getBaseUrl();
        PushService.deliver(context, String.format(payload, base, base, base));
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns the first notification once any has been posted; while there is none this gives
        // null, so waitFor keeps polling.
        return waitFor(() -> shadowOf(nm).getAllNotifications().isEmpty() ? null : shadowOf(nm).getAllNotifications().get(0));
    }

    private String metrics() {
        return metrics("SAMPLE");
    }

    private String metrics(String appKey) {
        String stored = server.getStored("/apps/" + appKey + "/metrics");
        // An app with no upload yet reads as empty text, so the contains checks can poll before
        // any metrics arrive.
        return stored == null ? "" : stored;
    }
}
