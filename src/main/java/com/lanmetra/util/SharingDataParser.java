/*
 * Wires SAX end-text listeners for the title, text and url children of an item's actionsheet
 * element, so that a later parse fills a SharingData object. Nothing is read while
 * parseSharingData runs: the caller must register these listeners before the parse starts. Each
 * value lands in target only when its closing tag is reached, and a missing child leaves that
 * field untouched.
 */
package com.lanmetra.util;

import android.sax.Element;
import android.sax.EndTextElementListener;

/**
 * Reads the share sheet of an XML feed item, the XML form of the JSON "actionSheet":
 * {@code <actionsheet><title/><text/><url/></actionsheet>} inside the item's element.
 */
public class SharingDataParser {
   private static final String TAG = "SharingDataParser";

   /**
    * Registers the listeners on the item's element; the values are written into target as the
    * parse reaches them.
    */
   public static void parseSharingData( Element content, final SharingData target ) {
      Element actionSheet = content.getChild( "actionsheet" );

      actionSheet.getChild( "title" ).setEndTextElementListener( new EndTextElementListener() {
         @Override
         public void end( String body ) {
            target.title = StringUtils.parseString( TAG, body );
         }
      } );
      actionSheet.getChild( "text" ).setEndTextElementListener( new EndTextElementListener() {
         @Override
         public void end( String body ) {
            target.text = StringUtils.parseString( TAG, body );
         }
      } );
      actionSheet.getChild( "url" ).setEndTextElementListener( new EndTextElementListener() {
         @Override
         public void end( String body ) {
            // Only the url is cut to its first non-blank line; title and text keep every line,
            // folded into one.
            target.url = StringUtils.parseTextLine( TAG, body );
         }
      } );
   }
}
