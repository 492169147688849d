/*
 * Drives the sample church's web pages and PDFs under Robolectric against the ContentServerTest
 * server. Every WebView is backed by ShadowPageWebView, registered in @Config, which records the
 * last page URL and headers the app passed to loadUrl. Link handling is tested by calling the
 * app's WebViewClient directly through tap. Started intents are read from AppDriver instead of
 * launching outside apps. openRow opens a Ministries row and launches the screen it starts. The
 * test for saved pages fills the archive directory by hand and switches AppDriver's network off to
 * make the app use them.
 */
package com.lanmetra.thechurchapp.handlers.browser;

import static com.lanmetra.thechurchapp.host.AppDriver.clickText;
import static com.lanmetra.thechurchapp.host.AppDriver.launch;
import static com.lanmetra.thechurchapp.host.AppDriver.started;
import static com.lanmetra.thechurchapp.host.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.R;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.pdf.PDFHandler;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.host.AppDriver;
import com.lanmetra.thechurchapp.host.ContentServerTest;
import com.lanmetra.util.FileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

/**
 * Web pages and PDFs of the sample church: the in-app browser (Welcome tab, Visitor Guide row) as the app's code
 * drives Robolectric's WebView, the links a page hands back to the app, pages kept for offline reading, the
 * external browser, and the PDF downloaded from the content server stand-in and opened through the FileProvider.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp", shadows = BrowserTest.ShadowPageWebView.class)
public class BrowserTest extends ContentServerTest {

    /**
     * Set from the running server before each test; page URLs in the tests are built from it.
     */
    private static String base;

    @Before
    public void reset() {
        AppDriver.reset();
        base = server.getBaseUrl();
    }

    @Test
    public void welcomeTabLoadsItsPageWithTheHandlersHeaders() {
        MainActivity main = AppDriver.openSample().get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_tabbar)).setSelectedItemId(2);

        ShadowPageWebView web = web(waitFor(() -> main.findViewById(R.id.browser_webview)));
        assertEquals(base + "apps/SAMPLE/pages/welcome.html", web.page);
        // The tab's page is loaded with an empty header map, not null.
        assertEquals(Map.of(), web.headers);
        // Inside a tab the navigation bar is hidden; in BrowserActivity it is shown.
        assertEquals(View.GONE, main.findViewById(R.id.browser_bar).getVisibility());
    }

    @Test
    public void browserBarFollowsThePageHistoryAndItsActionsOpenThePage() {
        Activity browser = openRow("Visitor Guide", BrowserActivity.class);
        WebView webView = browser.findViewById(R.id.browser_webview);
        ShadowPageWebView web = web(webView);
        View back = browser.findViewById(R.id.browser_back);
        View forward = browser.findViewById(R.id.browser_forward);
        assertEquals(base + "apps/SAMPLE/pages/guide.html", web.page);
        assertEquals(View.VISIBLE, browser.findViewById(R.id.browser_bar).getVisibility());
        assertFalse(back.isEnabled());

        // A tap on a link to another page loads it here.
        assertFalse(tap(webView, base + "apps/SAMPLE/pages/visit.html"));
        web.getWebViewClient().onPageFinished(webView, base + "apps/SAMPLE/pages/visit.html");
        assertEquals(base + "apps/SAMPLE/pages/visit.html", web.page);
        assertTrue(back.isEnabled());

        // Back and forward move through the history: back returns to the guide and enables
        // forward, and forward goes to the visited page again.
        back.performClick();
        assertEquals(base + "apps/SAMPLE/pages/guide.html", web.page);
        assertTrue(forward.isEnabled());
        forward.performClick();
        assertEquals(base + "apps/SAMPLE/pages/visit.html", web.page);

        browser.findViewById(R.id.browser_refresh).performClick();
        // Refresh reloads the current page instead of loading its URL again.
        assertEquals(1, web.getReloadInvocations());

        browser.findViewById(R.id.browser_actions).performClick();
        // The first entry of the actions dialog opens the current page outside the app.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent view = AppDriver.allStarted().get(0);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(webView.getUrl(), view.getDataString());
    }

    @Test
    public void linksInAPageDialOpenPdfsLeaveForTheBrowserOrOpenTheAppsActions() {
        Activity browser = openRow("Visitor Guide", BrowserActivity.class);
        WebView webView = browser.findViewById(R.id.browser_webview);

        assertTrue(tap(webView, "tel:5550100"));
        // Intent has no value equality, so both intents are compared through their URI strings.
        assertEquals(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:5550100")).toUri(0), AppDriver.allStarted().get(0).toUri(0));
        // The app's own phone link ends in the same tel: data as a plain tel link.
        assertTrue(tap(webView, "lanmetra://phone?number=5550100"));
        assertEquals(Uri.parse("tel:5550100"), AppDriver.allStarted().get(0).getData());

        // A link to a .pdf is taken by the app and opened in FragmentHostActivity with a
        // PDFHandler.
        assertTrue(tap(webView, base + "apps/SAMPLE/docs/bulletin.pdf"));
        Intent pdf = started(FragmentHostActivity.class);
        assertTrue(pdf.getParcelableExtra(NavigationHandler.EXTRA_HANDLER) instanceof PDFHandler);

        // The link parameter is URL-decoded before it is handed to the external browser.
        assertTrue(tap(webView, "lanmetra://externalBrowser?link=https%3A%2F%2Fgive.example.org%2Fsample"));
        Intent external = AppDriver.allStarted().get(0);
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("https://give.example.org/sample", external.getDataString());

        // A handler link whose last parameter has no value; an intent link loads only a web page fallback.
        assertTrue(tap(webView, "lanmetra://table?link=apps%2FSAMPLE%2Ffeeds%2Fgroups.json&refresh"));
        assertTrue(started(FragmentHostActivity.class).getParcelableExtra(NavigationHandler.EXTRA_HANDLER) instanceof TableHandler);
        // An intent: link is loaded only through its browser_fallback_url, here an https page, in
        // the same WebView.
        assertTrue(tap(webView, "intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=https%3A%2F%2Fexample.org%2Fscan;end"));
        assertEquals("https://example.org/scan", web(webView).page);
        // A fallback with a market: scheme is not loaded: the recorded page stays on the previous
        // fallback.
        assertTrue(tap(webView, "intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=market%3A%2F%2Fdetails%3Fid%3Dorg.example;end"));
        assertEquals("https://example.org/scan", web(webView).page);

        // An action link is not opened in place. Its handlers are queued in pendingRequests, and
        // the main screen is started to run them.
        assertTrue(tap(webView, "lanmetra://action/eyJoYW5kbGVyIjoidGFibGUiLCJ1cmwiOiJhcHBzL1NBTVBMRS9mZWVkcy9ncm91cHMuanNvbiJ9"));
        assertTrue(TheChurchApp.pendingRequests.get(0) instanceof TableHandler);
        started(MainActivity.class);
    }

    @Test
    public void savedPagesAreCappedAndLoadedWhenOffline() throws Exception {
        // A fresh cache holds no archive for the guide page.
        WebArchiveCache cache = new WebArchiveCache();
        String guide = base + "apps/SAMPLE/pages/guide.html";
        assertNull(cache.getArchivePath(guide));

        // The page's archive, as an earlier visit saved it, among 100 others: a save keeps the newest 100.
        File dir = new File(TheChurchApp.getAppContext().getExternalCacheDir(), "webArchiveData");
        // The archive's file name is the page URL with characters not allowed in file names
        // removed, plus ".mht".
        File archive = new File(dir, guide.replaceAll("[\\\\/:*?\"<>|]", "") + ".mht");
        File oldest = new File(dir, "oldest.mht");
        Files.write(archive.toPath(), new byte[] { 1 });
        // With the guide's archive that makes 101 files, one of them named oldest.mht.
        for (int i = 0; i < 100; i++)
            Files.write(new File(dir, i == 0 ? oldest.getName() : "page" + i + ".mht").toPath(), new byte[] { 1 });
        // Dating one file far back makes it the oldest of the 101 that were just written.
        oldest.setLastModified(1000);
        // Saving prunes the directory to its newest 100 files: 101 become 100, the oldest file
        // goes, and the guide's archive stays.
        cache.saveArchive(new WebView(TheChurchApp.getAppContext()), guide);
        assertEquals(100, dir.listFiles().length);
        assertFalse(oldest.exists());
        assertEquals(archive.getAbsolutePath(), cache.getArchivePath(guide));

        MainActivity main = AppDriver.openSample().get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_tabbar)).setSelectedItemId(1);
        waitFor(() -> AppDriver.texts(main).contains("Visitor Guide"));
        // With the network off, the row should open the saved archive instead of the page URL. The
        // network is switched back on in finally for later tests.
        AppDriver.setNetwork(false);
        try {
            clickText(main, "Visitor Guide");
            Activity browser = launch(started(BrowserActivity.class)).get();
            WebView webView = browser.findViewById(R.id.browser_webview);
            assertEquals(archive.getAbsolutePath(), web(webView).page);
            // Offline, the saved page stays; online it would be loaded anew.
            shadowOf(webView).getWebViewClient().onPageFinished(webView, archive.getAbsolutePath());
            assertEquals(archive.getAbsolutePath(), web(webView).page);
        } finally {
            AppDriver.setNetwork(true);
        }
    }

    @Test
    public void externalBrowserRowOpensItsLinkOutsideTheApp() {
        MainActivity main = AppDriver.openSample().get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_tabbar)).setSelectedItemId(1);
        // Give Online is a row with the external style, so its link opens outside the app, in a
        // new task.
        clickText(main, "Give Online");
        Intent view = AppDriver.allStarted().get(0);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://give.example.org/sample", view.getDataString());
        assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // A link with no scheme that no app opens shows the failure.
        ((NavigationHandler) ActionHandler.CreateHandler("[{\"handler\":\"browser\",\"style\":\"external\",\"contentUrl\":\"give/online\"}]")).navigate(main);
        assertEquals(main.getString(R.string.error_content_is_unavailable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pdfIsDownloadedThenOpenedThroughTheFileProvider() throws Exception {
        Activity pdf = openRow("Sunday Bulletin", FragmentHostActivity.class);
        // The open button only becomes visible after the download finishes, so the test waits for
        // it.
        View open = waitFor(() -> pdf.findViewById(R.id.pdf_launch).getVisibility() == View.VISIBLE ? pdf.findViewById(R.id.pdf_launch) : null);
        open.performClick();

        Intent view = AppDriver.allStarted().get(0);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The PDF is handed over as a content URI of the app's FileProvider, with read permission
        // granted, not as a file path.
        assertEquals("com.lanmetra.thechurchapp.examplecongregation.provider", view.getData().getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        byte[] file = Files.readAllBytes(new File(FileUtil.getDownloadDirectory(), PDFHandler.TEMP_FILENAME).toPath());
        // The downloaded temp file starts with the PDF header bytes.
        assertTrue(new String(file, 0, 5).equals("%PDF-"));
    }

    @Test
    public void failedPdfDownloadShowsTheErrorView() {
        Activity main = AppDriver.openSample().get();
        // The server has nothing at missing.pdf, so the download fails.
        NavigationHandler.navigate("pdf", base + "apps/SAMPLE/docs/missing.pdf", main);
        ActivityController<FragmentHostActivity> host = launch(started(FragmentHostActivity.class));
        // The handler's fragment is found by the host's tag. The test passes once its view state
        // becomes the error state.
        HandlerFragment fragment = (HandlerFragment) host.get().getSupportFragmentManager().findFragmentByTag(FragmentHostActivity.FRAGMENT_TAG);
        waitFor(() -> fragment.getViewState() == HandlerFragment.VIEW_STATE_ERROR);
    }

    /** Robolectric's WebView, also keeping the pages the app loads (not the scripts it runs on them) and their headers. */
    @Implements(WebView.class)
    public static class ShadowPageWebView extends ShadowWebView {
        String page;
        Map<String, String> headers;

        @Implementation
        @Override
        protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
            // javascript: URLs are not recorded, so scripts the app runs on a page don't replace
            // the page or its headers; every URL still reaches the real shadow.
            if (!url.startsWith("javascript:")) {
                page = url;
                headers = additionalHttpHeaders;
            }
            super.loadUrl(url, additionalHttpHeaders);
        }
    }

    private static ShadowPageWebView web(WebView webView) {
        // The shadow is the ShadowPageWebView registered in @Config, so the cast in the return
        // type holds.
        return Shadow.extract(webView);
    }

    /** Opens the Ministries row with the title and starts the screen it opens. */
    private static Activity openRow(String title, Class<? extends Activity> screen) {
        MainActivity main = AppDriver.openSample().get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_tabbar)).setSelectedItemId(1);
        clickText(main, title);
        return launch(started(screen)).get();
    }

    /** A tap on a link in the page: the WebView asks the app's client whether it takes the link. */
    private static boolean tap(WebView webView, String url) {
        // Returns what the app's client answers: true when the app takes the link itself, false
        // when the WebView should load it.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, AppDriver.linkTap(url));
    }
}
