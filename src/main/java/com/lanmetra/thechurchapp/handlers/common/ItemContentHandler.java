package com.lanmetra.thechurchapp.handlers.common;

/**
 * Content handler for "item" content entries. It loads its feed like any content handler and
 * notifies its OnContentLoadedListener when parsed.
 */
public class ItemContentHandler extends ContentHandler {
}
