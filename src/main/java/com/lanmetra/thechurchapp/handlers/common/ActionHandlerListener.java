/*
 * Exactly one of the two methods is called per navigation that was given a listener.
 */
package com.lanmetra.thechurchapp.handlers.common;

/**
 * Result of a navigation started with NavigationHandler.navigateOrShowError.
 */
public interface ActionHandlerListener
{
	void onSuccess();

	void onError(String message);
}
