/*
 * Robolectric tests that load the sample app and check how its React Native screens, the platform
 * bridge, app events, the Common module and the headless media task behave. Each test reaches the
 * sample through loadSample, opens screens either by clicking rows or by navigating with action
 * JSON, and checks visible texts and started intents. It also checks the list of call strings from
 * ReactInstanceManager.getRecordedCalls(). To read only new calls, calls() takes the list's size
 * before an action and recordedSince reads what was appended after that index. start() builds the
 * activity for the next started intent and keeps its controller in the static lastStarted, which
 * tests later drive through lifecycle steps.
 */
package com.lanmetra.thechurchapp;

import static com.lanmetra.thechurchapp.host.AppDriver.clickText;
import static com.lanmetra.thechurchapp.host.AppDriver.texts;
import static com.lanmetra.thechurchapp.host.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.google.android.material.badge.BadgeDrawable;
import com.lanmetra.thechurchapp.auth.AuthManager;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.BarStyle;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandler;
import com.lanmetra.thechurchapp.handlers.nativeShell.NativeShellActivity;
import com.lanmetra.thechurchapp.host.AppDriver;
import com.lanmetra.thechurchapp.host.ContentServerTest;
import com.lanmetra.thechurchapp.media.TrackMediaProgress;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.EnvironmentLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Consumer;

/**
 * The screens React Native draws (the sample's "Connect" table opens one of each), the platform bridge's methods
 * as JavaScript calls them, the events the app sends to JavaScript, the "Common" module's commands, and the
 * headless media-progress task.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ReactNativeTest extends ContentServerTest {

    /**
     * Runs before every test, so each test loads the sample afresh instead of inheriting the
     * previous test's app.
     */
    @Before
    public void unloadApps() {
        AppDriver.reset();
    }

    @Test
    public void eachConnectRowOpensItsReactScreenWithTheHandlersProps() {
        // start builds the activity from the intent the row click produced, and waitFor holds
        // until the table's last row text shows.
        Activity main = loadSample();
        clickText(main, "Connect");
        Activity table = start(main);
        waitFor(() -> texts(table).contains("Report a Test Error"));

        // Each row lists the row label, the expected activity's simple name, the component name
        // the screen's text begins with, and a props fragment. For example, "Bible" must open
        // ReactFullscreenFragmentActivity showing a text that starts "Bible\n{" and contains
        // "readingPlanTitle=Gospels in 30 Days".
        String[][] screens = {
                {"Search", "SearchActivity", "Search", "domains=[apps]"},
                {"Groups", "GroupsActivity", "Groups", "appKey=SAMPLE"},
                {"Bible", "ReactFullscreenFragmentActivity", "Bible", "readingPlanTitle=Gospels in 30 Days"},
                {"About Us", "ReactFullscreenFragmentActivity", "BlockPage", "pageGradientEnabled=true"},
                {"Chat", "ChatActivity", "Chat", "authProviderId=YOUR_CHAT_AUTH_PROVIDER_ID"},
                {"Watch", "ReactFullscreenFragmentActivity", "DynamicMedia", "listId=sermons"},
                {"Easter Service", "ReactFullscreenFragmentActivity", "Events", "apps/SAMPLE/events/easter"},
                {"Give", "ReactFullscreenFragmentActivity", "Giving", "topBarStyle=default"},
                {"Sermon Library", "MediaListActivity", "List", "feeds/media.xml"},
                {"Home Screen", "NativeShellActivity", "NativeShell", "isNativeNavStackAtRoot="},
                {"Schedule", "ScheduleActivity", "Schedule", "componentId="},
        };
        for (String[] screen : screens) {
            clickText(table, screen[0]);
            Activity opened = start(table);
            pause(1600); // the table takes one row click per 1.5 s
            // The row label is the assertion message, so a failure names the row that opened the
            // wrong screen.
            assertEquals(screen[0], screen[1], opened.getClass().getSimpleName());
            assertTrue(screen[0] + ": " + texts(opened), texts(opened).stream()
                    .anyMatch(t -> t.startsWith(screen[2] + "\n{") && t.contains(screen[3])));
        }

        // Snapshot of the recorded-call count; the pause below keeps this click outside the
        // table's per-click interval.
        int before = calls();
        pause(1600);
        clickText(table, "Report a Test Error");
        // Idling the main looper runs any work the click posted before the calls are read.
        shadowOf(Looper.getMainLooper()).idle();
        String rootKey = ApplicationInstance.getRootInstance().appKey;
        // The error row opens no screen; it runs the Common app with a sentry command carrying the
        // root instance's appKey, and the assertion after it checks that nothing was started.
        assertTrue(recordedSince(before).toString(), recordedSince(before).contains("AppRegistry.runApplication(Common, "
                + "{moduleCommand={appKey=" + rootKey + ", error=test_error, name=sentry}})"));
        assertNull(shadowOf(table).getNextStartedActivity());
    }

    @Test
    public void bridgeNavigatesSetsBarsTokensToastsAndMediaState() throws InterruptedException {
        Activity main = loadSample();
        AppCompatActivity groups = (AppCompatActivity) open(main, "{\"handler\":\"groups\"}");
        // Taken from the current React context, so a screen must already have brought React up;
        // the groups screen opened just above does that.
        ReactPlatformBridge bridge = bridge();

        // Navigation: an action map, and an app link carrying the action in URL-safe Base64.
        WritableMap action = Arguments.createMap();
        action.putString("handler", "search");
        bridge.dispatchAction(action);
        shadowOf(Looper.getMainLooper()).idle();
        // A dispatched action map starts its activity only after the main looper idles.
        assertEquals(getClass().getPackage().getName() + ".handlers.search.SearchActivity",
                shadowOf(groups).getNextStartedActivity().getComponent().getClassName());
        // JavaScript calls from its own thread; the screen is opened from the main thread.
        Thread js = new Thread(() -> bridge.dispatchLink("lanmetra://action/" + Base64.encodeToString(
                "[{\"handler\":\"giving\"}]".getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP)));
        js.start();
        js.join();
        assertNull(shadowOf(groups).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ReactFullscreenFragmentActivity.class.getName(),
                shadowOf(groups).getNextStartedActivity().getComponent().getClassName());
        // A link outside the app's action scheme starts nothing.
        bridge.dispatchLink("https://example.org/elsewhere");
        assertNull(shadowOf(groups).getNextStartedActivity());

        // The chat screen's unread count: a badge on the toolbar's chat item, once the app has chat.
        ApplicationInstance.getChatProviderInstance().setConstants(java.util.Map.of("chat_url", "chat"));
        bridge.updateChatTotalUnreadNumber(3);
        Toolbar toolbar = groups.findViewById(R.id.main_toolbar);
        // waitFor polls until the badge has been stored as a tag on the toolbar under the chat
        // item's id.
        BadgeDrawable badge = waitFor(() -> (BadgeDrawable) toolbar.getTag(R.id.menuitem_chat));
        assertTrue(toolbar.getMenu().findItem(R.id.menuitem_chat).isVisible());
        assertEquals(3, badge.getNumber());

        // Bars of the screen that runs the JavaScript.
        bridge.setTopBarTitle("Our Groups");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Our Groups", ((TextView) groups.findViewById(R.id.actionbar_title)).getText().toString());
        bridge.setNavigationBarVisibility(false, true);
        // The style is passed as a JSON string literal, quotes included; it maps to BarStyle
        // HIDDEN, and the top bar height then answers 0.
        bridge.setTopBarStyle("\"hidden\"", false, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(groups.getSupportActionBar().isShowing());
        assertEquals("HIDDEN", ((BaseActivity) groups).getNavigationHandler().customTopBarStyle.name());
        assertEquals(0, answer(bridge::getTopBarHeight));

        // The main screen's tab bar, once a React view resumes there.
        host().getReactInstanceManager().onHostResume(main);
        assertTrue((Integer) answer(bridge::getBottomBarHeight) >= 0);
        bridge.setTabBarVisibility(false, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, main.findViewById(R.id.bottom_tabbar).getVisibility());
        // A null visibility shows the tab bar again, as the VISIBLE check confirms.
        bridge.setTabBarVisibility(null, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.bottom_tabbar).getVisibility());

        // Tokens: the refresh token is kept on the app user, the access token on the screen's (default) provider.
        bridge.setTokenData("members", "Bearer access-1", "refresh-1");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("refresh-1", ApplicationInstance.getCurrentInstance().getAppUser().getSapToken());
        assertEquals("Bearer access-1", answer(bridge::getAccessToken));

        // Toasts, push prompt answers, values.
        bridge.showPopupMessage("Saved");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        // The push permission already counts as determined here, so the registration below
        // proceeds without a prompt.
        assertEquals(true, answer(bridge::isPermissionDeterminedForPushNotifications));
        int before = calls();
        bridge.registerActiveAppForPushNotifications();
        // Registration completes asynchronously, so this polls until the bridge reports it, then
        // looks for the emitted event.
        waitFor(() -> answer(bridge::isActiveAppRegisteredForPushNotifications));
        assertTrue(recordedSince(before).toString(), recordedSince(before).stream()
                .anyMatch(c -> c.contains("emit(RegistrationForNotificationsUpdated, {})")));
        assertTrue(List.of("light", "dark").contains(answer(bridge::getTheme)));
        assertTrue(answer(bridge::getDeviceType) instanceof String);

        // Media state by key.
        assertEquals(true, answer(cb -> bridge.setMediaPlayPositionForKey("sermon-1", 42000, cb)));
        assertNull(answer(cb -> bridge.getMediaPlayDurationForKey("sermon-1", cb)));
        assertEquals("none", answer(cb -> bridge.getMediaDownloadState("unknown", cb)));
    }

    @Test
    public void screenWithAnUnknownStyleOrRestoredWithoutItsHandlerStillShows() {
        Activity main = loadSample();
        // Unknown style values ("sideways") must not stop the Giving screen from showing.
        Activity give = open(main, "{\"handler\":\"giving\",\"onScrollTopBarStyle\":\"sideways\",\"presentationStyle\":\"sideways\"}");
        assertTrue(texts(give).toString(), texts(give).stream().anyMatch(t -> t.startsWith("Giving\n{")));

        // The system makes the home screen anew after the app's process ended: its fragment comes without its handler.
        Activity shell = open(main, "{\"handler\":\"nativeShell\"}");
        Bundle saved = new Bundle();
        // lastStarted is the shell's controller. Its state is saved and it is torn down, then a
        // new shell is built from the same intent and saved bundle, as when the system recreates
        // it.
        lastStarted.saveInstanceState(saved).pause().stop().destroy();
        Activity restored = Robolectric.buildActivity(NativeShellActivity.class, shell.getIntent()).setup(saved).get();
        assertTrue(texts(restored).toString(), texts(restored).stream().anyMatch(t -> t.startsWith("NativeShell\n")));
    }

    @Test
    public void appEventsReachJavaScript() {
        Activity main = loadSample();
        int before = calls();
        // The snapshot is taken before opening, so the opening visibility and focus events are
        // included.
        Activity watch = open(main, "{\"handler\":\"dynamicMedia\",\"listId\":\"sermons\",\"url\":\"apps/SAMPLE/feeds/media.xml\"}");
        ReactNativeHandler handler = (ReactNativeHandler) ((BaseActivity) watch).getNavigationHandler();
        // loadData leads to the Reload event checked below.
        handler.loadData();
        Intent download = new Intent("mediaDownloadEvent").putExtra("downloadKey", "sermon.wav");
        // A download broadcast for a key produces DownloadStatusChanged; status=none is asserted
        // for this key.
        LocalBroadcastManager.getInstance(watch).sendBroadcast(download);
        ((BaseActivity) watch).applyTopBarStyle(BarStyle.HIDDEN, true, false);
        AuthManager auth = ApplicationInstance.getCurrentInstance().getAuthManager();
        auth.authProviderId = "members";
        // A receiver is registered before each broadcast. A failed finish yields
        // AuthorizationError, and a successful one yields AuthorizationChanged carrying the
        // provider id.
        for (boolean success : new boolean[] {false, true}) {
            ReactPlatformBridge.registerAuthReceiver("members");
            auth.getAuthProvider("members").broadcastFinished(success, null);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();

        String events = String.join("\n", recordedSince(before));
        String id = handler.getComponentId();
        assertTrue(events, events.contains("emit(ScreenVisibilityChanged, {"));
        assertTrue(events, events.contains("visible=true"));
        // (?s) lets .* cross the newlines that join the calls. [^}]* keeps componentId inside the
        // same event map, so the id must belong to this screen's Focus event.
        assertTrue(events, events.matches("(?s).*emit\\(Focus, \\{[^}]*componentId=" + id + ".*"));
        assertTrue(events, events.matches("(?s).*emit\\(Reload, \\{[^}]*componentId=" + id + ".*"));
        assertTrue(events, events.contains("emit(DownloadStatusChanged, {"));
        assertTrue(events, events.contains("status=none"));
        assertTrue(events, events.contains("emit(TopBarStyleChanged, {style=hidden})"));
        assertTrue(events, events.contains("emit(AuthorizationError, {})"));
        assertTrue(events, events.matches("(?s).*emit\\(AuthorizationChanged, \\{[^}]*authProviderId=members.*"));

        // Leaving the screen hides it and takes its focus.
        before = calls();
        // The last start() opened the watch screen, so pausing lastStarted sends that screen's
        // hide and unfocus events.
        lastStarted.pause();
        events = String.join("\n", recordedSince(before));
        assertTrue(events, events.contains("visible=false"));
        assertTrue(events, events.matches("(?s).*emit\\(Focus, \\{[^}]*focused=false.*"));

        // A chat action while the chat screen shows goes to the running JavaScript as a module command.
        Activity chat = open(main, "{\"handler\":\"chat\"}");
        before = calls();
        ((NavigationHandler) ActionHandler.CreateHandler(
                "[{\"handler\":\"chat\",\"moduleCommand\":{\"name\":\"open_channel\",\"channel\":\"youth\"}}]")).navigate(chat);
        assertTrue(String.join("\n", recordedSince(before)), recordedSince(before).stream()
                .anyMatch(c -> c.startsWith("RCTDeviceEventEmitter.emit(ModuleCommand, {moduleCommand=")
                        && c.contains("channel=youth")));
    }

    @Test
    public void environmentDataComesBackFromTheCommonModule() {
        Activity main = loadSample();
        int before = calls();
        boolean[] done = {false};
        // The Kotlin callback must return Unit, and done flips only once the environment data
        // arrives. Loading runs the Common app with emit_env_data and adds one view to
        // react_container_for_common.
        EnvironmentLoader.shared.load(main, () -> { done[0] = true; return kotlin.Unit.INSTANCE; });
        assertTrue(recordedSince(before).contains(
                "AppRegistry.runApplication(Common, {moduleCommand={name=emit_env_data}})"));
        assertEquals(1, ((ViewGroup) main.findViewById(R.id.react_container_for_common)).getChildCount());

        WritableMap data = Arguments.createMap();
        data.putString("guestToken", "guest-7");
        data.putString("setupUrlTemplate", "https://setup.example/{code}");
        // Answering as the Common module would; after idling, the callback has run and the guest
        // token and setup template are stored.
        bridge().emitEnvData(data);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done[0]);
        assertEquals("guest-7", ApplicationInstance.getCurrentInstance().getGuestToken());
        assertEquals("https://setup.example/{code}", EnvironmentLoader.shared.getSetupUrlTemplate());
    }

    @Test
    public void trackMediaProgressHandsItsExtrasToTheHeadlessTask() {
        int before = calls();
        Intent intent = new Intent().putExtra("key", "sermon-1").putExtra("position", 12);
        // One start carries key and position extras and the other carries none. Only one headless
        // task is recorded, so the extras-less start launches none.
        Robolectric.buildService(TrackMediaProgress.class, intent).create().startCommand(0, 1);
        Robolectric.buildService(TrackMediaProgress.class, new Intent()).create().startCommand(0, 2);
        List<String> started = recordedSince(before);
        assertEquals(1, started.size());
        assertTrue(started.get(0), started.get(0).startsWith("AppRegistry.startHeadlessTask(TrackMediaProgress, {"));
        assertTrue(started.get(0), started.get(0).contains("key=sermon-1")
                && started.get(0).endsWith("timeout 5000 ms, allowed in foreground)"));
    }

    // ---- helpers

    private static com.facebook.react.ReactNativeHost host() {
        return TheChurchApp.getInstance().getReactNativeHost();
    }

    private static ReactPlatformBridge bridge() {
        // Assumes React is already running; there is no current context before a React screen or
        // module has loaded.
        ReactContext context = host().getReactInstanceManager().getCurrentReactContext();
        return context.getNativeModule(ReactPlatformBridge.class);
    }

    /** Calls a bridge method as JavaScript would, runs the main looper, and returns the value it answered. */
    private static Object answer(Consumer<Callback> call) {
        // "no answer" stays if the callback never fires, while a callback with no arguments yields
        // null, so the two cases differ in assertions.
        Object[] answer = {"no answer"};
        call.accept(args -> answer[0] = args.length > 0 ? args[0] : null);
        shadowOf(Looper.getMainLooper()).idle();
        return answer[0];
    }

    private static int calls() {
        return ReactInstanceManager.getRecordedCalls().size();
    }

    /**
     * Returns a view over the recorded list starting at an index taken earlier from calls(), so it
     * holds only calls made since then.
     */
    private static List<String> recordedSince(int index) {
        List<String> all = ReactInstanceManager.getRecordedCalls();
        return all.subList(index, all.size());
    }

    /**
     * Types SAMPLE into the utility screen and submits it, builds MainActivity from the resulting
     * intent, and then moves to the Ministries tab until its Connect row shows.
     */
    private static Activity loadSample() {
        AppUtilityActivity utility = Robolectric.buildActivity(AppUtilityActivity.class).setup().get();
        ((EditText) utility.findViewById(R.id.utility_input)).setText("SAMPLE");
        utility.findViewById(R.id.utility_submit).performClick();
        Activity main = Robolectric.buildActivity(MainActivity.class, shadowOf(utility).getNextStartedActivity())
                .setup().get();
        waitFor(() -> texts(main).contains("Ministries"));
        clickText(main, "Ministries");
        waitFor(() -> texts(main).contains("Connect"));
        return main;
    }

    /** Navigates from the activity to the handler of the action JSON and starts the activity it opens. */
    private static Activity open(Activity from, String actionJson) {
        ((NavigationHandler) ActionHandler.CreateHandler("[" + actionJson + "]")).navigate(from);
        return start(from);
    }

    /**
     * Controller of the most recent start(); it is static, so it is only meaningful right after a
     * start in the same test.
     */
    private static ActivityController<? extends Activity> lastStarted;

    @SuppressWarnings("unchecked")
    private static Activity start(Activity from) {
        // Polls until an intent has been started; getNextStartedActivity consumes it, so each
        // intent is built once.
        Intent intent = waitFor(() -> shadowOf(from).getNextStartedActivity());
        try {
            // The target class is loaded by name, and a missing class is rethrown as
            // AssertionError so the test fails rather than erroring.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            lastStarted = Robolectric.buildActivity(type, intent).setup();
            return lastStarted.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Real sleep, used to pass the table's click interval; an interruption fails the test.
     */
    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
