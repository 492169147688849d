/*
 * Parses a subtabs XML response into NavigationItem tabs on the given handler, which must be a
 * SubtabsHandler. SAX listeners collect each tab's name into one reused item and its handler, url
 * and short_url into fields. When a tab closes, those values build a NavigationHandler, a copy of
 * the item is added to tabs, and the item and fields are reset for the next tab. The tab list is
 * cleared before parsing, so each call replaces the previous tabs.
 */
package com.lanmetra.thechurchapp.handlers.subtabs;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.StringUtils;

public class SubtabsParser implements ContentParser {

    /**
     * Per-tab scratch values filled by the text listeners and cleared at each tab's end, so one
     * tab's url never carries into the next.
     */
    private String handler = null;
    private String url = null;
    private String shortUrl = null;

    @Override
    public void parse(String xmlResponse, final ActionHandler actionHandler) {
        final SubtabsHandler subtabsHandler = (SubtabsHandler) actionHandler;

        final NavigationItem item = new NavigationItem(false);

        RootElement root = new RootElement("subtabs");
        // requireChild makes tab, name and handler mandatory, while url and short_url, registered
        // with getChild, may be absent.
        Element tabElement = root.requireChild("tab");

        subtabsHandler.tabs.clear();

        // Name
        Element child = tabElement.requireChild("name");
        child.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String s) {
                item.setName(StringUtils.parseString("SubtabsParser", s));
            }
        });

        // Handler
        child = tabElement.requireChild("handler");
        child.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String s) {
                handler = s;
            }
        });

        // Url
        child = tabElement.getChild("url");
        child.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String s) {
                url = s;
            }
        });

        // Short URL
        child = tabElement.getChild("short_url");
        child.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String s) {
                shortUrl = s;
            }
        });

        // Tab element end
        tabElement.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                NavigationHandler navigationHandler = NavigationHandler.CreateHandler(handler, url);
                if (shortUrl != null) {
                    navigationHandler.setShortUrl(shortUrl);
                }
                item.setNavigationHandler(navigationHandler);
                // A copy is stored because the same item object is reused for every tab.
                subtabsHandler.tabs.add(item.copy());
                item.reuse();

                handler = null;
                url = null;
                shortUrl = null;
            }
        });

        // Parse the XML response
        try {
            Xml.parse(xmlResponse, root.getContentHandler());
            Log.i("SubtabsParser", "Parsed");
        } catch (Exception e) {
            // Any parse failure, including a missing required element, is rethrown unchecked. Tabs
            // added before the failure stay in the list.
            throw new RuntimeException(e);
        }
    }
}
