/*
 * Builds a playlist from XML by cutting each item body out with a regular expression. Each body is
 * wrapped as <data><content>…</content></data>, so MediaDetailParser reads it like a single media
 * detail feed, and that detail's playlist item is kept. The result replaces the handler's
 * playlist, so the handler must be a PlaylistHandler. A feed without items gives an empty list,
 * not null.
 */
package com.lanmetra.thechurchapp.handlers.playlist;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.detail.MediaDetailHandler;
import com.lanmetra.thechurchapp.handlers.detail.MediaDetailParser;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads an XML playlist feed into the PlaylistHandler. JSON feeds are read by the handler's own
 * JSON parsing. Each &lt;item&gt; of the feed holds the elements of a media detail's &lt;content&gt;.
 */
public class PlaylistParser implements ContentParser
{
	/**
	 * Reluctant and DOTALL, so each match stops at the nearest closing tag and may span several
	 * lines.
	 */
	private static final Pattern ITEM = Pattern.compile("<item>(.*?)</item>", Pattern.DOTALL);

	@Override
	public void parse(String content, ActionHandler handler)
	{
		ArrayList<PlaylistItem> playlist = new ArrayList<>();
		Matcher matcher = ITEM.matcher(content);
		while (matcher.find())
		{
			MediaDetailHandler detail = new MediaDetailHandler();
			new MediaDetailParser().parse("<data><content>" + matcher.group(1) + "</content></data>", detail);
			detail.initializePlaylist();
			playlist.add(detail.getPlaylistItem());
		}
		((PlaylistHandler) handler).playlist = playlist;
	}
}
