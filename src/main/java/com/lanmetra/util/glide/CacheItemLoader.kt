/*
 * Lets Glide load images stored in LocalCache by passing a CacheItem as the model. For each
 * request Glide calls buildLoadData, which returns a cache key built from the CacheItem and a new
 * fetcher. Glide calls the fetcher's loadData to open the stream from LocalCache and cleanup to
 * close it afterwards. The factory returns a fresh loader for each registration.
 */
package com.lanmetra.util.glide

import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.signature.ObjectKey
import com.lanmetra.util.cache.CacheItem
import com.lanmetra.util.cache.LocalCache
import java.io.IOException
import java.io.InputStream

class CacheItemLoader : ModelLoader<CacheItem, InputStream> {

    /**
     * Accepts every CacheItem, so Glide never falls back to another loader for this model type.
     */
    override fun handles(model: CacheItem): Boolean {
        return true
    }

    override fun buildLoadData(
        model: CacheItem,
        width: Int,
        height: Int,
        options: Options
    ): ModelLoader.LoadData<InputStream> {
        return ModelLoader.LoadData(
            ObjectKey(model),
            CacheItemDataFetcher(model)
        )
    }

    class CacheItemDataFetcher(private val cacheItem: CacheItem) : DataFetcher<InputStream> {
        private var stream: InputStream? = null
        private var cancelled = false
        /**
         * Fixed at CACHE_ITEM, so getDataSource always reports LOCAL and loadData always reads
         * from LocalCache.
         */
        private val source = CacheSource.CACHE_ITEM

        override fun getDataClass(): Class<InputStream> {
            return InputStream::class.java
        }

        override fun cleanup() {
            try {
                // A close failure is ignored, because the load has already finished by this point.
                stream?.close()
            } catch (e: IOException) {
            }
        }

        override fun cancel() {
            // Only sets a flag, which loadData checks once before it opens the stream. If the flag
            // is already set, loadData returns without calling either callback method.
            cancelled = true
        }

        override fun getDataSource(): DataSource {
            return if (source == CacheSource.CACHE_ITEM) DataSource.LOCAL else DataSource.REMOTE
        }

        override fun loadData(
            priority: Priority,
            callback: DataFetcher.DataCallback<in InputStream>
        ) {
            if (!cancelled) {
                var e: IOException? = null
                try {
                    when (source) {
                        CacheSource.CACHE_ITEM -> stream = LocalCache.getCacheItemStream(cacheItem)
                        else -> {
                            // no-op
                        }
                    }
                } catch (ex: IOException) {
                    // The exception is kept so the real cause can go to onLoadFailed.
                    e = ex
                }

                if (stream != null) {
                    callback.onDataReady(stream!!)
                } else {
                    // A null stream with no exception still fails the load, using a generic
                    // IOException.
                    callback.onLoadFailed(e ?: IOException("Unable to obtain input stream"))
                }
            }
        }

        private enum class CacheSource {
            DEFAULT, CACHE_ITEM
        }
    }

    class CacheItemLoaderFactory : ModelLoaderFactory<CacheItem, InputStream> {
        override fun teardown() {}
        override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<CacheItem, InputStream> {
            return CacheItemLoader()
        }
    }
}
