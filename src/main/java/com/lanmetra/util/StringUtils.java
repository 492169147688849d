/*
 * Collects null-tolerant checks for strings, URIs, collections and Gson objects, and parsers that
 * turn feed and server text into dates, URIs, URLs, numbers, durations and whitespace-folded text.
 * The parsers hold no state and never throw. When a value cannot be read they log a warning under
 * the caller's tag and return null or 0. parseDuration builds on parseDouble, and parseTextLine
 * builds on parseString.
 */
package com.lanmetra.util;

import android.net.Uri;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Null-safe string, collection and parsing helpers. The parse methods take a log tag first and
 * give null (or 0) for missing or unparsable input.
 */
public abstract class StringUtils {

   // ISO 8601 forms first (the server's and DateTypeAdapter's), then the RFC 822 form of feeds.
   private static final String[] DATE_PATTERNS = {
         "yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX", "yyyy-MM-dd'T'HH:mm:ss.SSS",
         "yyyy-MM-dd'T'HH:mm:ss", "EEE, dd MMM yyyy HH:mm:ss Z", "EEE, dd MMM yyyy HH:mm:ss zzz", "yyyy-MM-dd" };

   // ======== Equality ========

   public static boolean areEqual( Object a, Object b ) {
      return a == null ? b == null : a.equals( b );
   }

   // ======== Text ========

   public static boolean isEmpty( String string ) {
      return string == null || string.length() == 0;
   }

   public static boolean isNotEmpty( String string ) {
      return !isEmpty( string );
   }

   public static boolean isBlank( String string ) {
      // Unlike isEmpty, whitespace-only text such as " \n" also counts as blank; hasText is
      // isNotBlank under another name.
      return string == null || string.trim().length() == 0;
   }

   public static boolean isNotBlank( String string ) {
      return !isBlank( string );
   }

   public static boolean hasText( String string ) {
      return isNotBlank( string );
   }

   /**
    * True when the first non-blank character opens a tag, e.g. "<?xml" or "<root>".
    */
   public static boolean isXml( String string ) {
      return string != null && string.trim().startsWith( "<" );
   }

   public static int hashOf( String string ) {
      return string != null ? string.hashCode() : 0;
   }

   public static boolean isUriNotEmpty( Uri uri ) {
      return uri != null && !Uri.EMPTY.equals( uri ) && uri.toString().length() > 0;
   }

   public static boolean hasItems( Collection<?> collection ) {
      return collection != null && !collection.isEmpty();
   }

   // ======== JSON ========

   public static String getJsonString( JsonObject object, String key ) {
      JsonElement element = object != null ? object.get( key ) : null;
      if( element != null && element.isJsonPrimitive() ) {
         // getAsString also turns numbers and booleans into text, so {"id": 5} gives "5"; arrays,
         // objects and JSON null give null.
         return element.getAsString();
      }
      return null;
   }

   public static JsonObject getJsonObject( JsonObject object, String key ) {
      JsonElement element = object != null ? object.get( key ) : null;
      return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
   }

   // ======== Parsing ========

   public static Date parseDate( String tag, String value ) {
      if( isBlank( value ) ) {
         return null;
      }
      for( String pattern : DATE_PATTERNS ) {
         // Locale.US lets English day and month names like "Mon" and "Jan" parse on devices set to
         // other languages, and a fresh format each pass keeps one pattern's time zone off the
         // next.
         SimpleDateFormat format = new SimpleDateFormat( pattern, Locale.US );
         // Patterns without a zone letter at the end would read the time in the device zone, so
         // they are pinned to UTC; a bare "yyyy-MM-dd" value becomes midnight UTC.
         if( !pattern.endsWith( "X" ) && !pattern.endsWith( "Z" ) && !pattern.endsWith( "z" ) ) {
            format.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
         }
         try {
            // Longer patterns come first because parse accepts a matching prefix:
            // "yyyy-MM-dd'T'HH:mm:ss" would also take a value with milliseconds and a zone,
            // silently dropping both.
            return format.parse( value.trim() );
         } catch( ParseException | IllegalArgumentException e ) {
            // try the next pattern
         }
      }
      Log.w( tag, "Could not parse date: " + value );
      return null;
   }

   public static Uri parseUri( String tag, String value ) {
      if( isBlank( value ) ) {
         return null;
      }
      // Uri.parse does not validate, so any non-blank text gives a Uri; only blank input gives
      // null, and nothing is logged.
      return Uri.parse( value.trim() );
   }

   public static URL parseUrl( String tag, String value ) {
      if( isBlank( value ) ) {
         return null;
      }
      try {
         return new URL( value.trim() );
      } catch( MalformedURLException e ) {
         Log.w( tag, "Could not parse url: " + value );
      }
      return null;
   }

   public static int parseInt( String tag, String value ) {
      try {
         // A null value fails at trim with NullPointerException and is caught like bad digits, so
         // null, "12a" and an overflowing "3000000000" all give 0, which callers cannot tell from
         // a real 0.
         return Integer.parseInt( value.trim() );
      } catch( NumberFormatException | NullPointerException e ) {
         Log.w( tag, "Could not parse int: " + value );
      }
      return 0;
   }

   public static double parseDouble( String tag, String value ) {
      try {
         // Follows the same failure rule as parseInt; forms like "1e3" and "NaN" are accepted.
         return Double.parseDouble( value.trim() );
      } catch( NumberFormatException | NullPointerException e ) {
         Log.w( tag, "Could not parse double: " + value );
      }
      return 0;
   }

   /**
    * Seconds from "ss", "mm:ss" or "hh:mm:ss" (each part may have a fraction), e.g. "1:02:03" gives 3723.
    */
   public static double parseDuration( String tag, String value ) {
      if( isBlank( value ) ) {
         return 0;
      }
      double seconds = 0;
      for( String part : value.trim().split( ":" ) ) {
         // Each part shifts the total one base-60 place: "1:02:03" is (1*60+2)*60+3 = 3723. An
         // unparsable part logs and counts as 0, so "1:xx" gives 60.
         seconds = seconds * 60 + parseDouble( tag, part );
      }
      return seconds;
   }

   /**
    * Element text trimmed, with runs of whitespace (line breaks of the XML) folded to one space;
    * null when nothing is left.
    */
   public static String parseString( String tag, String value ) {
      if( isBlank( value ) ) {
         return null;
      }
      // \s+ also folds tabs and line breaks, so "a\n   b" becomes "a b".
      return value.trim().replaceAll( "\\s+", " " );
   }

   /**
    * Like parseString, but only the first non-blank line.
    */
   public static String parseTextLine( String tag, String value ) {
      if( isBlank( value ) ) {
         return null;
      }
      // An optional \r handles both line-ending styles: " \nfirst\nsecond" gives "first".
      for( String line : value.split( "\\r?\\n" ) ) {
         if( isNotBlank( line ) ) {
            return parseString( tag, line );
         }
      }
      return null;
   }
}
