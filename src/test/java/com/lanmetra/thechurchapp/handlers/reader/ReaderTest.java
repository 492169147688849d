/*
 * Drives the sample church's reader screens, served by the content server of ContentServerTest,
 * from the Ministries tab down to single posts and feed items. unloadApps empties
 * ApplicationInstance's stack before each test and again mid-test to act as an app restart, so any
 * read mark seen after it must come from stored state. Grid layout and date formatting are tested
 * on ReaderGridAdapter directly, with bind creating rows and no list on screen. The remaining
 * helpers search the view tree for a WebView, a Toolbar or the row that holds a text.
 */
package com.lanmetra.thechurchapp.handlers.reader;

import static com.lanmetra.thechurchapp.host.AppDriver.clickText;
import static com.lanmetra.thechurchapp.host.AppDriver.launch;
import static com.lanmetra.thechurchapp.host.AppDriver.openSample;
import static com.lanmetra.thechurchapp.host.AppDriver.tapAndOpen;
import static com.lanmetra.thechurchapp.host.AppDriver.waitFor;
import static com.lanmetra.thechurchapp.host.AppDriver.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanmetra.thechurchapp.R;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.host.AppDriver;
import com.lanmetra.thechurchapp.host.ContentServerTest;
import com.lanmetra.util.ApplicationInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The reader and the RSS feeds of the sample church, reached from its Ministries tab: the grid of posts, a post
 * among its neighbours with the drawer list, an RSS or Atom feed as a list and an item's page, and the read marks.
 * The screen is tall enough to show every row of that tab.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest extends ContentServerTest {

    @Before
    public void unloadApps() {
        // Pops instances until none remains, so the next openSample loads the sample from the
        // server anew.
        while (ApplicationInstance.getInstanceCount() > 0)
            ApplicationInstance.popInstance();
    }

    @Test
    public void readerShowsPostsAsGridOfCells() {
        Activity reader = openMinistriesRow("Pastor's Blog").get();

        // The lambda gives null until the first post's title shows, so waitFor keeps polling and
        // then returns the screen's texts.
        List<String> texts = waitFor(() -> texts(reader).contains("Hope for the Week") ? texts(reader) : null);
        assertTrue(texts.containsAll(List.of("Hope for the Week", "Notes from Sunday's message", "October 6, 2024",
                "Serving Together", "A Prayer for Autumn")));
    }

    @Test
    public void postOpensAmongItsNeighboursWithDrawerListAndShare() {
        Activity reader = openMinistriesRow("Pastor's Blog").get();
        waitFor(() -> texts(reader).contains("Serving Together"));
        clickText(reader, "Serving Together");
        // The click only records the started intent, so the test checks its target and then
        // creates the post activity itself.
        Intent opened = waitFor(() -> shadowOf(reader).getNextStartedActivity());
        assertEquals(ReaderPostActivity.class.getName(), opened.getComponent().getClassName());
        Activity post = launch(opened).get();

        // Each post's feed loads first, then its page shows; the pager holds the neighbours too.
        ViewPager pager = post.findViewById(R.id.viewPager);
        assertEquals(3, pager.getAdapter().getCount());
        // Serving Together is the second of three posts, so the pager opens at index 1 with one
        // neighbour on each side.
        assertEquals(1, pager.getCurrentItem());
        // page numbers posts from 1, so pager index 1 shows page(2); all three pages must load
        // before the title is checked.
        waitFor(() -> pageUrls(pager).containsAll(List.of(page(1), page(2), page(3))));
        assertEquals("Serving Together", ((TextView) post.findViewById(R.id.actionbar_title)).getText().toString());

        Toolbar toolbar = waitFor(() -> toolbar(post.getWindow().getDecorView()));
        // Idling runs queued main-thread work, such as setting up the toolbar's menu, before the
        // share item is triggered.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menuitem_share, 0));
        // The share action starts a chooser; the shared intent is its EXTRA_INTENT, and its text
        // ends with the current post's page address.
        Intent share = shadowOf(post).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(page(2)));

        // The drawer lists every post; picking one there turns the pager to it.
        post.findViewById(R.id.drawer_menu_button).performClick();
        RecyclerView drawerList = post.findViewById(R.id.recycler_view);
        assertEquals(3, drawerList.getAdapter().getItemCount());
        waitFor(() -> drawerList.findViewHolderForAdapterPosition(2) != null);
        // Position 2 in the drawer is the third post, so clicking its cell turns the pager to
        // index 2.
        drawerList.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.cell_frame_1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void readMarksAreKeptPerFeedAcrossRestarts() {
        ActivityController<? extends Activity> reader = openMinistriesRow("Pastor's Blog");
        waitFor(() -> texts(reader.get()).contains("A Prayer for Autumn"));
        clickText(reader.get(), "A Prayer for Autumn");
        waitFor(() -> shadowOf(reader.get()).getNextStartedActivity());
        // Opening the post is enough to mark it read; the list is then finished and destroyed
        // before the restart.
        reader.get().finish();
        reader.pause().stop().destroy();

        // A new start: the first post opened shows the post read before dimmed in its drawer list.
        unloadApps();
        Activity again = openMinistriesRow("Pastor's Blog").get();
        Activity post = tapAndOpen(again, "Hope for the Week").get();
        RecyclerView drawerList = post.findViewById(R.id.recycler_view);
        waitFor(() -> drawerList.findViewHolderForAdapterPosition(2) != null);
        // The post read in the first run shows at position 2 dimmed to alpha 0.5, while position 1
        // stays at full opacity, 1.0.
        assertEquals(0.5f, drawerList.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.row_name).getAlpha(), 0);
        assertEquals(1.0f, drawerList.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.row_name).getAlpha(), 0);
    }

    @Test
    public void recentPostsGetRelativeDatesOthersTheFullDate() {
        TableRow today = new TableRow();
        today.setName("Today's post");
        today.setDate(new Date());
        TableRow old = new TableRow();
        old.setName("Old post");
        // Ten days ago must get a full date ending in a four-digit year, while now gets Today.
        old.setDate(new Date(System.currentTimeMillis() - 10 * DateUtils.DAY_IN_MILLIS));

        // The nulls and the 0 leave out everything except the rows, which is all that the date and
        // grid logic here needs.
        ReaderGridAdapter adapter = new ReaderGridAdapter(RuntimeEnvironment.getApplication(), null, null, null, 0, List.of(today, old));
        assertEquals("Today", ((TextView) bind(adapter, 0).findViewById(R.id.row_date)).getText().toString());
        String oldDate = ((TextView) bind(adapter, 1).findViewById(R.id.row_date)).getText().toString();
        assertTrue(oldDate, oldDate.matches(".*\\d{4}"));
    }

    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h768dp")
    public void tabletGroupsCellsThreeTwoOneAndHidesEmptyCells() {
        List<TableRow> rows = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            TableRow row = new TableRow();
            row.setName("Post " + i);
            rows.add(row);
        }
        ReaderGridAdapter adapter = new ReaderGridAdapter(RuntimeEnvironment.getApplication(), null, null, null, 0, rows);

        // Six cells fill a cycle of rows of 3, 2 and 1 cells; the seventh starts a new row of 3.
        assertEquals(4, adapter.getItemCount());
        View first = bind(adapter, 0);
        // The first row's third cell holds Post 2, the last of its three.
        assertEquals("Post 2", ((TextView) first.findViewById(R.id.cell_frame_3).findViewById(R.id.row_name)).getText().toString());
        View last = bind(adapter, 3);
        assertEquals("Post 6", ((TextView) last.findViewById(R.id.cell_frame_1).findViewById(R.id.row_name)).getText().toString());
        // The fourth row has only Post 6, so its second cell's container is INVISIBLE, which keeps
        // its space in the row instead of collapsing it.
        assertEquals(View.INVISIBLE, last.findViewById(R.id.cell_frame_2).findViewById(R.id.cell_container).getVisibility());
    }

    @Test
    public void atomFeedListsItemsAndOpensAnItemAsPageKeepingItsReadMark() {
        Activity feed = openMinistriesRow("Youth Blog").get();
        waitFor(() -> texts(feed).contains("Retreat Sign-ups Open"));
        assertTrue(texts(feed).containsAll(List.of("Join us for a weekend at the lake, November 8-10.",
                "October 5", "Game Night")));
        View retreat = rowShowing(feed, "Retreat Sign-ups Open");
        // The viewed flag is visible on items that have not been opened yet.
        assertEquals(View.VISIBLE, retreat.findViewById(R.id.item_viewed_flag).getVisibility());

        retreat.performClick();
        Intent page = shadowOf(feed).getNextStartedActivity();
        // The item opens as a page built from HTML in the content extra, with the title linked to
        // the item's address and the author below it.
        assertTrue(page.getStringExtra("content").contains("<h1 class=\"tcaPostHeader\"><a class=\"tcaPostHeaderUrl\" href=\""
                + server.getBaseUrl() + "apps/SAMPLE/pages/visit.html\">Retreat Sign-ups Open</a></h1>"));
        assertTrue(page.getStringExtra("content").contains("<div class=\"tcaPostAuthor\">Youth Team</div>"));
        assertEquals("internalBrowser", ((NavigationHandler) page.getParcelableExtra(NavigationHandler.EXTRA_HANDLER)).getHandlerName());
        // Opening the item clears its flag in the list after a delay, hence the wait.
        waitFor(() -> rowShowing(feed, "Retreat Sign-ups Open").findViewById(R.id.item_viewed_flag).getVisibility() == View.INVISIBLE);

        unloadApps();
        Activity again = openMinistriesRow("Youth Blog").get();
        waitFor(() -> texts(again).contains("Game Night"));
        // After the restart, the opened item keeps its read mark while the other item stays
        // unread.
        assertEquals(View.INVISIBLE, rowShowing(again, "Retreat Sign-ups Open").findViewById(R.id.item_viewed_flag).getVisibility());
        assertEquals(View.VISIBLE, rowShowing(again, "Game Night").findViewById(R.id.item_viewed_flag).getVisibility());
    }

    private static String page(int post) {
        return server.getBaseUrl() + "apps/SAMPLE/pages/post-" + post + ".html";
    }

    private static List<String> pageUrls(ViewGroup pager) {
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            WebView webView = webView(pager.getChildAt(i));
            // Pager children without a loaded WebView are skipped, so the list grows as the pages
            // load.
            if (webView != null && webView.getUrl() != null)
                urls.add(webView.getUrl());
        }
        return urls;
    }

    /** Creates and binds the adapter's row at position, as the list would. */
    private static View bind(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, int position) {
        // A FrameLayout serves as the parent so that the row inflates with layout params, and the
        // holder is bound the way the list would bind that position.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()),
                adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return holder.itemView;
    }

    /** The clickable row that shows text. */
    private static View rowShowing(Activity activity, String text) {
        View v = AppDriver.find(activity.getWindow().getDecorView(), text);
        // Climbs from the view that shows the text to the ancestor that is a direct child of the
        // RecyclerView, which is the row that takes clicks.
        while (!(v.getParent() instanceof RecyclerView))
            v = (View) v.getParent();
        return v;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Searches depth first, checking the view itself before its children, and returns null
        // when nothing matches so that waitFor can keep trying.
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static WebView webView(View view) {
        return find(view, WebView.class);
    }

    private static Toolbar toolbar(View view) {
        return find(view, Toolbar.class);
    }

    /** Opens the row titled rowTitle on the sample's Ministries tab and starts the screen it opens. */
    private static ActivityController<? extends Activity> openMinistriesRow(String rowTitle) {
        Activity main = openSample().get();
        BottomNavigationView tabs = main.findViewById(R.id.bottom_tabbar);
        // The tabs fill in after the sample loads; waiting for all four makes index 1, Ministries,
        // selectable.
        waitFor(() -> tabs.getMenu().size() == 4);
        tabs.setSelectedItemId(tabs.getMenu().getItem(1).getItemId());
        return tapAndOpen(main, rowTitle);
    }
}
