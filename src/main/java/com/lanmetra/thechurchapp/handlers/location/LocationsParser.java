/*
 * Scans the raw feed text with a regular expression rather than an XML parser. Each whole location
 * element goes to one shared LocationParser, and only results that are non-null and valid are
 * kept.
 */
package com.lanmetra.thechurchapp.handlers.location;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a locations feed: each <location> element goes through LocationParser, and the ones with
 * a position or an address are added to the handler in document order.
 */
public class LocationsParser implements ContentParser {
    // "\b" keeps the <locations> wrapper from matching.
    private static final Pattern LOCATION = Pattern.compile("<location\\b.*?</location>", Pattern.DOTALL);

    @Override
    public void parse(String content, ActionHandler handler) {
        // The handler must be a LocationsHandler; the cast fails for any other type.
        final LocationsHandler locationsHandler = (LocationsHandler) handler;
        final LocationParser parser = new LocationParser();
        // DOTALL lets an element span lines, and the lazy .*? ends each match at the nearest
        // closing tag, so consecutive elements come out one at a time.
        final Matcher matcher = LOCATION.matcher(content);
        while (matcher.find()) {
            final Location location = parser.parse(matcher.group());
            if (location != null && location.isValid()) {
                locationsHandler.addLocation(location);
            }
        }
    }
}
