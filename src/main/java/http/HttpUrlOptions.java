/*
 * Plain mutable fields, read when the request runs; the defaults give a cached GET that follows
 * redirects.
 */
package http;

import java.util.List;

/**
 * Options of one HTTP request made by AsyncHttpDownloader.
 */
public class HttpUrlOptions {
   /** Use the HTTP response cache (and fall back to it when offline). */
   public boolean useCache = true;
   /** Revalidate with the server instead of taking a cached response. */
   public boolean forceRefresh = false;
   public boolean followRedirects = true;
   /** Answer from the cache only, without a request. */
   public boolean cacheOnly = false;
   public String contentType;
   /** GET when null. */
   public String method;
   /**
    * When set, it is sent as the request body, which turns on output.
    */
   public byte[] body;
   public List<HttpHeader> headers;
   /** Query parameters added to the URL. */
   public List<NameValuePair> parameters;
}
