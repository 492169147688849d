/*
 * Turns a feed document into RssItems on an RssHandler, choosing RSS or Atom by a substring test
 * on the raw text. Each branch builds an android.sax element tree with listeners, then runs one
 * Xml.parse over it. Text listeners fill a single mutable RssItem as child elements close. When an
 * item or entry closes, a copy is appended to the handler's messages and the buffer is cleared,
 * while the feed title goes to the handler's title, and RssFragment later reads both fields.
 */
package com.lanmetra.thechurchapp.handlers.rss;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.util.StringUtils;

import org.xml.sax.Attributes;

public class RssParser implements ContentParser {
	@Override
	public void parse(String input, ActionHandler handler) {
		// RSS is checked first, so text containing both markers is parsed as RSS; text with
		// neither leaves the handler unchanged.
		if (input.contains("<rss")) {
			parseRss(input, handler);
		} else if (input.contains("<feed")) {
			parseAtom(input, handler);
		}
	}

	/**
	 * RSS parser
	 */
	private void parseRss(String input, ActionHandler handler) {
		final RssHandler rssHandler = (RssHandler) handler;
		// One buffer serves every item, so the field listeners only set values and the end
		// listener must copy before clearing.
		final RssItem item = new RssItem();

		RootElement root = new RootElement("rss");
		Element channel = root.getChild("channel");
		Element feedItem = channel.getChild("item");

		// Only the channel's own title sets the handler title, since item titles sit on a
		// different element path. A blank title keeps whatever title the handler already had.
		channel.getChild("title").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				if (StringUtils.isNotBlank(body)) {
					rssHandler.title = body;
				}
			};
		});

		feedItem.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				// All child listeners have fired by the time the item ends, so the copy holds
				// every field. Items appended here stay in messages even if the parse later fails.
				// Nothing here clears the list, so parsing twice into one handler appends twice.
				rssHandler.messages.add(item.copy());
				item.reuse();
			}
		});

		feedItem.getChild("title").setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				item.setTitle(body);
			}
		});

		feedItem.getChild("link").setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				item.setLink(body);
			}
		});

		feedItem.getChild("description").setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				item.setDescription(body);
			}
		});

		feedItem.getChild("content").setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				item.setContent(body);
			}
		});

		// Namespaced children are matched by URI, not prefix, so content:encoded and dc:creator
		// match whatever prefix the feed declares.
		feedItem.getChild("http://purl.org/rss/1.0/modules/content/", "encoded").setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				item.setEncoded(body);
			}
		});

		feedItem.getChild("http://purl.org/dc/elements/1.1/", "creator").setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				item.setAuthor(body);
			}
		});

		feedItem.getChild("pubDate").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.parseDate(body);
			}
		});

		// Any parse error is only printed, and the handler keeps the title and items read up to
		// that point.
		try {
			Xml.parse(input, root.getContentHandler());
			Log.i(this.getLogTag(), "RSS parsed");
		} catch (Exception E) {
			E.printStackTrace();
		}
	}

	/**
	 * Atom parser
	 */
	private void parseAtom(String input, ActionHandler handler) {
		final RssHandler rssHandler = (RssHandler) handler;
		final RssItem item = new RssItem();

		// The root must be a feed element in the Atom namespace, and every child lookup below
		// names that namespace as well.
		RootElement root = new RootElement("http://www.w3.org/2005/Atom", "feed");
		Element entry = root.getChild("http://www.w3.org/2005/Atom", "entry");

		// The feed's own title, as the channel title of RSS.
		root.getChild("http://www.w3.org/2005/Atom", "title").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				if (StringUtils.isNotBlank(body)) {
					rssHandler.title = body;
				}
			}
		});

		entry.setEndElementListener(new EndElementListener() {
			public void end() {
				rssHandler.messages.add(item.copy());
				item.reuse();
			}
		});

		entry.getChild("http://www.w3.org/2005/Atom", "title").setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				item.setTitle(body);
			}
		});

		entry.getChild("http://www.w3.org/2005/Atom", "link").setStartElementListener(new StartElementListener() {

			public void start(Attributes attr) {
				// Only a link whose rel is exactly alternate sets the link from its href, and the
				// last such link in an entry wins.
				if (attr != null && attr.getIndex("rel") >= 0 && "alternate".equals(attr.getValue("rel"))) {
					// Link
					if (attr.getIndex("href") >= 0) {
						item.setLink(attr.getValue("href"));
					}
				}
			}
		});

		entry.getChild("http://www.w3.org/2005/Atom", "link").setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				// Non-empty link text, read when the element closes, replaces any href taken at
				// its start.
				if (body != null && !"".equals(body)) {
					item.setLink(body);
				}
			}
		});

		entry.getChild("http://www.w3.org/2005/Atom", "description").setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				item.setDescription(body);
			}
		});

		entry.getChild("http://www.w3.org/2005/Atom", "content").setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				item.setContent(body);
			}
		});

		entry.getChild("http://purl.org/rss/1.0/modules/content/", "encoded").setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				item.setEncoded(body);
			}
		});

		// dc:creator and Atom author/name both set the author, so whichever closes later in the
		// entry wins.
		entry.getChild("http://purl.org/dc/elements/1.1/", "creator").setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				item.setAuthor(body);
			}
		});

		entry.getChild("http://www.w3.org/2005/Atom", "author").getChild("http://www.w3.org/2005/Atom", "name").setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				item.setAuthor(body);
			}
		});

		// published and pubDate both go to parseDate. A later one that parses replaces the earlier
		// date, and one that fails leaves it.
		entry.getChild("http://www.w3.org/2005/Atom", "published").setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				item.parseDate(body);
			}
		});

		entry.getChild("http://www.w3.org/2005/Atom", "pubDate").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.parseDate(body);
			}
		});

		// Errors are printed and swallowed as in the RSS branch, so entries read before the
		// failure stay in messages.
		try {
			Xml.parse(input, root.getContentHandler());
			Log.i(this.getLogTag(), "ATOM parsed");
		} catch (Exception E) {
			E.printStackTrace();
		}
	}

	public String getLogTag() {
		return "RssParser";
	}

}
