/*
 * Declares the single call that turns a feed's XML text into events for an action handler.
 */
package com.lanmetra.thechurchapp.api;

import com.lanmetra.thechurchapp.handlers.common.ActionHandler;

/**
 * Parses an XML feed body into its handler.
 */
public interface ContentParser
{
	void parse(String content, ActionHandler handler);
}
