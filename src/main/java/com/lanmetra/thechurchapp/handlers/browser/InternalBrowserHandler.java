/*
 * Fixes the browser style to Internal at construction; getContentUri returns the content URI when
 * one is set, otherwise the feed URI.
 */
package com.lanmetra.thechurchapp.handlers.browser;

import android.net.Uri;

/**
 * The "internalBrowser" handler: opens its link in the in-app browser. Built from a link alone,
 * its page is the feed URL.
 */
public class InternalBrowserHandler extends BrowserHandler {

	public InternalBrowserHandler() {
		super();
		style = BrowserStyle.Internal;
	}

	@Override
	public Uri getContentUri() {
		return contentUri != null ? contentUri : getFeedUri();
	}
}
