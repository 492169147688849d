/*
 * Declares the two outcomes a fragment waits for: the load failed, or parsing finished.
 */
package com.lanmetra.thechurchapp.api;

/**
 * Load result of a FragmentCompatNavigationHandler, for a fragment that shows it.
 */
public interface FragmentCompatCallback
{
	void onLoadFailed();

	void onParseCompleted();
}
