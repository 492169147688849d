/*
 * Holds the title, text and link that an item offers for sharing, filled from a ShareHandler or
 * restored from JSON, and turns them into a plain-text send intent. Its Gson handles only fields
 * marked @Expose, so serialize and parse carry exactly these three fields.
 */
package com.lanmetra.util;

import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.sharing.ShareHandler;

/**
 * What the share sheet of an item offers (the feeds' "actionSheet"): a title, a text and a link.
 */
public class SharingData {
   private static final Gson GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

   @Expose
   public String title;
   @Expose
   public String text;
   @Expose
   public String url;

   public SharingData() {
   }

   public void setFromShareHandler( ShareHandler handler ) {
      title = handler.title;
      text = handler.text;
      // A blank feed source is stored as null, so hasData and the intent both skip it.
      url = TextUtil.isNotBlank( handler.getFeedSource() ) ? handler.getFeedSource() : null;
   }

   public boolean hasData() {
      // A title alone does not count as something to share.
      return TextUtil.isNotBlank( text ) || TextUtil.isNotBlank( url );
   }

   /**
    * A plain-text ACTION_SEND intent with the text followed by the link.
    */
   public Intent getShareIntent() {
      StringBuilder body = new StringBuilder();
      if( TextUtil.isNotBlank( text ) ) {
         body.append( text );
      }
      if( TextUtil.isNotBlank( url ) ) {
         body.append( body.length() > 0 ? "\n" : "" ).append( url );
      }
      Intent intent = new Intent( Intent.ACTION_SEND );
      intent.setType( "text/plain" );
      intent.putExtra( Intent.EXTRA_TEXT, body.toString() );
      if( TextUtil.isNotBlank( title ) ) {
         intent.putExtra( Intent.EXTRA_SUBJECT, title );
      }
      return intent;
   }

   public static String serialize( SharingData data ) {
      return GSON.toJson( data );
   }

   public static SharingData parse( String json ) {
      try {
         // Malformed JSON makes Gson throw JsonSyntaxException, a RuntimeException, which gives
         // null here; a null json string also gives null.
         return GSON.fromJson( json, SharingData.class );
      } catch( RuntimeException e ) {
         return null;
      }
   }
}
