/*
 * Holds one feed entry and turns it into the text the list and the detail page show. The parser
 * fills a single instance through the trimming setters and parseDate, takes a copy at the end of
 * each entry, then calls reuse to clear it. Readers choose among description, content and encoded
 * in two orders: getSummary serves the list row, and getBestContent gives the page body that
 * toHtml places in a template. Equality and hashing use only date, description, link and title,
 * and natural ordering puts the newest first.
 */
package com.lanmetra.thechurchapp.handlers.rss;

import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;

import com.lanmetra.util.FileUtil;
import com.lanmetra.util.TextUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RssItem implements Comparable<Object> {
	@Override
	public int compareTo(final Object another) {
		// The argument is cast, so comparing with anything that is not an RssItem throws
		// ClassCastException.
		return compareByDate((RssItem) another);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}

		// Fields are compared one at a time, and two nulls count as equal. Content, encoded and
		// author are ignored, so items that differ only there are equal.
		RssItem other = (RssItem)obj;

		if (date == null) {
			if (other.date != null) {
				return false;
			}
		}
		else if (!date.equals(other.date)) {
			return false;
		}

		if (description == null) {
			if (other.description != null) {
				return false;
			}
		}
		else if (!description.equals(other.description)) {
			return false;
		}

		if (link == null) {
			if (other.link != null) {
				return false;
			}
		}
		else if (!link.equals(other.link)) {
			return false;
		}

		if (title == null) {
			if (other.title != null) {
				return false;
			}
		}
		else if (!title.equals(other.title)) {
			return false;
		}

		return true;
	}

	public int compareByDate(RssItem another) {
		if (another == null) {
			return 1;
		}
		// The operands are reversed, so newer dates sort first. A null argument counts as smaller,
		// and an item without a date sorts after every dated one.
		if (this.date == null || another.date == null) {
			return this.date == another.date ? 0 : (this.date == null ? 1 : -1);
		}
		return another.date.compareTo(this.date);
	}

	public RssItem copy() {
		// A field-by-field copy that shares the Uri and Date objects with the source. reuse only
		// nulls this item's references, so it leaves the copy intact.
		RssItem item = new RssItem();
		item.title = this.title;
		item.link = this.link;
		item.description = this.description;
		item.content = this.content;
		item.encoded = this.encoded;
		item.author = this.author;
		item.date = this.date;
		return item;
	}

	/**
	 * Clears every field, so the parser's next entry inherits nothing from this one.
	 */
	public void reuse() {
		this.title = null;
		this.link = null;
		this.description = null;
		this.content = null;
		this.encoded = null;
		this.author = null;
		this.date = null;
	}

	public String getAuthor() {
		if (this.author != null) {
			return this.author;
		} else {
			return "";
		}
	}

	public String getBestContent() {
		// Prefers encoded, then content, then description, and the result can be null or blank
		// when all three are.
		if (TextUtil.isNotBlank(this.encoded)) {
			return this.encoded;
		} else if (TextUtil.isNotBlank(this.content)) {
			return this.content;
		} else {
			return this.description;
		}
	}

	public Date getDate() {
		return this.date;
	}

	public String getFormattedDate() {
		if (this.date != null) {
			return RssItem.dateOnlyFormat.format(this.date);
		} else {
			return null;
		}
	}

	public Uri getLink() {
		return this.link;
	}

	public String getPlainSummary() {
		String summary = this.getSummary();
		// Example: a 400-character text after tag stripping keeps its first 250 characters.
		// Whitespace runs are collapsed after the cut, so the result can be shorter than 250.
		if (TextUtil.isNotBlank(summary)) {
			Spanned spanned = Html.fromHtml(summary);
			summary = spanned.toString();

			// Truncate at 250 characters
			int end = 250;
			if (summary.length() <= end) {
				end = summary.length();
			}

			summary = summary.substring(0, end);

			// Replace any consecutive whitespace with a single space
			summary = summary.replaceAll("\\s+", " ");

			// Also, make sure there are no \t characters
			summary = summary.replaceAll("\t", "");
		} else {
			summary = "";
		}

		return summary;
	}

	public String getSummary() {
		String summary = "";
		// Uses the reverse order of getBestContent, so a row shows the description when there is
		// one; the final fallback to content can return null or blank.
		if (TextUtil.isNotBlank(this.description)) {
			summary = this.description;
		} else if (TextUtil.isNotBlank(this.encoded)) {
			summary = this.encoded;
		} else {
			summary = this.content;
		}

		return summary;
	}

	public String getTitle() {
		if (this.title != null) {
			return this.title;
		} else {
			return "";
		}
	}

	/**
	 * Returns the link of the item, or the title if no link is specified.
	 */
	public String getKey() {
		String key = "";
		// This key marks an item as viewed in the history preferences; with neither link nor title
		// it is null.
		if (this.link == null) {
			key = this.title;
		} else {
			key = this.link.toString();
		}
		return key;
	}

	public void parseDate(String dateString) {
		// Formats are tried in array order and the first that parses wins. If none parses, date
		// keeps its earlier value, which is null after reuse.
		for (SimpleDateFormat format : RssItem.parseFormats) {
			try {
				this.date = format.parse(dateString.trim());
				break;
			}
			catch (ParseException ex) {
				Log.d("FeedItem", String.format("Date: %s does not match format: %s", dateString, format.toPattern()));
			}
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((date == null) ? 0 : date.hashCode());
		result = prime * result + ((description == null) ? 0 : description.hashCode());
		result = prime * result + ((link == null) ? 0 : link.hashCode());
		result = prime * result + ((title == null) ? 0 : title.hashCode());
		return result;
	}

	public void setAuthor(String author) {
		// Each trimming setter throws on a null argument; setLink parses its text without
		// trimming.
		this.author = author.trim();
	}

	public void setContent(String content) {
		this.content = content.trim();
	}

	public void setDescription(String description) {
		this.description = description.trim();
	}

	public void setEncoded(String encoded) {
		this.encoded = encoded.trim();
	}

	public void setLink(String link) {
		this.link = Uri.parse(link);
	}

	public void setTitle(String title) {
		this.title = title.trim();
	}

	public String toHtml() {
		// Load up the html template
		String html = FileUtil.readFile("templates/rss_item.html");

		// Without the template, the page body is the bare best content, with no title, author or
		// date.
		if (html == null) {
			Log.e("FeedItem", "rss_item.html could not be opened.");
			html = this.getBestContent();
		} else {
			String encodedTitle = TextUtils.htmlEncode(this.getTitle());
			// String.valueOf turns a missing link into the text "null" before encoding.
			String encodedLink = TextUtils.htmlEncode(String.valueOf(this.getLink()));
			String encodedAuthor = TextUtils.htmlEncode(this.getAuthor());
			String postTitle = "<h1 class=\"tcaPostHeader\"><a class=\"tcaPostHeaderUrl\" href=\"" + encodedLink + "\">" + encodedTitle + "</a></h1>\n";
			String postAuthor = "<div class=\"tcaPostAuthor\">" + encodedAuthor + "</div>\n";
			String formattedDate = this.getFormattedDate();
			String postDate = "<div class=\"tcaPostDate\">" + (formattedDate != null ? formattedDate : "") + "</div>\n";

			html = html.replace("<%TITLE%>", encodedTitle);
			html = html.replace("<%POSTTITLE%>", postTitle);
			html = html.replace("<%AUTHOR%>", postAuthor);
			html = html.replace("<%DATE%>", postDate);
			String bestContent = this.getBestContent();
			// Title, link and author are HTML-encoded, but the content goes in unencoded.
			html = html.replace("<%CONTENT%>", bestContent != null ? bestContent : "");

			// Escape percent signs as HTML entities
			html = html.replace("%", "&#37;");
		}

		// The percent escaping runs after every placeholder is filled, so it also covers the
		// item's own text: "50% off" becomes "50&#37; off".
		return html;
	}

	@Override
	public String toString() {
		return "Title: " + this.title + "\nDate: " + this.getDate() + "\nLink: " + this.link + "\nDescription: " + this.description;
	}

	/**
	 * These formats are static, so every item shares the same instances.
	 */
	static SimpleDateFormat rfc822Format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z");

	static SimpleDateFormat dateOnlyFormat = new SimpleDateFormat("MMMM dd, yyyy");

	/**
	 * The default-locale date, date-time and time styles come before the fixed ISO 8601 and RFC
	 * 822 patterns, so they are tried first.
	 */
	static SimpleDateFormat[] parseFormats = { (SimpleDateFormat)DateFormat.getDateInstance(), (SimpleDateFormat)DateFormat.getDateTimeInstance(),
			(SimpleDateFormat)DateFormat.getTimeInstance(), new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX"), new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX"),
			rfc822Format, dateOnlyFormat, };

	private String title;

	private Uri link;

	private String description;

	private String content;
	private String encoded;
	private String author;

	private Date date; // Published date
}
