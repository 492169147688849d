/*
 * Robolectric tests that drive the sample app's download features against the inherited content
 * server: downloading from a detail screen, the downloads list, offline playback, share, delete,
 * drag reordering, cancel, failure and restore. reset() empties the shared PlaylistLibrary, clears
 * playback and opens the sample, and the opened screen is kept in main. The helpers reach screens
 * through the Ministries tab. downloadFromDetail also records the detail screen in the detail
 * field, which a later tap reuses. Rows are matched to items by their view tag, and action-sheet
 * entries are tapped by their text in the latest dialog.
 */
package com.lanmetra.thechurchapp.media;

import static com.lanmetra.thechurchapp.host.AppDriver.clickText;
import static com.lanmetra.thechurchapp.host.AppDriver.launch;
import static com.lanmetra.thechurchapp.host.AppDriver.started;
import static com.lanmetra.thechurchapp.host.AppDriver.texts;
import static com.lanmetra.thechurchapp.host.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.R;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.thechurchapp.host.AppDriver;
import com.lanmetra.thechurchapp.host.ContentServerTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import http.DownloadManager;

/**
 * The downloads jobs: download from the detail screen, the downloads screen, play offline, delete, share, reorder,
 * cancel, and resume after a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest extends ContentServerTest {

    /**
     * Opened by reset() before every test; openRow and downloadPlaylist start from it.
     */
    private Activity main;
    /**
     * Set only by downloadFromDetail, so it is null in tests that never call it.
     */
    private Activity detail;

    @Before
    public void reset() {
        // The items are copied first because deleteItem removes them from the list being walked;
        // each is marked DELETED before it is removed.
        for (PlaylistItem item : new ArrayList<>(PlaylistLibrary.getItems())) {
            item.downloadState = PlaylistItem.DownloadState.DELETED;
            PlaylistLibrary.deleteItem(item, false);
        }
        AppDriver.reset();
        PlaybackController.clearPlayback();
        AppDriver.parcelStartedExtras(); // as a phone does: each screen gets its own handler
        main = AppDriver.openSample().get();
    }

    @Test
    public void downloadFromTheDetailScreenSavesAudioAndArtAndBroadcasts() {
        List<String> events = new ArrayList<>();
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Collects the download key of each library event; the first test expects the
                // audio URL twice, once for each broadcast of the item.
                events.add(intent.getStringExtra(PlaylistLibrary.DOWNLOAD_KEY));
            }
        }, new IntentFilter(PlaylistLibrary.EVENT_TAG));

        PlaylistItem item = downloadFromDetail();
        assertTrue(item.downloadedFilePath.contains("/AudioTrack/"));
        // 8044 bytes is the full sample file, so the size on disk, the completed byte count and
        // the total byte count must all match.
        assertEquals(8044, new File(item.downloadedFilePath).length());
        assertEquals(8044, item.downloadBytesComplete);
        assertEquals(8044, item.downloadTotalBytes);
        assertTrue(item.getAudioMediaItemImageDownloadPath().contains("/AudioTrack/"));
        // 848 bytes is the sample art, saved next to the audio in the AudioTrack folder.
        assertEquals(848, new File(item.getAudioMediaItemImageDownloadPath()).length());
        assertEquals(List.of(item.getAudioUrlString(), item.getAudioUrlString()), events);
    }

    @Test
    public void downloadsScreenShowsTheItemAndPlaysItOffline() {
        PlaylistItem item = downloadFromDetail();
        detail.findViewById(R.id.detail_play_audio_button_action_cap).performClick(); // once downloaded, it opens the list
        // started() finds the intent that the tap started, and launch() builds that screen.
        Activity downloads = launch(started(FragmentHostActivity.class)).get();
        assertFalse(texts(downloads).contains("No downloads"));
        assertTrue(texts(downloads).contains("Walking in the Light"));

        // With the network off, playback can succeed only from the local file, which the file
        // scheme and the path checked below confirm.
        AppDriver.setNetwork(false);
        clickText(downloads, "Walking in the Light");
        launch(started(MediaActivity.class));
        PlaybackController controller = PlaybackController.getInstance();
        waitFor(controller::isPrepared);
        assertEquals("file", controller.getPlayer().getCurrentMediaItem().playbackProperties.uri.getScheme());
        assertEquals(item.downloadedFilePath, controller.getCurrentItem().getAudioSource());
        assertFalse(controller.isError());
    }

    @Test
    public void deleteOneFromItsMenuAndShareIt() {
        downloadFromDetail();
        Activity downloads = openDownloads();
        downloads.findViewById(R.id.item_action_menu_button).performClick();
        choose("Share");
        Intent chooser = shadowOf(downloads).getNextStartedActivity();
        // The share action starts a chooser that wraps the ACTION_SEND intent in EXTRA_INTENT.
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction()); // one chooser
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listen to Walking in the Light"));

        downloads.findViewById(R.id.item_action_menu_button).performClick();
        choose("Delete");
        assertTrue(PlaylistLibrary.getItems().isEmpty());
        // The list refreshes asynchronously after the delete, so the empty text is polled for.
        waitFor(() -> texts(downloads).contains("No downloads")); // the empty state
    }

    @Test
    public void reorderByDraggingAndDeleteSeveralInEditMode() {
        downloadPlaylist();
        try {
            // Both playlist items must be fully downloaded; on timeout, the rethrown error lists
            // each item's title, state and path.
            waitFor(() -> PlaylistLibrary.getItems().size() == 2 && PlaylistLibrary.getItems().stream().allMatch(PlaylistItem::isDownloadComplete));
        } catch (AssertionError e) {
            StringBuilder states = new StringBuilder();
            for (PlaylistItem i : PlaylistLibrary.getItems()) states.append(i.title).append(' ').append(i.downloadState).append(' ').append(i.downloadedFilePath).append("; ");
            throw new AssertionError(states.toString(), e);
        }
        Activity downloads = openDownloads();
        RecyclerView list = downloads.findViewById(R.id.recycler_view);
        MediaDownloadsAdapter adapter = (MediaDownloadsAdapter) list.getAdapter();
        String first = PlaylistLibrary.getItems().get(0).title;

        // A long press enters reorder mode and checks the pressed row.
        list.getChildAt(0).performLongClick();
        assertTrue(adapter.isReorderMode());
        // The drag needs rows that are laid out and bound to the current data, so pending adapter
        // updates must finish first.
        waitFor(() -> !list.hasPendingAdapterUpdates());
        // Moving the first row onto the second swaps them in the library, so the former first
        // title is now at index 1.
        adapter.dragCallback.onMove(list, holderOf(list, PlaylistLibrary.getItems().get(0)), holderOf(list, PlaylistLibrary.getItems().get(1)));
        assertEquals(first, PlaylistLibrary.getItems().get(1).title);

        // Tapping the other row adds it to the long-pressed one, giving two checked rows.
        clickText(downloads, PlaylistLibrary.getItems().get(0).title);
        assertEquals(2, adapter.getCheckedCount());
        downloads.findViewById(R.id.menuitem_delete).performClick(); // the edit mode's delete
        assertTrue(PlaylistLibrary.getItems().isEmpty());
        assertFalse(adapter.isSelectionMode());
    }

    @Test
    public void cancelARunningDownload() throws Exception {
        PlaylistItem psalm;
        // a download ahead in the queue that waits for an answer keeps the playlist's downloads from finishing
        try (ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            DownloadManager.startDownload("http://127.0.0.1:" + stalled.getLocalPort() + "/", null, IGNORED,
                    new File(TheChurchApp.getAppContext().getCacheDir(), "stalled").getPath());
            downloadPlaylist();
            psalm = waitFor(() -> PlaylistLibrary.getItem(psalmUrl()));
            Activity downloads = openDownloads();
            holderOf(downloads.findViewById(R.id.recycler_view), psalm).itemView.findViewById(R.id.item_action_menu_button).performClick();
            choose("Cancel download");
        }
        // After the cancel, the psalm leaves the library, and the remaining item completes once
        // the stalled download ends.
        waitFor(() -> !PlaylistLibrary.getItems().contains(psalm) && PlaylistLibrary.hasCompletedDownloads());
        // A cancelled item returns to ONLINE_FILE, and only the other playlist item stays.
        assertEquals(PlaylistItem.DownloadState.ONLINE_FILE, psalm.downloadState);
        assertEquals(1, PlaylistLibrary.getItems().size());
    }

    @Test
    public void afterARestartUnfinishedDownloadsResumeAndPositionsStay() throws Exception {
        downloadPlaylist();
        PlaylistItem psalm = waitFor(() -> PlaylistLibrary.getItem(psalmUrl()));
        waitFor(psalm::isDownloadComplete);
        // played from the downloads screen: a seek forward, then pause keeps where it was left
        clickText(openDownloads(), "Psalm Reading");
        Activity player = launch(started(MediaActivity.class)).get();
        PlaybackController controller = PlaybackController.getInstance();
        // Waits until the position has advanced, so the seek and the pause act on running
        // playback.
        waitFor(() -> controller.isPlaying() && controller.getPosition() > 0);
        player.findViewById(R.id.media_seek_forward_button).performClick();
        player.findViewById(R.id.media_play_pause_button).performClick();
        int left = psalm.lastPlayedPosition;
        // The pause stores the position in lastPlayedPosition, which is at least 15000 ms after
        // the seek forward.
        assertTrue(left >= 15000);
        // the process ended while the file was being written
        PlaybackController.clearPlayback();
        // Removing the file leaves the saved item pointing at a missing file, as if the process
        // had died mid-write.
        new File(psalm.downloadedFilePath).delete();

        // restoreState is private and static, so it is invoked reflectively with a null receiver;
        // it rebuilds new item objects from the saved state.
        java.lang.reflect.Method restore = PlaylistLibrary.class.getDeclaredMethod("restoreState");
        restore.setAccessible(true);
        restore.invoke(null);
        PlaylistItem restored = PlaylistLibrary.getItem(psalmUrl());
        assertTrue(restored != psalm);
        assertEquals(left, restored.lastPlayedPosition);

        openDownloads(); // resuming the screen restarts the library's downloads
        // 240044 bytes is the full psalm file, so the download restarted and finished; the saved
        // position survives this.
        waitFor(() -> restored.isDownloadComplete() && new File(restored.downloadedFilePath).length() == 240044);
        assertEquals(left, restored.lastPlayedPosition);
    }

    @Test
    public void aScrollStartedOnARowLeavesTheListUpdating() {
        PlaylistItem item = downloadFromDetail();
        Activity downloads = openDownloads();
        RecyclerView list = downloads.findViewById(R.id.recycler_view);
        View row = holderOf(list, item).itemView;
        // a finger down on the row moves on: the list takes the scroll and the row gets a cancel
        float x = row.getLeft() + 10, y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // A 300 px upward move is far past the touch slop, so the list intercepts the gesture as a
        // scroll and the row is sent a cancel.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, x, y - 300, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, x, y - 300, 0));

        PlaylistLibrary.deleteItem(item, false);
        // The row detaching after the delete shows that the list still applies data changes after
        // the interrupted gesture.
        waitFor(() -> row.getParent() == null);
    }

    @Test
    public void aDownloadBrokenOffShowsItFailed() throws Exception {
        PlaylistItem item = new PlaylistItem();
        item.title = "Broken Off";
        item.media = new MediaSet();
        // a server that gives the file's size, sends a part of it and drops the connection
        try (ServerSocket part = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket socket = part.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // The request headers are read up to the blank line that ends them.
                    while (!request.readLine().isEmpty()) { }
                    // The response declares 100000 bytes but sends only 20000, so the download
                    // cannot complete.
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\n".getBytes());
                    socket.getOutputStream().write(new byte[20000]);
                    Thread.sleep(500);
                    // A linger time of zero makes the socket's close reset the connection instead
                    // of ending it normally.
                    socket.setSoLinger(true, 0);
                } catch (Exception e) { }
            }).start();
            item.media.addItem(new URL("http://127.0.0.1:" + part.getLocalPort() + "/broken.wav"), "wav");
            PlaylistLibrary.downloadItem(item);
            waitFor(() -> item.downloadState == PlaylistItem.DownloadState.DOWNLOAD_FAILED);
        }
        // The total comes from the Content-Length header, even though the body was cut short.
        assertEquals(100000, item.downloadTotalBytes);
        Activity downloads = openDownloads();
        waitFor(() -> texts(downloads).contains("Download failed"));
    }

    private static String psalmUrl() {
        return server.getBaseUrl() + "apps/SAMPLE/media/psalm.wav";
    }

    /** Opens the sample's "Latest Sermon" detail and taps its download button; waits until the item is downloaded. */
    private PlaylistItem downloadFromDetail() {
        Activity detail = openRow("Sunday Sermon");
        waitFor(() -> texts(detail).contains("Walking in the Light"));
        detail.findViewById(R.id.detail_play_audio_button_action_cap).performClick();
        waitFor(() -> PlaylistLibrary.hasCompletedDownloads());
        this.detail = detail;
        // The library was emptied by reset(), so the first item is the one just downloaded.
        return PlaylistLibrary.getItems().get(0);
    }

    /** The sample's playlist feed with the "download" command queues all its items. */
    private void downloadPlaylist() {
        NavigationHandler download = NavigationHandler.CreateHandler("audio", "apps/SAMPLE/feeds/playlist.xml");
        // Setting the command makes navigate queue the feed's items for download instead of
        // opening them.
        download.command = "download"; // as an action's "command" sets it
        download.navigate(main);
    }

    private static RecyclerView.ViewHolder holderOf(RecyclerView list, PlaylistItem item) {
        // Rows carry their PlaylistItem as the view tag and are compared by identity; only rows
        // that are attached are searched, so an off-screen item is not found.
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i).getTag() == item)
                return list.getChildViewHolder(list.getChildAt(i));
        throw new AssertionError("No row for " + item.title);
    }

    /**
     * A no-op listener that always allows the download; it serves only to queue the stalled
     * request.
     */
    private static final DownloadManager.DownloadListener IGNORED = new DownloadManager.DownloadListener() {
        public boolean shouldBeginDownload(String url, String filePath, Object param) { return true; }
        public void onDownloadComplete(byte[] data, String url, String filePath, Object param) { }
        public void onDownloadFailed(String url, String filePath, Object param) { }
        public void onDownloadCancelled(String url, String filePath, Object param) { }
        public void onProgressChanged(String url, Object param, long current, long total, long remainingMsec) { }
    };

    /** The sample's "My Downloads" row under Ministries. */
    private Activity openDownloads() {
        Activity downloads = openRow("My Downloads");
        // The list view may not exist right after launch, so it is polled for.
        waitFor(() -> downloads.findViewById(R.id.recycler_view) != null);
        return downloads;
    }

    /** Taps the Ministries row until it opens its screen (a list takes one tap in 1.5 s), and starts that screen. */
    private Activity openRow(String title) {
        ((BottomNavigationView) main.findViewById(R.id.bottom_tabbar)).setSelectedItemId(1);
        // getNextStartedActivity stays null until a tap opens the row's screen, so waitFor repeats
        // the tap until an intent appears.
        return launch(waitFor(() -> {
            clickText(main, title);
            return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        })).get();
    }

    /** Taps the entry of the shown action sheet. */
    private static void choose(String title) {
        // The latest dialog is the action sheet, and its entries are the rows of its
        // android.R.id.list.
        ListView list = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row view is built fresh, with no recycled view, only to read its text.
            if (title.equals(((TextView) list.getAdapter().getView(i, null, list)).getText().toString())) {
                // Passes the position as both the position and the id, as the sheet's item
                // listener expects.
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("No entry " + title);
    }
}
