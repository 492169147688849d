/*
 * Sends GlideUrl loads that ask to use the cache through the app's own AsyncHttpDownloader, and
 * leaves every other GlideUrl to Glide's standard HttpGlideUrlLoader. For a handled
 * DownloadGlideUrl, buildLoadData creates a fetcher. Its loadData starts the download with the
 * URL's request options. The HttpCallback then reports exactly one result to Glide, either the
 * response bytes as a stream or a failure, and releases the DownloadGlideUrl afterwards. Cache
 * hits and misses are also sent to AnalyticsTracker.
 */
package com.lanmetra.util.glide

import android.util.Log
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.load.model.stream.HttpGlideUrlLoader
import com.bumptech.glide.signature.ObjectKey
import com.lanmetra.util.AnalyticsTracker
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import http.DownloadGlideUrl
import http.AsyncHttpDownloader
import http.HttpCallback

class GlideUrlModelLoader : HttpGlideUrlLoader() {
    override fun handles(url: GlideUrl): Boolean {
        return if (url is DownloadGlideUrl) {
            // A DownloadGlideUrl with neither cacheOnly nor useCache returns false, so this loader
            // refuses it; any other GlideUrl is judged by the superclass.
            url.getRequestOptions().cacheOnly || url.getRequestOptions().useCache
        } else super.handles(url)
    }

    override fun buildLoadData(
        model: GlideUrl,
        width: Int,
        height: Int,
        options: Options
    ): ModelLoader.LoadData<InputStream>? {
        return if (model is DownloadGlideUrl) {
            // The key depends on DownloadGlideUrl's equals and hashCode, so equal URLs share a
            // Glide cache entry.
            ModelLoader.LoadData(ObjectKey(model), GlideUrlDataFetcher(model))
        } else super.buildLoadData(model, width, height, options)
    }

    class GlideUrlDataFetcher(private val glideUrl: DownloadGlideUrl) : DataFetcher<InputStream> {
        private val tag = "InputStreamFetcher"
        private var stream: InputStream? = null
        private var cancelled = false

        override fun getDataClass(): Class<InputStream> {
            return InputStream::class.java
        }

        /**
         * Closing a ByteArrayInputStream has no effect, and any close error is ignored.
         */
        override fun cleanup() {
            try {
                stream?.close()
            } catch (e: IOException) {
            }
        }

        /**
         * Only sets a flag, checked once before the download starts; it does not stop a download
         * already in progress.
         */
        override fun cancel() {
            cancelled = true
        }

        override fun getDataSource(): DataSource {
            // Only cacheOnly requests report LOCAL; useCache requests report REMOTE even when the
            // response comes from the cache.
            return if (glideUrl.getRequestOptions().cacheOnly) DataSource.LOCAL else DataSource.REMOTE
        }

        override fun loadData(
            priority: Priority,
            callback: DataFetcher.DataCallback<in InputStream>
        ) {
            // If the load was cancelled before it started, the URL is still released, but Glide
            // gets no callback.
            if (cancelled) {
                glideUrl.release()
                return
            }
            // Every path through this callback calls the Glide callback once and then releases
            // glideUrl; results reach Glide only through these methods.
            val downloader = AsyncHttpDownloader(object : HttpCallback() {
                override fun onResponse(
                    data: ByteArray?,
                    statusCode: Int,
                    headers: Map<String, List<String>>?,
                    cacheHit: Boolean,
                    notModified: Boolean
                ) {
                    // The whole response body is held in memory and wrapped as a stream; null data
                    // counts as a failure.
                    stream = if (data != null) ByteArrayInputStream(data) else null
                    if (stream != null) {
                        callback.onDataReady(stream!!)
                        glideUrl.release()
                    } else {
                        val message: String
                        // A cache hit without data is reported as a cache miss; any other empty
                        // response includes the HTTP status code.
                        if (cacheHit) {
                            message = "Cache miss for url: " + glideUrl.getUrl()
                        } else {
                            message = "Failed to receive response for: " + glideUrl.getUrl() + ", http status: " + statusCode
                        }
                        callback.onLoadFailed(IOException(message))
                        glideUrl.release()
                    }

                    // Analytics runs only for cache-hit responses. For example, cacheHit true with
                    // null data sends event_type "cache_miss".
                    if (cacheHit) {
                        val params = mapOf(
                            "event_type" to (if (stream != null) "cache_hit" else "cache_miss"),
                            "url" to glideUrl.getUrl()
                        )
                        AnalyticsTracker.trackEvent("downloader_downloadurl", params)
                    }
                }

                override fun onCancelled() {
                    val message = "Canceled : " + glideUrl.getUrl()
                    callback.onLoadFailed(IOException(message))
                    glideUrl.release()
                }

                override fun onError(err: Exception?) {
                    // A null error is replaced so Glide always receives an exception.
                    callback.onLoadFailed(err ?: IOException("Failed to receive response due to unhandled exception for: " + glideUrl.getUrl()))
                    glideUrl.release()
                }

                // A not-modified answer fails the load, and its data argument is ignored, so Glide
                // gets no image from it.
                override fun onNotModified(data: ByteArray?, headers: Map<String, List<String>>?) {
                    val message = "Not Modified : " + glideUrl.getUrl()
                    Log.d(tag, message)
                    callback.onLoadFailed(IOException(message))
                    glideUrl.release()
                }
            })
            downloader.download(glideUrl.getUrl(), null, glideUrl.getRequestOptions())
        }
    }

    class GlideUrlLoaderFactory : ModelLoaderFactory<GlideUrl, InputStream> {
        override fun teardown() {}
        override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<GlideUrl, InputStream> {
            return GlideUrlModelLoader()
        }
    }
}
