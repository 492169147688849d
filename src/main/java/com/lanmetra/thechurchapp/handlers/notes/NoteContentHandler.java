package com.lanmetra.thechurchapp.handlers.notes;

import com.lanmetra.thechurchapp.handlers.common.ContentHandler;

/**
 * Content handler for "note" content entries. It loads its feed like any content handler and
 * notifies its OnContentLoadedListener when parsed.
 */
public class NoteContentHandler extends ContentHandler {
}
