/*
 * Checks that the app's RSS parser fills an RssHandler from RSS 2.0 and Atom text: the channel or
 * feed title, one item per item or entry, and each item's own fields. Each test parses a literal
 * feed through the parse helper, then reads the handler's public title and messages fields
 * directly. The sorting test also relies on the natural order of RssItem, through
 * Collections.sort. The last test checks that text which is not a whole feed yields no items
 * rather than an exception.
 */
package com.lanmetra.thechurchapp.handlers.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RssParserTest {

    /**
     * Each call builds a new handler and parser, so nothing read from one feed can reach the next
     * test's assertions.
     */
    private static RssHandler parse(String feed) {
        RssHandler handler = new RssHandler();
        new RssParser().parse(feed, handler);
        return handler;
    }

    @Test
    public void readsRssItemsWithoutCarryingFieldsFromOneItemToTheNext() {
        RssHandler handler = parse("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Church News</title>"
                + "<item><title>Picnic</title><link>https://example.org/picnic</link>"
                + "<description>Bring a dish</description><pubDate>Sun, 13 Dec 2026 10:00:00 +0000</pubDate></item>"
                + "<item><title>Choir</title><link>https://example.org/choir</link></item></channel></rss>");

        assertEquals("Church News", handler.title);
        assertEquals(2, handler.messages.size());
        assertEquals("Picnic", handler.messages.get(0).getTitle());
        assertEquals("https://example.org/picnic", handler.messages.get(0).getLink().toString());
        // Checked with contains rather than equals, so the summary may hold more than the
        // description's text.
        assertTrue(handler.messages.get(0).getSummary().contains("Bring a dish"));
        assertEquals("Choir", handler.messages.get(1).getTitle());
        // The second item has no pubDate, so a null date shows that the first item's date was not
        // carried over to it.
        assertNull(handler.messages.get(1).getDate());
    }

    @Test
    public void readsAtomEntriesInTheAtomNamespaceOnly() {
        RssHandler atom = parse("<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Blog</title>"
                + "<entry><title>Advent</title><link rel=\"alternate\" href=\"https://example.org/advent\"/><link rel=\"self\" href=\"https://example.org/feed\"/>"
                + "<published>2026-12-01T09:00:00Z</published><summary>Four weeks</summary><author><name>Pastor Ann</name></author></entry>"
                + "<entry><title>Carols</title></entry></feed>");
        assertEquals("Blog", atom.title);
        assertEquals(2, atom.messages.size());
        // The second entry has no author element: it must read as an empty string, not null and
        // not the first entry's author.
        assertEquals("", atom.messages.get(1).getAuthor());
        assertNull(atom.messages.get(1).getDate());
        assertEquals("Advent", atom.messages.get(0).getTitle());
        // The entry has two links; only the rel="alternate" one is expected as the item's link,
        // not the rel="self" one.
        assertEquals("https://example.org/advent", atom.messages.get(0).getLink().toString());
        assertEquals(Instant.parse("2026-12-01T09:00:00Z"), atom.messages.get(0).getDate().toInstant());

        // The same elements without the Atom namespace give no items, so entries are matched by
        // namespace and not by local name alone.
        assertEquals(0, parse("<feed><entry><title>No namespace</title></entry></feed>").messages.size());
    }

    @Test
    public void sortingPutsNewerItemsFirstAndAnItemWithAnUnreadableDateLast() {
        RssHandler handler = parse("<rss version=\"2.0\"><channel><title>News</title>"
                + "<item><title>Older</title><pubDate>Sun, 06 Dec 2026 10:00:00 +0000</pubDate></item>"
                + "<item><title>Undated</title><pubDate>next Sunday</pubDate></item>"
                + "<item><title>Newer</title><pubDate>Sun, 13 Dec 2026 10:00:00 +0000</pubDate></item></channel></rss>");
        // The order comes only from RssItem's compareTo, since the items are parsed oldest first.
        Collections.sort(handler.messages);
        // Newest date first (13 Dec before 6 Dec), and the unparsable "next Sunday" date after
        // every dated item.
        assertEquals(List.of("Newer", "Older", "Undated"), handler.messages.stream().map(RssItem::getTitle).collect(Collectors.toList()));
    }

    @Test
    public void unreadableFeedGivesNoItems() {
        // A truncated document and JSON both end with no items, and parse returns normally rather
        // than throwing into the test.
        assertEquals(0, parse("<rss><channel><item><title>Broken").messages.size());
        assertEquals(0, parse("{\"items\":[]}").messages.size());
    }
}
