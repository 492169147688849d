/*
 * Converts feed HTML to plain text. A regex first turns line-break tags into newlines, and then
 * Android's HtmlCompat optionally parses the remaining markup.
 */
package com.lanmetra.util;

import java.util.regex.Pattern;

import androidx.core.text.HtmlCompat;

/**
 * Turns the HTML found in feed text into plain text.
 */
public abstract class HtmlUtils {

   private static final Pattern LINE_BREAK = Pattern.compile( "<br\\s*/?>", Pattern.CASE_INSENSITIVE );

   /**
    * Line-break tags become line breaks and non-breaking spaces plain spaces. With stripTags every
    * other tag is dropped and entities are decoded too; without it the other markup is kept, so
    * XML stays XML.
    */
   public static String htmlToText( String html, boolean stripTags ) {
      if( html == null ) {
         return null;
      }
      // Both the entity and the literal U+00A0 character become an ordinary space.
      String text = LINE_BREAK.matcher( html ).replaceAll( "\n" ).replace( "&nbsp;", " " ).replace( '\u00a0', ' ' );
      if( stripTags ) {
         // HtmlCompat collapses whitespace, newlines included, so newlines go back to <br> for the
         // parse and come out as newlines again. Entities such as &#160; decode to U+00A0, hence
         // the second replace.
         text = HtmlCompat.fromHtml( text.replace( "\n", "<br>" ), HtmlCompat.FROM_HTML_MODE_LEGACY ).toString().replace( '\u00a0', ' ' ).trim();
      }
      return text;
   }
}
