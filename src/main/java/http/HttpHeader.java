/*
 * Immutable pair set as a request property; a later header of the same name replaces an earlier
 * one.
 */
package http;

/**
 * One request header, e.g. Authorization: Bearer ...
 */
public class HttpHeader {
   private final String name;
   private final String value;

   public HttpHeader( String name, String value ) {
      this.name = name;
      this.value = value;
   }

   public String getName() {
      return name;
   }

   public String getValue() {
      return value;
   }
}
