/*
 * Parses XML text into a DOM Document and writes a DOM node back out as markup. parseDocument lets
 * every parser error reach the caller, while nodeToString logs failures and returns null, so call
 * sites need different error handling for each.
 */
package com.lanmetra.util;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import android.util.Log;

/**
 * DOM helpers for the XML feeds.
 */
public abstract class XmlUtils {

   private static final String TAG = "XmlUtils";

   public static Document parseDocument( String xml ) throws Exception {
      // A default factory is not namespace-aware, so namespaced elements keep their prefixed
      // names.
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      return factory.newDocumentBuilder().parse( new InputSource( new StringReader( xml ) ) );
   }

   /**
    * The node and its children as XML markup, without an XML declaration; null when it cannot be
    * written.
    */
   public static String nodeToString( Node node ) {
      try {
         // A transformer with no stylesheet copies the node as it is, without indenting the
         // output.
         Transformer transformer = TransformerFactory.newInstance().newTransformer();
         transformer.setOutputProperty( OutputKeys.OMIT_XML_DECLARATION, "yes" );
         StringWriter writer = new StringWriter();
         transformer.transform( new DOMSource( node ), new StreamResult( writer ) );
         return writer.toString();
      } catch( Exception e ) {
         Log.e( TAG, "Cannot write node: " + e );
         return null;
      }
   }
}
