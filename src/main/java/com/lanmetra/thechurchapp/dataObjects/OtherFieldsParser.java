/*
 * Turns an XML string into Field objects. getOtherFields strips whitespace between tags, takes the
 * first otherfields element and hands its XML to parse. parse serializes each field element,
 * converts it with HtmlUtils.htmlToText and offers it to each registered parser in turn, keeping
 * the first result.
 */
package com.lanmetra.thechurchapp.dataObjects;

import android.util.Log;

import com.lanmetra.util.HtmlUtils;
import com.lanmetra.util.XmlUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OtherFieldsParser {
  private static final String FIELD = "field";

  private static final String OTHER_FIELDS = "otherfields";

  private static final String TAG = "OtherFieldsParser";

  /**
   * xml must be non-null, since replaceAll is called on it. For example, <a> followed by a newline
   * and spaces and then <b> becomes <a><b>.
   */
  public static List<Field> getOtherFields(String xml) {
    // remove whitespace between tags
    String compressedXml = xml.replaceAll(">\\s*<", "><");

    String otherFieldsXml = getOtherFieldsXml(compressedXml);

    OtherFieldsParser parser = new OtherFieldsParser();

    return parser.parse(otherFieldsXml);
  }

  private static String getOtherFieldsXml(String xml) {
    try {
      Document doc = XmlUtils.parseDocument(xml);

      NodeList nodes = doc.getElementsByTagName(OTHER_FIELDS);

      if(nodes.getLength() > 0) {
        Node node = nodes.item(0);

        return XmlUtils.nodeToString(node);
      }
    } catch (Exception e) {
      Log.e(TAG, e.toString());
    }

    // Reached when no otherfields element exists or parsing throws. This null is passed straight
    // to parse.
    return null;
  }

  private List<FieldParser> parsers;

  public OtherFieldsParser() {
    super();

    // The order decides which parser wins. TelephoneFieldParser, a HandlerFieldParser subclass,
    // comes before HandlerFieldParser so phone handlers get the narrower parser, and the plain
    // FieldParser comes last.
    parsers = new ArrayList<FieldParser>();

    parsers.add(new EmailFieldParser());
    parsers.add(new TelephoneFieldParser());
    parsers.add(new DirectionsFieldParser());
    parsers.add(new HandlerFieldParser());
    parsers.add(new FieldParser());
  }

  private Field parseField(String xml) {
    for(int i = 0; i < parsers.size(); i++) {
      FieldParser parser = parsers.get(i);

      if(parser.canParse(xml)) {
        return parser.parse(xml);
      }
    }

    return null;
  }

  public String getIdentity() {
    return TAG;
  }

  public List<Field> parse(String xml) {
    List<Field> fields = new ArrayList<Field>();

    Document doc;
    try {
      doc = XmlUtils.parseDocument(xml);
    } catch (Exception e) {
      Log.e(TAG, e.toString());
      return fields;
    }

    // getElementsByTagName returns every descendant field element in document order, nested ones
    // included.
    NodeList nodes = doc.getElementsByTagName(FIELD);

    for(int i = 0; i < nodes.getLength(); i++) {
      Node node = nodes.item(i);

      String xmlField = XmlUtils.nodeToString(node);

      xmlField = HtmlUtils.htmlToText(xmlField, false);

      Field field = parseField(xmlField);

      if(field != null) {
        fields.add(field);
      }
    }

    return fields;
  }
}
