/*
 * Exercises the sample church's inbox against its own ContentServer. The server is started before
 * each test and stopped after, because one test stops and restarts it to fail the network.
 * openInbox builds the Inbox row's handler with inboxHandler, navigates from the main screen,
 * launches the InboxActivity this starts and waits for the newest message. launchInbox skips that
 * wait for the notifications-off state. Read and unread messages are told apart by their title
 * text color, and the server's stored request body shows which page was requested.
 */
package com.lanmetra.thechurchapp.handlers.inbox;

import static com.lanmetra.thechurchapp.host.AppDriver.find;
import static com.lanmetra.thechurchapp.host.AppDriver.launch;
import static com.lanmetra.thechurchapp.host.AppDriver.row;
import static com.lanmetra.thechurchapp.host.AppDriver.started;
import static com.lanmetra.thechurchapp.host.AppDriver.texts;
import static com.lanmetra.thechurchapp.host.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.R;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.host.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import stubs.contentserver.ContentServer;

/**
 * The inbox of the sample church: its pages of messages with unread marks, a message's detail, and the state shown
 * while notifications are off.
 */
@RunWith(RobolectricTestRunner.class)
public class InboxTest {

    private static final String NEW = "Easter services: times and parking";
    private static final String OLD = "Youth camp sign-ups are open";
    private static final String PAGE_TWO = "Thank you for a great Christmas";
    /**
     * The title text colors expected for unread and for read messages.
     */
    private static final int UNREAD = 0xFF000000;
    private static final int READ = 0xFF424242;

    private ContentServer server;
    private Activity main;

    @Before
    public void loadSample() throws Exception {
        server = AppDriver.startServer();
        AppDriver.reset();
        main = AppDriver.openSample().get();
    }

    @After
    public void stopServer() {
        AppDriver.stopServer(server);
    }

    @Test
    public void pagesOfMessagesWithUnreadMarksAndADetailThatMarksTheInboxRead() {
        Activity inbox = openInbox();
        // Every message starts unread.
        assertEquals(UNREAD, find(inbox, OLD).getCurrentTextColor());

        inbox.findViewById(R.id.show_more_button).performClick();
        waitFor(() -> texts(inbox).contains(PAGE_TWO));
        // The last page is empty: the list loses its footer row.
        RecyclerView list = inbox.findViewById(R.id.recycler_view);
        // The count includes the footer row. The next Show More returns an empty last page, which
        // removes the footer and lowers the count by one.
        int withFooter = list.getAdapter().getItemCount();
        inbox.findViewById(R.id.show_more_button).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == withFooter - 1);

        // Extras of started intents go through a parcel, so the detail reads a copy of the
        // message, not the inbox's object.
        AppDriver.parcelStartedExtras(); // as on a phone: the detail gets the message from the handler's parcel
        row(inbox, OLD).performClick();
        Activity detail = launch(started(FragmentHostActivity.class)).get();
        waitFor(() -> texts(detail).contains("Sign up by the end of the month."));
        assertTrue(texts(detail).contains(OLD));
        assertTrue(texts(detail).contains("Youth"));

        // After the detail was shown, a fresh inbox shows that message read while the newest
        // message is still unread.
        Activity again = openInbox();
        assertEquals(READ, find(again, OLD).getCurrentTextColor());
        assertEquals(UNREAD, find(again, NEW).getCurrentTextColor());
    }

    @Test
    public void aReloadAfterShowMoreFetchesPageOneAndShowsItsMessagesOnce() {
        Activity inbox = openInbox();
        inbox.findViewById(R.id.show_more_button).performClick();
        waitFor(() -> texts(inbox).contains(PAGE_TWO));

        ((InboxFragment) ((FragmentHostActivity) inbox).getSupportFragmentManager()
                .findFragmentByTag(FragmentHostActivity.FRAGMENT_TAG)).onRefresh(); // pull to refresh
        // The reload replaces the list: page two's messages disappear, the newest one appears
        // once, and the last request asked for page 1.
        waitFor(() -> !texts(inbox).contains(PAGE_TWO));
        assertEquals(1, Collections.frequency(texts(inbox), NEW));
        assertEquals("{\"items\":{\"page\":1}}", server.getStored("/apps/SAMPLE/feeds/inbox"));
    }

    @Test
    public void aPageThatFailsToLoadGivesBackShowMoreAndLoadsOnTheNextTap() throws Exception {
        Activity inbox = openInbox();
        // With the server down, the next page request fails.
        server.stop(); // the network fails
        inbox.findViewById(R.id.show_more_button).performClick();
        // After the failure, Show More is shown again and its loading view is hidden.
        waitFor(() -> inbox.findViewById(R.id.show_more_button).isShown() && !inbox.findViewById(R.id.show_more_loading).isShown());

        // The new server goes into the field, so @After stops it and the retry reaches it.
        server = AppDriver.startServer();
        inbox.findViewById(R.id.show_more_button).performClick();
        waitFor(() -> texts(inbox).contains(PAGE_TWO));
    }

    @Test
    public void withNotificationsOffTheInboxShowsTheDisabledStateAndItsSettingsButton() {
        NotificationManager nm = (NotificationManager) TheChurchApp.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are switched off before the inbox opens, so it starts in its disabled
        // state.
        shadowOf(nm).setNotificationsEnabled(false);

        Activity inbox = launchInbox();
        // The settings button may not exist until the disabled view is built, so the test waits
        // for it.
        waitFor(() -> inbox.findViewById(R.id.edit_settings_button) != null);
        assertTrue(inbox.findViewById(R.id.edit_settings_button).isShown());
        // In this state no messages are shown.
        assertFalse(texts(inbox).contains(NEW));
    }

    private Activity openInbox() {
        Activity inbox = launchInbox();
        waitFor(() -> texts(inbox).contains(NEW));
        return inbox;
    }

    private Activity launchInbox() {
        inboxHandler().navigate(main);
        return launch(started(InboxActivity.class)).get();
    }

    /** The Inbox row of the sample's Ministries tab. */
    private static NavigationHandler inboxHandler() {
        InboxHandler handler = (InboxHandler) NavigationHandler.CreateHandler("inbox", "apps/SAMPLE/feeds/inbox");
        // The handler's settingsUrl points at the sample's settings feed; the disabled state is
        // tested with it set.
        handler.settingsUrl = "apps/SAMPLE/feeds/settings.json";
        return handler;
    }
}
