package com.lanmetra.thechurchapp.handlers.notes;

import com.lanmetra.thechurchapp.handlers.browser.BrowserActivity;

/**
 * Hosts the note editor (NoteFragment) with the browser's layout.
 */
public class NoteActivity extends BrowserActivity {
}
