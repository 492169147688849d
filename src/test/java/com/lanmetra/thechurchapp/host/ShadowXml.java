/*
 * Replaces android.util.Xml's three SAX parse overloads under Robolectric. All of them wrap their
 * input in an InputSource and hand it to one private method, which parses with the JDK's
 * namespace-aware SAX parser and reports every event to the caller's ContentHandler. Namespace
 * awareness is what lets handlers match elements by namespace URI, as the Atom tests need.
 */
package com.lanmetra.thechurchapp.host;

import android.util.Xml;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

/**
 * Host part: Android parses XML with its native Expat library, which Robolectric's JVM does not load. This shadow
 * gives android.util.Xml's SAX entry points the JDK's namespace-aware SAX parser, so the app's parsers run as is.
 * Registered for every run in robolectric.properties.
 */
@Implements(Xml.class)
public class ShadowXml {

    @Implementation
    protected static void parse(String xml, ContentHandler contentHandler) throws SAXException {
        parse(new InputSource(new StringReader(xml)), contentHandler);
    }

    @Implementation
    protected static void parse(Reader in, ContentHandler contentHandler) throws IOException, SAXException {
        parse(new InputSource(in), contentHandler);
    }

    @Implementation
    protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler contentHandler)
            throws IOException, SAXException {
        InputSource source = new InputSource(in);
        // Android's encoding constant names use underscores, so UTF_8 becomes "UTF-8", the name
        // the SAX parser expects.
        source.setEncoding(encoding.name().replace('_', '-'));
        parse(source, contentHandler);
    }

    private static void parse(InputSource source, ContentHandler contentHandler) throws SAXException {
        try {
            // A new factory and parser for each call, so no parser state is shared between parses.
            SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(contentHandler);
            reader.parse(source);
        } catch (IOException | javax.xml.parsers.ParserConfigurationException e) {
            // IO and configuration errors both come out as SAXException, the one checked exception
            // the String overload may throw.
            throw new SAXException(e);
        }
    }
}
