package com.lanmetra.util

import android.content.Context
import android.net.http.HttpResponseCache
import android.os.AsyncTask
import android.os.Build
import android.os.storage.StorageManager
import android.util.Log
import androidx.collection.LruCache
import androidx.core.content.edit
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.InstanceCreator
import com.google.gson.reflect.TypeToken
import com.lanmetra.thechurchapp.TheChurchApp
import com.lanmetra.thechurchapp.api.ApiConfig
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.lang.reflect.Type
import java.net.CacheResponse
import java.net.URI
import java.util.zip.GZIPInputStream
import kotlin.math.min

/**
 * Holds the installed HTTP response cache and a redirect map. Every public entry point except
 * closeResponse and putRedirect returns early when ApiConfig.overrideUrl is set.
 */
object CacheManager {
    private const val CACHE_SIZE_MB = 128
    /**
     * Float, so the MB figures logged after install keep their fraction. 128 MB is 128 * 1,048,576
     * = 134,217,728 bytes.
     */
    private const val BYTES_PER_MB = 1024f * 1024f
    private const val MAX_ENTRIES = 1000
    private const val REDIRECT_MAP_PREF_KEY = "HTTP_REDIRECT_KEY_MAP"
    private const val HTTP_CACHE_DIR = "http"

    /**
     * Maps original URLs to their redirect targets, so that the actual URL can be used for the http cache lookup
     */
    private var memoryCache: LruCache<String, String>? = null
    private var gson: Gson? = null
    private var cacheType: Type? = null

    private val tag = "CacheManager"

    /**
     * Runs initialize off the main thread. Any exception is only logged, so callers cannot tell
     * whether setup succeeded.
     */
    class CacheInitTask : AsyncTask<Void, Void, Void>() {
        override fun doInBackground(vararg params: Void?): Void?
        {
            try {
                initialize()
            }catch (e: Exception) {
                Log.e(tag, "Failed to initialize: " + e.message)
            }

            return null
        }
    }

    /**
     * Looks up the URL as given, then the stored redirect target. Both lookups use GET when no
     * method is passed, plus the same headers. A null URL makes URI() throw; that and every other
     * failure is logged and returns null.
     */
    fun getCachedResponse(url: String?, method: String?): CacheResponse? {
        // do not use when custom overrideUrl is set
        if (ApiConfig.overrideUrl != null) return null

        var response: CacheResponse? = null

        try {
            val headers = mapOf("Accept-Encoding" to listOf("gzip"))
            val cache = HttpResponseCache.getInstalled()

            val cacheUri = URI(url)
            response = cache?.get(cacheUri, method ?: "GET", headers)

            if (response == null) {
                val redirectUrl = resolveRedirect(url!!)
                if (redirectUrl != null) {
                    val uri = URI(redirectUrl)
                    response = cache?.get(uri, method ?: "GET", headers)
                }
            }
        } catch (e: Exception) {
            Log.w(tag, "Cached response not available", e)
        }

        return response
    }

    fun getCachedData(url: String?, method: String?): ByteArray? {
        // do not use when custom overrideUrl is set
        if (ApiConfig.overrideUrl != null) return null

        var data: ByteArray? = null

        try {
            val response: CacheResponse? = getCachedResponse(url, method)
            // Only the first Content-Encoding value is checked, lowercased and matched by
            // substring. So "GZIP" and "x-gzip" are both unzipped.
            val encoding = response?.headers?.get("Content-Encoding")?.get(0)?.lowercase()
            val inputStream: InputStream? = when {
                encoding?.contains("gzip") == true -> GZIPInputStream(response?.body)
                else -> {
                    response?.body
                }
            }

            // The whole body is read into memory. Any read or gunzip failure returns null instead
            // of partial data.
            data = inputStream?.use { it.readBytes() }

            if (data != null) Log.i(tag, "Found cached data for url: $url")
        } catch (e: Exception) {
            Log.w(tag, "Cached data not available", e)
        }

        return data
    }

    /**
     * Retrieves the cached etag for the specified URL.
     *
     * A null return value indicates that an etag is not cached.
     *
     * @param url The request URL
     * @return an etag to be used in a header request, or null
     */
    @Throws(IOException::class)
    fun getCachedEtag(url: String?, method: String?): String? {
        // do not use when custom overrideUrl is set
        if (ApiConfig.overrideUrl != null) return null

        val response: CacheResponse? = getCachedResponse(url, method)
        // Only the body stream is closed. The headers map is still read after it.
        closeResponse(response)
        return response?.headers?.get("etag")?.get(0)
    }

    /**
     * A null response or body does nothing. Close errors are swallowed.
     */
    fun closeResponse(response: CacheResponse?) {
        try {
            response?.body?.close()
        } catch (_: Exception) {}
    }

    @Throws(IOException::class)
    fun initialize() { // Don't use this on the main thread
        // do not use when custom overrideUrl is set
        if (ApiConfig.overrideUrl != null) return

        // Defaults to 128 MB. On API 26+ it is capped at the cache quota minus one byte, e.g. a
        // 100 MB quota gives 104,857,599 bytes. If the quota query fails, 128 MB is kept.
        var capacity: Long = (BYTES_PER_MB * CACHE_SIZE_MB).toLong()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val st = TheChurchApp.getAppContext().getSystemService(Context.STORAGE_SERVICE) as StorageManager
            try {
                capacity = min(capacity, st.getCacheQuotaBytes(StorageManager.UUID_DEFAULT) - 1)
            } catch (_: Exception) {}
        }

        try {
            // Stored under <cacheDir>/http. An install failure is logged and the redirect map is
            // still set up, so redirects work without an HTTP cache.
            val http = File(TheChurchApp.getAppContext().getCacheDir(), HTTP_CACHE_DIR)
            val cache = HttpResponseCache.install(http, capacity)

            val cacheSizeMB = cache.size() / BYTES_PER_MB
            val capacityMB = capacity / BYTES_PER_MB

            Log.i(tag, "HTTP Cache Size: $cacheSizeMB MB, Capacity: $capacityMB MB")
        } catch (e: Exception) {
            Log.w(tag, "HTTP response cache installation failed", e)
        }

        // Empty 1000-entry map used when nothing is persisted. loadRedirects replaces it when
        // prefs hold a saved map.
        memoryCache = LruCache(MAX_ENTRIES) // memory cache for redirect url mappings

        // Build a custom gson that uses a custom class for instantiating our LRUCache
        cacheType = object : TypeToken<LruCache<String, String>>() {}.type

        // LruCache has no no-argument constructor, so Gson is given instances through
        // createRedirectMap.
        gson = GsonBuilder().registerTypeAdapter(cacheType, InstanceCreator<LruCache<String, String>> { type -> createRedirectMap(type) }).create()
        loadRedirects()
    }

    fun initializeInBackground() {
        // do not use when custom overrideUrl is set
        if (ApiConfig.overrideUrl != null) return

        CacheInitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Does nothing before initialize. The lock is the map instance present at call time.
     */
    fun putRedirect(originalUrl: String, redirectUrl: String) {
        val cache = memoryCache ?: return
        synchronized(cache) {
            memoryCache?.put(originalUrl, redirectUrl)
        }
    }

    /** Used to resolve the url by matching the original url, to the key, and using the value for the actual http cache lookup **/
    private fun resolveRedirect(url: String): String? {
        val cache = memoryCache ?: return null
        synchronized(cache) {
            return memoryCache?.get(url)
        }
    }

    /** Custom create the LRU redirect memory cache with either just the max entries, or from the deserialized preferences map **/
    private fun createRedirectMap(@Suppress("UNUSED_PARAMETER") _type: Type?): LruCache<String, String> {
        // The type argument is ignored. Every instance gets MAX_ENTRIES capacity.
        return LruCache(MAX_ENTRIES)
    }

    private fun loadRedirects() {
        val prefs = TheChurchApp.getDefaultPreferences()
        val serializedMap = prefs.getString(REDIRECT_MAP_PREF_KEY, null)
        if (serializedMap != null) {
            // Swaps in a new map instance. Malformed JSON throws out of initialize.
            memoryCache = gson?.fromJson(serializedMap, cacheType)
        }
    }

    private fun saveRedirects() {
        try {
            // commit = true writes synchronously. Serialization or write errors are swallowed.
            val serializedMap: String? = gson?.toJson(memoryCache)
            if (serializedMap != null) {
                val prefs = TheChurchApp.getDefaultPreferences()
                prefs.edit(commit = true) { putString(REDIRECT_MAP_PREF_KEY, serializedMap) }
            }
        } catch (_: Exception) {}
    }

    fun flushToDisk() {
        // do not use when custom overrideUrl is set
        if (ApiConfig.overrideUrl != null) return

        // Redirects are persisted before the HTTP cache is flushed.
        saveRedirects()

        val cache = HttpResponseCache.getInstalled()
        cache?.flush()

        Log.i(tag, "HTTP Cache written to filesystem")
    }
}
