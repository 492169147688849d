/*
 * Fixes the browser style to External at construction; getContentUri returns the content URI when
 * one is set, otherwise the feed URI.
 */
package com.lanmetra.thechurchapp.handlers.browser;

import android.net.Uri;

/**
 * The "externalBrowser" handler: hands its link to the device's browser. Built from a link alone,
 * its page is the feed URL.
 */
public class ExternalBrowserHandler extends BrowserHandler {

	public ExternalBrowserHandler() {
		super();
		style = BrowserStyle.External;
	}

	@Override
	public Uri getContentUri() {
		return contentUri != null ? contentUri : getFeedUri();
	}
}
