package com.lanmetra.thechurchapp.handlers.playlist;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;

/**
 * Reads an XML playlist feed into the PlaylistHandler. JSON feeds are read by the handler's own
 * JSON parsing.
 */
public class PlaylistParser implements ContentParser
{
	@Override
	public void parse(String content, ActionHandler handler)
	{
		// TODO(MEDIA) fill ((PlaylistHandler) handler).playlist from the feed's items
	}
}
