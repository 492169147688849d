/*
 * Reads single values from response header maps and splits a WWW-Authenticate challenge into its
 * name=value parameters. Both methods are stateless and return null or an empty map rather than
 * throwing on missing input.
 */
package com.lanmetra.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTTP header helpers.
 */
public abstract class Utils {

   /**
    * Group 1 is the name, group 2 a quoted value without its quotes, and group 3 an unquoted value
    * running up to a comma or whitespace.
    */
   private static final Pattern AUTH_PARAM = Pattern.compile( "([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|([^,\\s]*))" );

   /**
    * The value of a header, its name matched case-insensitively. The map's values may be Strings
    * or lists of Strings (as HttpURLConnection gives them); of a list the first value is taken.
    */
   public static String getHeader( String name, Map<String, ?> headers ) {
      if( name == null || headers == null ) {
         return null;
      }
      for( Map.Entry<String, ?> entry : headers.entrySet() ) {
         // The first key that matches ignoring case wins; a null key, such as HttpURLConnection's
         // status-line entry, never matches.
         if( name.equalsIgnoreCase( entry.getKey() ) ) {
            Object value = entry.getValue();
            if( value instanceof List ) {
               List<?> values = (List<?>) value;
               return values.isEmpty() || values.get( 0 ) == null ? null : values.get( 0 ).toString();
            }
            return value != null ? value.toString() : null;
         }
      }
      return null;
   }

   /**
    * The parameters of a WWW-Authenticate header, e.g. {@code Bearer error="invalid_token", error_description="x"}
    * gives error=invalid_token and error_description=x. Never null.
    */
   public static Map<String, String> parseAuthenticateHeader( String header ) {
      Map<String, String> fields = new HashMap<>();
      if( header == null ) {
         return fields;
      }
      String params = header.trim();
      int space = params.indexOf( ' ' );
      // The leading scheme ("Bearer") carries no '='; the parameters follow it.
      if( space > 0 && params.substring( 0, space ).indexOf( '=' ) < 0 ) {
         params = params.substring( space + 1 );
      }
      Matcher matcher = AUTH_PARAM.matcher( params );
      while( matcher.find() ) {
         // A name given twice keeps its last value.
         fields.put( matcher.group( 1 ), matcher.group( 2 ) != null ? matcher.group( 2 ) : matcher.group( 3 ) );
      }
      return fields;
   }
}
