/*
 * Robolectric tests for screens beyond the main tabs. Most are reached by tapping a row of the
 * sample church's Ministries tab through openRowIntent; others are built directly on a bare
 * activity holding only the widget under test. The main looper is driven by hand with idle and
 * idleFor, so posted work and animations run only when a test asks. Intents a screen starts are
 * taken from its shadow and launched with AppDriver.launch, so each step of a flow is checked in
 * turn.
 */
package com.lanmetra.thechurchapp;

import static com.lanmetra.thechurchapp.host.AppDriver.clickText;
import static com.lanmetra.thechurchapp.host.AppDriver.launch;
import static com.lanmetra.thechurchapp.host.AppDriver.openSample;
import static com.lanmetra.thechurchapp.host.AppDriver.texts;
import static com.lanmetra.thechurchapp.host.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.lanmetra.thechurchapp.dataObjects.Field;
import com.lanmetra.thechurchapp.dataObjects.OtherFieldsAdapter;
import com.lanmetra.thechurchapp.dataObjects.OtherFieldsParser;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.thechurchapp.handlers.table.CarouselTableAdapter;
import com.lanmetra.thechurchapp.handlers.table.CarouselTableHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.host.AppDriver;
import com.lanmetra.thechurchapp.host.ContentServerTest;
import com.lanmetra.util.trigger.TriggerItem;
import com.lanmetra.widgets.ButtonGridLayout;
import com.lanmetra.widgets.DotIndicator;
import com.lanmetra.widgets.LiveBadge;
import com.lanmetra.widgets.showcase.ShowcaseHomeFragment;

import adapters.IndicatorPagerAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The other screens of the handler framework, reached from the sample church: the carousel table, sub-tabs, other
 * fields, the connection bar, the debug screen with the clipboard, and the feature tour.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameScreensTest extends ContentServerTest {

    @Before
    public void unloadApps() {
        AppDriver.reset();
    }

    @Test
    public void carouselPagesThroughItemsAboveTheTableAndOpensThem() {
        Activity carousel = openRow("Highlights");
        ViewPager pager = carousel.findViewById(R.id.viewPager);
        // The pager's adapter is set once the feed loads, so the wait covers both its two pages
        // and their titles.
        waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2
                && texts(carousel).containsAll(List.of("Easter Services", "Youth Camp")));

        pager.setCurrentItem(1);
        idle();
        View page = pager.getChildAt(0).findViewById(R.id.carousel_image_large);
        // A tap on a page's large image must start the screen of that carousel item.
        page.performClick();
        Intent opened = waitFor(() -> shadowOf(carousel).getNextStartedActivity());
        Activity groups = launch(opened).get();
        waitFor(() -> texts(groups).contains("Young Adults"));
    }

    @Test
    public void carouselShowsThePageOfARowWithoutImages() {
        Activity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CarouselTableHandler table = new CarouselTableHandler();
        // One TableRow with nothing set, so the page has no image to show.
        table.tableRows = new ArrayList<>(List.of(new TableRow()));
        FrameLayout pager = new FrameLayout(activity);
        // A plain FrameLayout serves as the container, since instantiateItem only needs a
        // ViewGroup.
        Object page = new CarouselTableAdapter(activity, table, 640, 360).instantiateItem(pager, 0);
        // The page object returned must be the view itself, added as the container's child.
        assertEquals(page, pager.getChildAt(0));
    }

    @Test
    public void subtabsShowEachTabsHandlerAndKeepTheChosenTab() {
        Intent intent = openRowIntent("Get Connected");
        ActivityController<? extends Activity> controller = launch(intent);
        // The sub-tabs screen opens on its first tab, whose handler lists the groups.
        waitFor(() -> texts(controller.get()).contains("Young Adults"));
        TabLayout strip = controller.get().findViewById(R.id.subtabs_tab_layout);
        assertEquals(2, strip.getTabCount());
        assertEquals("Latest", strip.getTabAt(1).getText().toString());

        // Selecting the second tab must bring up that tab's handler content.
        strip.getTabAt(1).select();
        waitFor(() -> texts(controller.get()).contains("Latest Sermon"));

        // Recreating the activity, as a rotation does, must restore the chosen tab and its
        // content.
        controller.recreate();
        waitFor(() -> texts(controller.get()).contains("Latest Sermon"));
        assertEquals(1, ((TabLayout) controller.get().findViewById(R.id.subtabs_tab_layout)).getSelectedTabPosition());

        // The strip of the view before the change is let go: it no longer switches the screen.
        strip.getTabAt(0).select();
        idle();
        assertTrue(texts(controller.get()).contains("Latest Sermon"));
    }

    @Test
    public void otherFieldsListOpensMailDialerMapsAndHandlers() throws Exception {
        openSample();
        List<Field> fields;
        // Reads the feed straight from the content server and parses it, outside any screen.
        try (InputStream in = new URL(server.getBaseUrl() + "apps/SAMPLE/feeds/contact.xml").openStream()) {
            fields = OtherFieldsParser.getOtherFields(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Only the <otherfields> part counts: the field outside it is not listed.
        assertEquals(5, fields.size());

        Activity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        OtherFieldsAdapter adapter = new OtherFieldsAdapter(activity, fields);
        FrameLayout parent = new FrameLayout(activity);
        List<Intent> started = new ArrayList<>();
        // getNextStartedActivity takes one intent off the queue per call, so each click is matched
        // with what it alone started, or with null.
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, parent);
            row.performClick();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null)
                started.add(next);
        }

        // Five fields but four starts: one field starts nothing when clicked.
        assertEquals(4, started.size());
        assertEquals(Intent.ACTION_DIAL, started.get(0).getAction());
        assertEquals("tel:5550100", started.get(0).getDataString());
        // Mail goes through a chooser, so the send intent is the chooser's EXTRA_INTENT.
        Intent mail = started.get(1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("office@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(Intent.ACTION_VIEW, started.get(2).getAction());
        // The address is URL-encoded into a geo query.
        assertEquals("geo:0,0?q=100%20Main%20St%2C%20Springfield", started.get(2).getDataString());
        Activity groups = launch(started.get(3)).get();
        waitFor(() -> texts(groups).contains("Young Adults"));

        // A row view reused for another field shows and does that field's: directions (value only), then Groups
        // (named, opens a handler), then Service times (plain).
        View row = adapter.getView(2, null, parent);
        adapter.getView(3, row, parent);
        assertEquals(View.VISIBLE, row.findViewById(R.id.row_key).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.row_indicator).getVisibility());
        adapter.getView(4, row, parent);
        row.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void connectionBarShowsOfflineAndHidesBackOnline() {
        Activity groups = openRow("Small Groups");
        TextView bar = groups.findViewById(R.id.connection_bar);
        AppDriver.setNetwork(true);
        // Advances the main looper's clock by 2.5 s so the bar's delayed updates run.
        idleFor(2500);
        assertEquals(View.GONE, bar.getVisibility());

        AppDriver.setNetwork(false);
        idleFor(2500);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("Offline", bar.getText().toString());

        // The monitor restarts itself after a loss; the restarted callback reports the return.
        AppDriver.setNetwork(true);
        idleFor(2500);
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void debugScreenCopiesThroughClipboardAndEmailsItsText() {
        // Loads the sample first so the debug screen has a server and an app key to show.
        openSample();
        Activity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
        assertTrue(texts(debug).containsAll(List.of("Server", server.getBaseUrl(), "App key", "SAMPLE")));

        // Copy sits in the first button grid and email in the second; each start is read from the
        // debug screen's shadow.
        debug.findViewById(R.id.debugOverlay_buttonGrid1).findViewById(R.id.debugCopy).performClick();
        Intent copy = shadowOf(debug).getNextStartedActivity();
        assertEquals(ClipboardActivity.class.getName(), copy.getComponent().getClassName());
        // Building ClipboardActivity from the intent does the copy: it fills the clipboard, shows
        // a toast naming the text and finishes at once.
        Activity clipboardScreen = Robolectric.buildActivity(ClipboardActivity.class, copy).setup().get();
        ClipboardManager clipboard = (ClipboardManager) debug.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied.contains("App key: SAMPLE"));
        assertEquals("Copied " + copied, ShadowToast.getTextOfLatestToast());
        assertTrue(clipboardScreen.isFinishing());

        debug.findViewById(R.id.debugOverlay_buttonGrid2).findViewById(R.id.debugEmail).performClick();
        // Email also goes through a chooser and sends the same text that was copied.
        Intent mail = shadowOf(debug).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(copied, mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void clipboardKeepsItsClipWhenThereIsNothingToCopy() {
        ClipboardManager clipboard = (ClipboardManager) TheChurchApp.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
        Robolectric.buildActivity(ClipboardActivity.class, new Intent().putExtra("textToCopy", "")).setup();
        assertFalse(clipboard.hasPrimaryClip());
    }

    @Test
    public void featureTourShowsTheShowcaseOverTheMainScreenUntilTapped() {
        FragmentActivity main = openSample().get();
        // The tour appears on its own after the sample opens; showcase returns null until it is
        // attached.
        ShowcaseHomeFragment tour = waitFor(() -> showcase(main));
        waitFor(() -> texts(main).contains("Welcome to the new app"));

        tour.getView().performClick();
        // Running posted work lets the tap's removal of the fragment finish.
        idle();
        assertNull(showcase(main));
    }

    @Test
    public void targetWaiterReportsOnlyOnceTheTargetIsLaidOut() {
        Intent intent = mainIntent();
        // Created but not started or shown, so the toolbar has no layout yet.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).create();
        TriggerItem item = new TriggerItem();
        item.targetViewId = R.id.main_toolbar;
        boolean[] ready = new boolean[1];
        // The callback only flips a flag, which the test checks before and after layout.
        item.setActionForOnPreparedTargetView(controller.get(), () -> ready[0] = true);
        idle();
        // Before layout the callback must not fire, even with the looper idle.
        assertFalse(ready[0]);

        controller.start().resume().visible();
        // Once the activity is visible, 100 ms of looper time must be enough for the callback to
        // fire and the target's rect to be stored.
        idleFor(100);
        assertTrue(ready[0]);
        assertNotNull(item.targetViewRect);
    }

    @Test
    public void dotIndicatorOnAPagerAtItsLastPageMovesTheOneSelectedDot() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewPager pager = new ViewPager(activity);
        // Three pages and one dot per page, each page mapped to the dot of the same index.
        pager.setAdapter(new IndicatorPagerAdapter() {
            public int getCount() { return 3; }
            public boolean isViewFromObject(View view, Object object) { return view == object; }
            public int getDotCount() { return 3; }
            public int getDotPosition(int page) { return page; }
        });
        // The pager is at its last page before the indicator attaches, so the indicator starts
        // with the third dot selected.
        pager.setCurrentItem(2);
        DotIndicator dots = new DotIndicator(activity, null);
        dots.setViewPager(pager);

        pager.setCurrentItem(0);
        // The 500 ms lets the scale animation finish; the dot of the old page must shrink back
        // while the new one grows.
        idleFor(500);
        // The selected dot is drawn 1.5 times its size.
        assertEquals(1.5f, dots.getChildAt(0).getScaleX(), 0.01f);
        assertEquals(1f, dots.getChildAt(2).getScaleX(), 0.01f);
    }

    @Test
    public void buttonGridTakesAColumnForEachShownButton() {
        openSample();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ButtonGridLayout grid = new ButtonGridLayout(activity, null);
        grid.setColumnCount(3);
        activity.setContentView(grid, new ViewGroup.MarginLayoutParams(900, ViewGroup.LayoutParams.WRAP_CONTENT));
        List<NavigationItem> items = new ArrayList<>();
        // Three browser items, one of which is not shown as a button.
        for (String url : List.of("https://example.org/give", "https://itunes.apple.com/app/id1", "https://example.org/visit"))
            items.add(new NavigationItem(NavigationHandler.CreateHandler("browser", url)));

        grid.addButtons(items, true, activity);
        assertEquals(2, grid.getChildCount());
        // The column count drops from 3 to the 2 buttons shown, so no column stays empty.
        assertEquals(2, grid.getColumnCount());
    }

    @Test
    public void liveBadgeShowsItsStateAfterBeingReattached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        LiveBadge badge = new LiveBadge(activity);
        root.addView(badge);
        // Set while attached, then detached and attached again, the badge must still apply a later
        // state.
        badge.setActive(false);
        root.removeView(badge);
        root.addView(badge);

        badge.setActive(true);
        // The active state shows white text.
        assertEquals(Color.WHITE, ((TextView) badge.findViewById(R.id.textView)).getCurrentTextColor());
    }

    private static ShowcaseHomeFragment showcase(FragmentActivity activity) {
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof ShowcaseHomeFragment)
                return (ShowcaseHomeFragment) f;
        // Null when no tour fragment is attached, which keeps waitFor waiting.
        return null;
    }

    /**
     * Builds the code screen and submits the sample code, returning the MainActivity intent
     * without starting it.
     */
    private static Intent mainIntent() {
        AppUtilityActivity utility = Robolectric.buildActivity(AppUtilityActivity.class).setup().get();
        ((EditText) utility.findViewById(R.id.utility_input)).setText("SAMPLE");
        utility.findViewById(R.id.utility_submit).performClick();
        return shadowOf(utility).getNextStartedActivity();
    }

    /** From the Ministries tab, taps the row with that title and returns the intent of the screen it opens. */
    private static Intent openRowIntent(String title) {
        Activity main = openSample().get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_tabbar)).setSelectedItemId(1);
        // The row may sit below the visible part of the list, so lists are scrolled until it
        // shows.
        waitFor(() -> scrollTo(main, main.getWindow().getDecorView(), title));
        clickText(main, title);
        // The tap opens a screen asynchronously; the intent is taken from the main activity's
        // shadow once it appears.
        return waitFor(() -> shadowOf(main).getNextStartedActivity());
    }

    /** Scrolls the list row by row until a row shows the title. */
    private static boolean scrollTo(Activity activity, View view, String title) {
        // Every list with an adapter is scrolled one position at a time, idling the looper so the
        // scrolled rows bind, until the title appears or the list ends.
        if (view instanceof androidx.recyclerview.widget.RecyclerView && ((androidx.recyclerview.widget.RecyclerView) view).getAdapter() != null) {
            androidx.recyclerview.widget.RecyclerView list = (androidx.recyclerview.widget.RecyclerView) view;
            for (int i = 0; i < list.getAdapter().getItemCount() && !texts(activity).contains(title); i++) {
                list.scrollToPosition(i);
                shadowOf(android.os.Looper.getMainLooper()).idle();
            }
        }
        // Recurses into every child, so lists nested anywhere under the decor view are reached;
        // once the title is showing, a list found later is not scrolled.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                scrollTo(activity, ((ViewGroup) view).getChildAt(i), title);
        // waitFor retries the whole walk while this is false.
        return texts(activity).contains(title);
    }

    private static Activity openRow(String title) {
        return launch(openRowIntent(title)).get();
    }

    private static void idle() {
        // Runs everything due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        // Moves the main looper's clock forward, running delayed work as it falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
