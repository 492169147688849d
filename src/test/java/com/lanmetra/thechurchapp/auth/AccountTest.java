/*
 * Drives the sample church's account screens end to end under Robolectric, against the content
 * server that ContentServerTest provides. Assertions read what that server stored, the
 * AuthProvider objects of the live ApplicationInstance, and the default preferences. Each test
 * starts from AppDriver.reset() with the static login flag cleared, then reaches My Account
 * through openAccount. Sign-in tests follow one chain: a feed refuses, the app opens a sign-in
 * page or exchanges a held token, a queued app link runs once the main screen is launched, and the
 * feed loads again.
 */
package com.lanmetra.thechurchapp.auth;

import static com.lanmetra.thechurchapp.host.AppDriver.clickText;
import static com.lanmetra.thechurchapp.host.AppDriver.launch;
import static com.lanmetra.thechurchapp.host.AppDriver.tapAndOpen;
import static com.lanmetra.thechurchapp.host.AppDriver.texts;
import static com.lanmetra.thechurchapp.host.AppDriver.waitFor;
import static com.lanmetra.thechurchapp.host.AppDriver.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanmetra.thechurchapp.R;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.handlers.browser.BrowserHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.settings.SettingsAdapter;
import com.lanmetra.thechurchapp.handlers.settings.SettingsHandler;
import com.lanmetra.thechurchapp.handlers.settings.StringSetting;
import com.lanmetra.thechurchapp.host.AppDriver;
import com.lanmetra.thechurchapp.host.ContentServerTest;
import com.lanmetra.util.ApplicationInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The sample church's account screens (Ministries, My Account): settings and their upload, sign-in through the
 * browser, Google and a token exchange when a members-only feed asks for it, the debug token, and sign-out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp") // every row of the sample's tables on screen
public class AccountTest extends ContentServerTest {

    @Before
    public void freshProcess() throws Exception {
        AppDriver.reset();
        // inProgress is static, so it outlives a test; clearing it keeps a login flag left set by
        // an earlier test out of this one.
        AuthProvider.inProgress = false;
    }

    @Test
    public void settingsShowRowsAndUploadTheChangesOnLeaving() {
        // tapAndOpen returns the controller rather than the activity, so the test can pause the
        // settings screen itself further down.
        ActivityController<? extends Activity> controller = tapAndOpen(openAccount(), "Settings");
        Activity settings = controller.get();
        // Waiting for a row's text ensures the table has loaded before its texts are collected.
        waitForText(settings, "Sermons");
        // The master switch row (On) comes first; the "member_since" constant fills its info row.
        assertTrue(texts(settings).containsAll(List.of("On", "Notifications", "Events", "About you", "Member since", "2019", "Privacy")));

        // The Events row starts off; one click turns its channel on, which the upload below checks
        // as value true.
        clickText(settings, "Events");
        ((EditText) AppDriver.find(settings, "Sam Sample")).setText("Sam Member");
        // Pausing is the "leaving" in the test name; the upload is only checked after this point.
        controller.pause();

        // Waits until the server has stored a body under the settings path.
        String uploaded = waitFor(() -> server.getStored("/apps/SAMPLE/settings"));
        // Exact JSON fragments are matched, so the compact form and the order "value" then "sapid"
        // are part of the check.
        assertTrue(uploaded, uploaded.contains("\"value\":true,\"sapid\":\"channel-events\""));
        assertTrue(uploaded, uploaded.contains("\"value\":\"Sam Member\",\"sapid\":\"user-name\""));
    }

    @Test
    public void membersFeedAsksForBrowserSignInThenLoadsWithTheToken() throws Exception {
        // The Members Area feed answers 401 while no token is held, which makes the app open a
        // sign-in page.
        Activity members = tapAndOpen(openAccount(), "Members Area").get();

        // The feed answers 401 naming one provider: its sign-in page opens in the in-app browser.
        Intent opened = waitFor(() -> shadowOf(members).getNextStartedActivity());
        Bundle extras = opened.getExtras();
        // The handler is read from the bundle as a parcelable, which needs a class loader that
        // knows the app's handler classes.
        extras.setClassLoader(AuthBrowserHandler.class.getClassLoader());
        String page = ((BrowserHandler) extras.getParcelable(NavigationHandler.EXTRA_HANDLER)).contentUri.toString();
        // root_app_key: the app at the bottom of the stack (the code screen's own).
        assertTrue(page, page.startsWith(server.getBaseUrl() + "apps/SAMPLE/auth/login.html?source=app&root_app_key="));
        Activity browser = launch(opened).get();
        // findWebView returns null until the browser's view tree holds a WebView, and waitFor
        // retries until it does.
        WebView web = waitFor(() -> findWebView(browser.getWindow().getDecorView()));

        // The person signs in: the page ends on its app link, which the browser hands to the app.
        Matcher link = Pattern.compile("href=\"(lanmetra://action/[^\"]+)\"").matcher(read(page));
        assertTrue(link.find());
        // A true result means the app's WebViewClient took the link instead of leaving it for the
        // WebView to load.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, AppDriver.linkTap(link.group(1))));

        // The link is queued and the app's main screen opens (home: the app entered, SAMPLE) and runs it: the code
        // is exchanged for a token, and the feed loads again with it.
        Intent home = waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("SAMPLE", home.getStringExtra("appKey"));
        // Launching the main screen runs the queued link. The code exchange and the feed's reload
        // only happen after this.
        launch(home);
        waitForText(members, "Members Meeting");
        // The server keeps the posted body under the token path with its source=app query, so this
        // is the form body of the exchange.
        assertEquals("code=sample-auth-code", server.getStored("/apps/SAMPLE/auth/token@source=app"));
        // The provider saves its authorization in the default preferences under "AuthProvider_"
        // plus its id.
        assertTrue(TheChurchApp.getDefaultPreferences().getString("AuthProvider_members", "").contains("Bearer sample-access-token"));
    }

    @Test
    public void refusedTokenExchangeLeavesTheFeedAskingForSignInWithoutPromptingAgain() throws Exception {
        Activity account = openAccount();
        // The live provider is changed before the feed opens, so the exchange goes to an endpoint
        // that returns no credentials.
        AuthProvider provider = ApplicationInstance.getCurrentInstance().getAuthManager().getAuthProvider("members");
        provider.tokenUrl = server.getBaseUrl() + "apps/SAMPLE/auth/refused"; // answers no credentials
        Activity members = tapAndOpen(account, "Members Area").get();
        // The sign-in intent is only consumed here, not launched, so no sign-in page is ever
        // shown.
        waitFor(() -> shadowOf(members).getNextStartedActivity()); // the sign-in page

        String link = "{\"handler\":\"appUser\",\"command\":\"retryAuthAction\",\"authProviderId\":\"members\",\"code\":\"stale\"}";
        NavigationHandler.queueSapHandlers(NavigationHandler.getSapHandlersFromUri(Uri.parse("lanmetra://action/"
                + Base64.getUrlEncoder().withoutPadding().encodeToString(link.getBytes(StandardCharsets.UTF_8)))));
        // As in the browser flow, the queued handlers run once the main screen that was started is
        // launched.
        launch(waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()));

        // The feed reloads once, answers 401 again, and shows its sign-in error instead of a second sign-in page.
        waitForText(members, "Sign in required");
        assertEquals("code=stale", server.getStored("/apps/SAMPLE/auth/refused@source=app"));
        // After the refused exchange the provider holds no authorization, and the reload did not
        // start another activity.
        assertNull(provider.getAuthorizationValue());
        assertNull(shadowOf(members).getNextStartedActivity());
    }

    @Test
    public void signInChooserOffersBothProvidersAndGoogleSendsItsServerAuthCode() {
        Activity account = openAccount();
        clickText(account, "Sign In");
        AlertDialog chooser = (AlertDialog) waitFor(ShadowDialog::getLatestDialog);
        // The chooser lists one entry per provider: the members provider and, at position 1,
        // Google.
        assertEquals(2, chooser.getListView().getAdapter().getCount());
        assertEquals("Sign in with Google", chooser.getListView().getAdapter().getItem(1));
        // The list's click is simulated with no view, at position 1 and id 1, which picks the
        // Google entry.
        chooser.getListView().performItemClick(null, 1, 1);

        // The stand-in's sign-in screen answers with its account.
        Intent signIn = waitFor(() -> shadowOf(account).getNextStartedActivityForResult()).intent;
        // The request is answered with RESULT_OK and the request intent itself as data, which the
        // sign-in flow here turns into a server auth code.
        shadowOf(account).receiveResult(signIn, Activity.RESULT_OK, signIn);

        // The google provider is saved only after its token exchange succeeds, so this waits for
        // the whole flow.
        waitFor(() -> TheChurchApp.getDefaultPreferences().contains("AuthProvider_google"));
        // Only the "code=4/" prefix of the server auth code in the posted body is checked.
        assertTrue(server.getStored("/apps/SAMPLE/auth/token@source=app").startsWith("code=4/"));
        assertEquals("Bearer sample-access-token", ApplicationInstance.getCurrentInstance().getAuthManager().getAuthProvider("google").getAuthorizationValue());
    }

    @Test
    public void heldSapTokenIsExchangedWithoutAPromptAndTheFeedRetries() {
        Activity account = openAccount();
        // A SAP token held before the feed opens lets the provider exchange it without showing a
        // sign-in page.
        ApplicationInstance.getCurrentInstance().getAppUser().setSapToken("sample-sap-token");
        Activity members = tapAndOpen(account, "Members Area").get();

        waitForText(members, "Budget Report");
        assertEquals("sap_token=sample-sap-token", server.getStored("/apps/SAMPLE/auth/token@source=app"));
        // A null here proves that no sign-in page was started.
        assertNull(shadowOf(members).getNextStartedActivity());
    }

    @Test
    public void debugTokenSignsInAndSignOutClearsItEverywhere() throws Exception {
        Activity account = openAccount();
        clickText(account, "Use Test Token");
        // The account list takes one tap at a time, so the test sleeps before its next tap.
        Thread.sleep(1600); // the list takes one tap at a time
        AuthProvider members = ApplicationInstance.getCurrentInstance().getAuthManager().getAuthProvider("members");
        assertEquals("Bearer sample-access-token", members.getAuthorizationValue());
        Activity feed = tapAndOpen(account, "Members Area").get();
        waitForText(feed, "Members Meeting");

        List<Intent> logouts = new ArrayList<>();
        // A receiver for the local "logout" broadcast captures the sign-out, which carries the
        // access token being dropped.
        LocalBroadcastManager.getInstance(account).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                logouts.add(intent);
            }
        }, new IntentFilter("logout"));
        // The same spacing keeps the Sign Out tap from landing too soon after the earlier tap.
        Thread.sleep(1600);
        clickText(account, "Sign Out");
        waitFor(() -> !logouts.isEmpty());
        assertEquals("sample-access-token", logouts.get(0).getStringExtra("accessToken"));
        // members is the same provider object fetched before, so a null here shows sign-out
        // cleared it in place.
        assertNull(members.getAuthorizationValue());
        assertTrue(!TheChurchApp.getDefaultPreferences().contains("AuthProvider_members"));
    }

    @Test
    public void settingsRecreatedByTheSystemPauseWithoutTheirHandler() {
        // Simulates the system recreating the screen: the live screen's state is saved and handed
        // to a new instance.
        ActivityController<? extends Activity> controller = tapAndOpen(openAccount(), "Settings");
        waitForText(controller.get(), "Sam Sample");
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        // The new activity is built from the same intent, restored from the saved bundle and
        // paused; it passes if nothing throws.
        Robolectric.buildActivity(controller.get().getClass(), controller.getIntent()).setup(saved).pause();
    }

    @Test
    public void aTextRowBoundAgainForAnotherSettingWritesThatSettingAlone() {
        Activity account = openAccount();
        SettingsHandler handler = new SettingsHandler();
        // Both rows come from TEXT_ROW, so they start with the same value and differ only in id.
        handler.parseJson("{\"items\":[" + TEXT_ROW.replace("ID", "user-name") + "," + TEXT_ROW.replace("ID", "user-email") + "]}");
        SettingsAdapter adapter = new SettingsAdapter(account, null, R.layout.settings_row, handler);
        // One holder bound to row 0 and then to row 1 mimics RecyclerView reuse. The text typed
        // afterwards must reach row 1 only, leaving row 0 unchanged.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(account), adapter.getItemViewType(0));
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 1);
        ((EditText) holder.itemView.findViewById(R.id.row_name)).setText("sam@example.org");

        assertEquals("Sam Sample", ((StringSetting) handler.tableRows.get(0).setting).getStringValue());
        assertEquals("sam@example.org", ((StringSetting) handler.tableRows.get(1).setting).getStringValue());
    }

    @Test
    public void settingsReloadedWithoutChannelSettingsHaveNoMasterSwitch() {
        openAccount();
        SettingsHandler handler = new SettingsHandler();
        handler.appKey = "SAMPLE";
        // A single bool row with the notifications_channel feature yields two table rows, because
        // a master switch row is added in front of it.
        handler.parseJson("{\"items\":[{\"title\":\"Events\",\"setting\":{\"type\":\"bool\",\"feature\":\"notifications_channel\",\"sapid\":\"channel-events\",\"value\":false}}]}");
        assertEquals(2, handler.tableRows.size());

        // A reload clears the rows, then parses the new ones.
        handler.clearData();
        handler.parseJson("{\"items\":[" + TEXT_ROW.replace("ID", "user-name") + "]}");
        // With no channel setting there is one row and no master switch, and itemsEnabled is true
        // again.
        assertEquals(1, handler.tableRows.size());
        assertTrue(handler.itemsEnabled);
    }

    @Test
    public void loginsThatCannotStartFinishAsFailedAndLeaveTheNextLoginFree() {
        openAccount();
        ApplicationInstance app = ApplicationInstance.getCurrentInstance();
        AuthProvider members = app.getAuthManager().getAuthProvider("members");
        // A sap token, but no token url to exchange it at.
        app.getAppUser().setSapToken("sample-sap-token");
        // With the third argument false, login may not prompt, and without a token URL the held
        // SAP token cannot be exchanged, so the login cannot start.
        members.tokenUrl = null;
        members.login(null, null, false, null, app);
        // A login that cannot start must still clear the static flag, or later logins would find
        // it set.
        assertFalse(AuthProvider.inProgress);

        // A prompt with no provider enabled.
        for (AuthProvider provider : app.getAuthManager().getProviders())
            provider.enableLogin = false;
        // login reports false when it cannot start.
        assertFalse(members.login(null, null, true, null, app));
        assertFalse(AuthProvider.inProgress);
    }

    @Test
    public void anUploadRefusedForAProviderTheAppLacksIsQueuedAgain() throws Exception {
        openAccount();
        // Port 0 lets the system choose a free port; backlog 0 uses the default.
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request is refused with 401 and no body, since a length of -1 means none.
        refusing.createContext("/", exchange -> { exchange.sendResponseHeaders(401, -1); exchange.close(); });
        refusing.start();
        try {
            AsyncDataUploader.QueueItem item = new AsyncDataUploader.QueueItem("http://127.0.0.1:" + refusing.getAddress().getPort() + "/profile",
                    "{}", "profile", true, false);
            // "retired" names a provider the app has no entry for.
            item.authId = "retired";
            item.transmit();
            // After the refusal the item must be back in the uploader's queue rather than dropped.
            waitFor(() -> AsyncDataUploader.getInstance().getQueue().contains(item));
        } finally {
            // Stopped in finally so the port is released even when the wait fails.
            refusing.stop(0);
        }
    }

    /**
     * "ID" appears as both title and sapid, so each replace sets both.
     */
    private static final String TEXT_ROW = "{\"title\":\"ID\",\"setting\":{\"type\":\"string\",\"feature\":\"appUser\",\"sapid\":\"ID\",\"value\":\"Sam Sample\"}}";

    /** Ministries, then its My Account row. */
    private Activity openAccount() {
        Activity main = AppDriver.openSample().get();
        BottomNavigationView tabs = main.findViewById(R.id.bottom_tabbar);
        // The tabs fill in after the sample's content loads, so the test waits for more than one
        // item before picking the second.
        waitFor(() -> tabs.getMenu().size() > 1);
        tabs.setSelectedItemId(tabs.getMenu().getItem(1).getItemId());
        Activity account = tapAndOpen(main, "My Account").get();
        // This row's text shows the account rows have loaded.
        waitForText(account, "Use Test Token");
        return account;
    }

    private static WebView findWebView(View view) {
        // A depth-first walk of the view tree that returns the first WebView found, or null if
        // there is none.
        if (view instanceof WebView)
            return (WebView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    private static String read(String url) throws Exception {
        // try-with-resources closes the stream after the whole body is read as UTF-8.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
