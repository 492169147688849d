/*
 * Exercises the notes screens against a content server that each test starts and stops itself,
 * with the sample church loaded before each test. openList navigates through a notes
 * NavigationHandler to the list hosted in FragmentHostActivity. edit drives the note editor by
 * handing its fragment the JSON that its page would post. notes fetches the server's current
 * notes, so the tests can check what actually reached it. The offline test follows deletions
 * through AsyncDataUploader's queue, from the preference where it is saved to the server once the
 * network returns.
 */
package com.lanmetra.thechurchapp.handlers.notes;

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
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.R;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.host.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubs.contentserver.ContentServer;

/**
 * The notes of the sample church: the list, creating and editing a note in its editor page, and deleting several
 * through the upload queue while offline.
 */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {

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
    public void listShowsTheNotesOfTheServer() {
        Activity list = openList();
        assertTrue(texts(list).containsAll(java.util.List.of("Grace", "Psalm 23", "Prayer list")));
        assertFalse(list.findViewById(R.id.emptyStateView).isShown());
    }

    @Test
    public void createdAndEditedNotesAreSavedAndListed() throws Exception {
        Activity list = openList();

        list.findViewById(R.id.createNoteButton).performClick();
        // The create button only starts the editor intent; edit runs that editor and posts the new
        // note from it.
        edit(shadowOf(list).getNextStartedActivity(), "{\"title\":\"Hope\",\"markdown\":\"Romans 5:5\"}");
        // Both the server and the list must show the note: the server proves it was saved, and the
        // list proves it refreshed.
        waitFor(() -> notes().contains("\"title\":\"Hope\""));
        waitFor(() -> texts(list).contains("Hope"));

        // Opening an existing row starts the same editor, so the posted title is saved for that
        // note.
        row(list, "Grace").performClick();
        edit(shadowOf(list).getNextStartedActivity(), "{\"title\":\"Amazing Grace\",\"markdown\":\"Ephesians 2:8\"}");
        waitFor(() -> notes().contains("\"title\":\"Amazing Grace\""));
    }

    @Test
    public void deletionsAreHiddenAtOnceKeptWhileOfflineAndSentOnline() throws Exception {
        Activity list = openList();
        AppDriver.setNetwork(false);

        // A long click starts selection with Grace, a plain click then adds Psalm 23, and the
        // delete item acts on both.
        row(list, "Grace").performLongClick();
        row(list, "Psalm 23").performClick();
        list.findViewById(R.id.menuitem_delete).performClick();
        waitFor(() -> !texts(list).contains("Grace") && !texts(list).contains("Psalm 23"));

        // The queue is saved as it changes, so a restart finds both deletions.
        String saved = TheChurchApp.getDefaultPreferences().getString("AsyncDataQueue", "");
        assertTrue(saved, saved.contains("\"method\":\"DELETE\"") && saved.contains("notes/1") && saved.contains("notes/2"));
        // While offline, the server still holds Grace; the list hid it before any request went
        // out.
        assertTrue(notes().contains("Grace"));
        // A restart reads the queue back as the uploader's constructor does.
        java.lang.reflect.Method restart = AsyncDataUploader.class.getDeclaredMethod("loadQueue");
        restart.setAccessible(true);
        restart.invoke(AsyncDataUploader.getInstance());
        // Reading the queue back must give exactly two DELETE items, so reloading replaces the
        // queue instead of adding the saved items to it.
        assertEquals(2, AsyncDataUploader.getInstance().getQueue().stream().filter(q -> "DELETE".equals(q.method)).count());

        // Back online, the connectivity monitor sends the queue.
        AppDriver.setNetwork(true);
        waitFor(() -> !notes().contains("Grace") && !notes().contains("Psalm 23"));
        assertTrue(notes().contains("Prayer list"));
        // Both the queue and the items being sent must drain, so nothing is left to send again.
        waitFor(() -> AsyncDataUploader.getInstance().getQueue().isEmpty() && AsyncDataUploader.getInstance().getTransmitData().isEmpty());
    }

    @Test
    public void aListWhoseNotesAreAllAwaitingDeletionShowsTheEmptyState() {
        AppDriver.setNetwork(false);
        // These three deletions are queued while offline, so they stay queued and unsent when the
        // list opens.
        for (String id : new String[] { "1", "2", "3" }) {
            AsyncDataUploader.QueueItem item = new AsyncDataUploader.QueueItem();
            item.method = "DELETE";
            item.queueId = id;
            item.url = server.getBaseUrl() + "apps/SAMPLE/notes/" + id;
            AsyncDataUploader.getInstance().queueItem(item);
        }

        Activity list = openList();
        // The list leaves out notes that are waiting to be deleted, so with all three queued it
        // shows its empty state, even though the server still has them.
        waitFor(() -> list.findViewById(R.id.emptyStateView).isShown());
        assertFalse(texts(list).contains("Grace"));
    }

    private Activity openList() {
        NavigationHandler.CreateHandler("notes", "apps/SAMPLE/notes").navigate(main);
        Activity list = launch(started(FragmentHostActivity.class)).get();
        // Either the last sample note or the empty state marks the list as loaded, so this helper
        // serves both kinds of test.
        waitFor(() -> texts(list).contains("Prayer list") || list.findViewById(R.id.emptyStateView).isShown());
        return list;
    }

    /** Opens the note editor, lets its page post the note, and closes it. */
    private static void edit(Intent editor, String noteJson) {
        assertEquals(NoteActivity.class.getName(), editor.getComponent().getClassName());
        // setup takes the editor through create, start and resume, so its fragment exists when it
        // is searched for.
        ActivityController<NoteActivity> controller = Robolectric.buildActivity(NoteActivity.class, editor).setup();
        NoteFragment fragment = null;
        for (Fragment f : ((FragmentActivity) controller.get()).getSupportFragmentManager().getFragments())
            if (f instanceof NoteFragment)
                fragment = (NoteFragment) f;
        // The JSON goes in as a message from the page's script, which is how the editor's page
        // hands a note over.
        fragment.getJSManagerCompatDelegate().onJsMessage(noteJson);
        controller.get().finish();
        controller.pause().stop().destroy();
    }

    private String notes() {
        try (InputStream in = new URL(server.getBaseUrl() + "apps/SAMPLE/notes").openStream()) {
            // Each call fetches anew, so polling with waitFor sees the server's latest state; any
            // failure becomes an AssertionError and fails the test.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
