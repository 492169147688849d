package com.lanmetra.thechurchapp.handlers.browser

import android.webkit.WebView
import com.lanmetra.thechurchapp.TheChurchApp
import java.io.File
import http.DownloadManager

/**
 * A simple caching implementation for WebView archives of web pages.
 */
class WebArchiveCache {

    /**
     * Counts every file in the cache directory, not just archives saved by this class.
     */
    private val maxArchives = 100

    private var cacheDir: File? = null

    /**
     * cacheDir stays null without external cache or available storage. Every method then does
     * nothing or returns null.
     */
    init {

        val extCacheDir = TheChurchApp.getAppContext().externalCacheDir

        if (extCacheDir != null && DownloadManager.isStorageAvailable()) {

            this.cacheDir = File(extCacheDir, "webArchiveData")

            if (!this.cacheDir!!.exists()) {

                // Create if not exists
                this.cacheDir!!.mkdirs()
            }
        }
    }

    private fun getArchiveFile(url: String): File? {

        cacheDir ?: return null
        // Sanitize url to remove Path separators for use as a filename
        val processedURL = Regex("[\\\\/:*?\"<>|\\n\\r]").replace(url, "")

        return File(cacheDir, "$processedURL.mht")
    }

    private fun listArchives(): List<File> {
        return cacheDir?.listFiles()?.toList() ?: listOf()
    }

    private fun findOldestArchive(archives: List<File>): File? {

        // The null check, not oldestTime's initial 0, picks the first file. A later file replaces
        // it only if strictly older.
        var oldestArchive: File? = null

        var oldestTime: Long = 0

        for (archive in archives) {

            val archiveTime = archive.lastModified()

            if (oldestArchive == null || oldestTime > archiveTime) {

                oldestArchive = archive
                oldestTime = archiveTime
            }
        }

        return oldestArchive
    }

    /**
     * Saves a WebView archive to the cache.
     * @param webView The WebView to save.
     * @param url The URL of the web page within the WebView.
     */
    fun saveArchive(webView: WebView, url: String) {

        if (!DownloadManager.isStorageAvailable()) {
            return
        }

        val archiveFile = getArchiveFile(url) ?: return

        webView.saveWebArchive(archiveFile.absolutePath)

        // Evict the oldest archives over the max # of archives
        var archives = listArchives()

        // The directory is listed again after each deletion so the count reflects it. The loop
        // stops if no oldest file is found.
        while (archives.size > maxArchives) {

            findOldestArchive(archives)?.delete() ?: break
            archives = listArchives()
        }
    }

    /**
     * Gets the path to an archive.
     * @param url The url of a web page.
     * @return The path of the archive file, or null if the file doesn't exist or is not present in the system.
     */
    fun getArchivePath(url: String?): String? {

        if (url == null) {
            return null
        }

        val archiveFile = getArchiveFile(url) ?: return null

        // Returns a path only for an archive already on disk.
        if (!archiveFile.exists()) {
            return null
        }

        return archiveFile.absolutePath
    }
}
