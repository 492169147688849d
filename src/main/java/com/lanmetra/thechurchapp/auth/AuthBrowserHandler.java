/*
 * Uses the browser handler unchanged and renames itself to the browser handler's name, so the
 * browser screen rebuilds it as a plain BrowserHandler when it is unparcelled.
 */
package com.lanmetra.thechurchapp.auth;

import com.lanmetra.thechurchapp.handlers.browser.BrowserHandler;

/**
 * Opens a provider's auth URL in the in-app browser. The login page ends on a sap link to the
 * user handler's "retryAuthAction" command, whose code AppUserHandler hands to the provider's
 * token exchange.
 */
public class AuthBrowserHandler extends BrowserHandler
{
	public AuthBrowserHandler()
	{
		// Parcelled to the browser screen under the browser handler's name.
		setHandlerName(JSON_VALUE);
	}
}
