/*
 * Keeps the request URL and the options beside the GlideUrl state, so a loader can rebuild the
 * request through AsyncHttpDownloader.
 */
package http;

import com.bumptech.glide.load.model.GlideUrl;

/**
 * A Glide model that carries the own HTTP client's options, so GlideUrlModelLoader can fetch it
 * through AsyncHttpDownloader (cache-only or cached loads).
 */
public class DownloadGlideUrl extends GlideUrl {

    private final String url;
    private HttpUrlOptions requestOptions;

    public DownloadGlideUrl(String url, HttpUrlOptions requestOptions) {
        super(url);
        this.url = url;
        // Null options become the defaults, so getRequestOptions never returns null.
        this.requestOptions = requestOptions != null ? requestOptions : new HttpUrlOptions();
    }

    public HttpUrlOptions getRequestOptions() {
        return requestOptions;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Drops the options once the load has finished.
     */
    public void release() {
        // Replaced with defaults rather than null, so later readers still get usable options.
        requestOptions = new HttpUrlOptions();
    }
}
