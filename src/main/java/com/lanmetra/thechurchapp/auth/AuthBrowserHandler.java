package com.lanmetra.thechurchapp.auth;

import com.lanmetra.thechurchapp.handlers.browser.BrowserHandler;

/**
 * Opens a provider's auth URL in the in-app browser.
 */
public class AuthBrowserHandler extends BrowserHandler
{
	// TODO(ACCOUNT): catch the callback URL the login ends on and hand its token to the provider
}
