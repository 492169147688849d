package com.lanmetra.thechurchapp.auth;

import static com.lanmetra.thechurchapp.host.ScreenDriver.tapAndOpen;
import static com.lanmetra.thechurchapp.host.ScreenDriver.texts;
import static com.lanmetra.thechurchapp.host.ScreenDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanmetra.thechurchapp.R;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.host.ScreenDriver;
import com.lanmetra.util.ApplicationInstance;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.contentserver.ContentServer;

/**
 * The sample church's account screens (Ministries, My Account): settings and their upload, sign-in through the
 * browser, Google and a token exchange when a members-only feed asks for it, the debug token, and sign-out.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private static ContentServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ScreenDriver.startServer();
    }

    @AfterClass
    public static void stopServer() {
        ScreenDriver.stopServer(server);
    }

    @Before
    public void freshProcess() {
        ScreenDriver.unloadApps();
        AuthProvider.inProgress = false;
    }

    @Test
    public void settingsShowRowsAndUploadTheChangesOnLeaving() {
        ActivityController<? extends Activity> controller = tapAndOpen(openAccount(), "Settings");
        Activity settings = controller.get();
        waitFor(() -> texts(settings).contains("Sermons"));
        // The master switch row (On) comes first; the "member_since" constant fills its info row.
        assertTrue(texts(settings).containsAll(List.of("On", "Notifications", "Events", "About you", "Member since", "2019", "Privacy")));

        ScreenDriver.clickText(settings, "Events");
        ((EditText) ScreenDriver.find(settings.getWindow().getDecorView(), "Sam Sample")).setText("Sam Member");
        controller.pause();

        String uploaded = waitFor(() -> server.getStored("/apps/SAMPLE/settings"));
        assertTrue(uploaded, uploaded.contains("\"value\":true,\"sapid\":\"channel-events\""));
        assertTrue(uploaded, uploaded.contains("\"value\":\"Sam Member\",\"sapid\":\"user-name\""));
    }

    @Test
    public void membersFeedAsksForBrowserSignInThenLoadsWithTheToken() throws Exception {
        Activity members = tapAndOpen(openAccount(), "Members Area").get();

        // The feed answers 401 naming one provider: its sign-in page opens in the in-app browser.
        Activity browser = ScreenDriver.open(waitFor(() -> shadowOf(members).getNextStartedActivity())).get();
        WebView web = waitFor(() -> findWebView(browser.getWindow().getDecorView()));
        String page = waitFor(() -> shadowOf(web).getLastLoadedUrl());
        assertEquals(server.getBaseUrl() + "apps/SAMPLE/auth/login.html?source=app&root_app_key=SAMPLE", page);

        // The person signs in: the page ends on its app link, which the browser hands to the app.
        Matcher link = Pattern.compile("href=\"(lanmetra://action/[^\"]+)\"").matcher(read(page));
        assertTrue(link.find());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1)));

        waitFor(() -> texts(members).contains("Members Meeting"));
        assertEquals("code=sample-auth-code", server.getStored("/apps/SAMPLE/auth/token@source=app"));
        assertTrue(TheChurchApp.getDefaultPreferences().getString("AuthProvider_members", "").contains("Bearer sample-access-token"));
    }

    @Test
    public void signInChooserOffersBothProvidersAndGoogleSendsItsServerAuthCode() {
        Activity account = openAccount();
        ScreenDriver.clickText(account, "Sign In");
        AlertDialog chooser = (AlertDialog) waitFor(ShadowDialog::getLatestDialog);
        assertEquals(2, chooser.getListView().getAdapter().getCount());
        assertEquals("Sign in with Google", chooser.getListView().getAdapter().getItem(1));
        chooser.getListView().performItemClick(null, 1, 1);

        // The stand-in's sign-in screen answers with its account.
        Intent signIn = waitFor(() -> shadowOf(account).getNextStartedActivityForResult()).intent;
        shadowOf(account).receiveResult(signIn, Activity.RESULT_OK, signIn);

        waitFor(() -> TheChurchApp.getDefaultPreferences().contains("AuthProvider_google"));
        assertTrue(server.getStored("/apps/SAMPLE/auth/token@source=app").startsWith("code=4/"));
        assertEquals("Bearer sample-access-token", ApplicationInstance.getCurrentInstance().getAuthManager().getAuthProvider("google").getAuthorizationValue());
    }

    @Test
    public void heldSapTokenIsExchangedWithoutAPromptAndTheFeedRetries() {
        Activity account = openAccount();
        ApplicationInstance.getCurrentInstance().getAppUser().setSapToken("sample-sap-token");
        Activity members = tapAndOpen(account, "Members Area").get();

        waitFor(() -> texts(members).contains("Budget Report"));
        assertEquals("sap_token=sample-sap-token", server.getStored("/apps/SAMPLE/auth/token@source=app"));
        assertNull(shadowOf(members).getNextStartedActivity());
    }

    @Test
    public void debugTokenSignsInAndSignOutClearsItEverywhere() {
        Activity account = openAccount();
        ScreenDriver.clickText(account, "Use Test Token");
        AuthProvider members = ApplicationInstance.getCurrentInstance().getAuthManager().getAuthProvider("members");
        assertEquals("Bearer sample-access-token", members.getAuthorizationValue());
        Activity feed = tapAndOpen(account, "Members Area").get();
        waitFor(() -> texts(feed).contains("Members Meeting"));

        List<Intent> logouts = new ArrayList<>();
        LocalBroadcastManager.getInstance(account).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                logouts.add(intent);
            }
        }, new IntentFilter("logout"));
        ScreenDriver.clickText(account, "Sign Out");
        waitFor(() -> !logouts.isEmpty());
        assertEquals("sample-access-token", logouts.get(0).getStringExtra("accessToken"));
        assertNull(members.getAuthorizationValue());
        assertTrue(!TheChurchApp.getDefaultPreferences().contains("AuthProvider_members"));
    }

    /** Ministries, then its My Account row. */
    private static Activity openAccount() {
        Activity main = ScreenDriver.submitCode("SAMPLE");
        BottomNavigationView tabs = main.findViewById(R.id.bottom_tabbar);
        waitFor(() -> tabs.getMenu().size() > 1);
        tabs.setSelectedItemId(tabs.getMenu().getItem(1).getItemId());
        Activity account = tapAndOpen(main, "My Account").get();
        waitFor(() -> texts(account).contains("Use Test Token"));
        return account;
    }

    private static WebView findWebView(View view) {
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
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
