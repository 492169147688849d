/*
 * Turns one location XML document into a Location using Android's SAX element listeners. parse
 * registers one listener per known child of the root location element. Each listener writes either
 * into the new Location or into a local list of field items. The items, followed by those
 * FieldItemsParser reads from the same XML, are appended only after the parse succeeds. Any
 * exception while parsing gives null instead of a partly filled Location.
 */
package com.lanmetra.thechurchapp.handlers.location;

import android.net.Uri;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.dataObjects.FieldItem;
import com.lanmetra.thechurchapp.dataObjects.FieldItemsParser;
import com.lanmetra.util.NetworkUtils;
import com.lanmetra.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class LocationParser {

    public Location parse(final String xml) {
        final Location location = new Location();
        // The local tag is passed to the StringUtils helpers and used by the log lines below.
        final String TAG = "LocationParser";

        // Items collect here during the parse and are attached to the location only after it
        // succeeds.
        final List<FieldItem> items = new ArrayList<>();

        // Parse the xml with sax
        final RootElement rootElement = new RootElement("location");

        // Only line children nested under address are read; address lines placed anywhere else are
        // not picked up.
        Element addressElement = rootElement.getChild("address");

        rootElement.getChild("name").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                location.title = StringUtils.parseString(TAG, body);
            }
        });

        rootElement.getChild("latitude").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                location.setLatitude(StringUtils.parseDouble(TAG, body));
            }
        });

        rootElement.getChild("longitude").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                location.setLongitude(StringUtils.parseDouble(TAG, body));
            }
        });

        rootElement.getChild("link").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // An empty link adds nothing. The subtitle keeps the raw text, while the stored
                // uri is normalised by NetworkUtils.
                if (StringUtils.isNotEmpty(body)) {
                    final FieldItem item = new FieldItem();
                    item.handlerName = "externalBrowser";
                    item.title = "Website";
                    item.subtitle = body;
                    Uri uri = Uri.parse(body);

                    uri = NetworkUtils.normalizeUri(uri);

                    item.uri = uri;
                    items.add(item);
                }
            }
        });

        rootElement.getChild("phone").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                if (StringUtils.isNotEmpty(body)) {
                    final FieldItem item = new FieldItem();
                    item.handlerName = "phone";
                    item.title = "Phone";
                    item.subtitle = body;
                    // The raw phone text is passed on as the "param" value.
                    item.putParam("param", body);
                    items.add(item);
                }
            }
        });

        rootElement.getChild("servicetimes").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                if (StringUtils.isNotEmpty(body)) {
                    final FieldItem item = new FieldItem();
                    item.title = "Service Times";
                    item.subtitle = body;
                    // Inserted at index 0, so Service Times comes first among these items wherever
                    // it appears. Example: link, phone, servicetimes in the XML give Service
                    // Times, Website, Phone.
                    items.add(0, item);
                }
            }
        });

        addressElement.getChild("line").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                location.addAddressLine(StringUtils.parseTextLine(TAG, body));
            }
        });

        try {
            Xml.parse(xml, rootElement.getContentHandler());
            Log.i(TAG, "Parsed");
        } catch (Exception e) {
            Log.e(TAG, "Error processing location: " + e.toString());
            // On failure the collected items are dropped along with the location.
            return null;
        }

        location.addFieldItems(items);
        // The same XML is parsed a second time here. Its items follow the ones built above.
        location.addFieldItems(FieldItemsParser.parse(xml));

        return location;
    }
}
