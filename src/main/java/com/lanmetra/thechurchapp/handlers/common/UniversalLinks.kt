package com.lanmetra.thechurchapp.handlers.common

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.lanmetra.thechurchapp.TheChurchApp
import com.lanmetra.thechurchapp.api.AsyncDataUploader
import com.lanmetra.thechurchapp.dataObjects.MetricData
import com.lanmetra.thechurchapp.handlers.app.AppHandler
import com.lanmetra.util.AnalyticsTracker
import com.lanmetra.util.EnvironmentLoader
import com.lanmetra.util.StringUtils
import com.lanmetra.util.UriHelper
import http.DownloadManager
import http.HttpCallback
import http.HttpUrlOptions
import http.NameValuePair

abstract class UniversalLinks {
    companion object {

        /**
         * Returns true only when the uri yields at least one handler. Those handlers are queued
         * for navigation.
         */
        fun queueSapHandlersFromUri(uri : Uri?): Boolean {
            var found = false
            val handlers = NavigationHandler.getSapHandlersFromUri(uri)
            if (StringUtils.hasItems(handlers)) {
                NavigationHandler.queueSapHandlers(handlers)
                found = true
            }
            return found
        }


        /**
         * Returning true means the request was started, not that a handler was found. Handlers are
         * queued later, from ShortLinkCallback. Anything other than an https uri returns false
         * without sending a request.
         */
        fun openUniversalLink(uri : Uri?, source: String): Boolean {
            if (uri == null || !("https" == uri?.scheme)) {
                return false
            }
            // Sources other than "default" and "clipboard" are not tracked, but they are still
            // sent as sap-source.
            if (source == "default") {
                AnalyticsTracker.trackEvent("universal_link_default", mapOf("url" to uri.toString()))
            }
            else if (source == "clipboard") {
                AnalyticsTracker.trackEvent("universal_link_from_clipboard", mapOf("url" to uri.toString()))
            }
            // check for universal links short URLs - these need another request to get the full URL
            val options = HttpUrlOptions()
            // Redirects are not followed, so the target URL arrives in onRedirect and is turned
            // into handlers there.
            options.followRedirects = false
            options.method = "HEAD"
            // tell the server whether the link came from the clipboard or from default behavior
            val sapSourceParam : NameValuePair = NameValuePair( "sap-source", source )
            options.parameters = listOf(sapSourceParam)

            // The callback keeps these options, so a follow-up request for a short URL goes out
            // with the same HEAD, no-redirect and sap-source settings.
            val cb = ShortLinkCallback(options, uri);

            EnvironmentLoader.createDownloader(cb)
                    .download(linkServerUrl(uri), null, options)
            return true;
        }

        /**
         * Where a link is resolved: the link itself, unless the setting tca.links.url names the
         * link server to ask instead, followed by the link's host, path and query.
         */
        private fun linkServerUrl(uri: Uri): String {
            val server = System.getProperty("tca.links.url") ?: return uri.toString()
            return server + uri.host + uri.encodedPath + (uri.encodedQuery?.let { "?$it" } ?: "")
        }

        private class ShortLinkCallback(val options: HttpUrlOptions, val uri:Uri): HttpCallback() {
            override fun onResponse(bytes: ByteArray?, statusCode: Int, headers: Map<String, List<String>>?, cacheHit: Boolean, notModified: Boolean) {
                val shortUri = StringUtils.parseUri("NavigationUtil", headers?.get("X-Sap-Short-Url")?.firstOrNull())
                // A short link is only requested again when the status is successful and the
                // X-Sap-Short-Url header parses to a uri. Any other response queues nothing
                // here.
                if (UriHelper.isSuccessfulStatus(statusCode) && shortUri != null) {
                    // we got a short URL, so request it again to get the full URL
                    EnvironmentLoader.createDownloader(object : HttpCallback() {
                        override fun onRedirect(url: String) {
                            val fullUri = StringUtils.parseUri("NavigationUtil", url)
                            if (queueSapHandlersFromUri(fullUri)) {
                                // The short URL is removed from DownloadManager only after
                                // handlers were queued from its redirect.
                                DownloadManager.remove(shortUri.toString())
                            }
                        }
                    }).download(linkServerUrl(shortUri), null, options)
                }
            }

            override fun onRedirect(url: String) {
                val fullUri = StringUtils.parseUri("NavigationUtil", url)
                if (queueSapHandlersFromUri(fullUri)) {
                    DownloadManager.remove(uri.toString())
                }
            }

        }

        /**
         * Check if the user has anything in their clipboard that might bring them to somewhere
         * in the app. This uses a pref to only ensure it runs for the first app launch.
         * If there are pending requests then do not perform this check.
         * Returns true if a universal link from the clipboard was opened
         */
        fun checkClipboardOnFirstLaunch(): Boolean {
            // only run on first app launch
            val sp = TheChurchApp.getDefaultPreferences()
            if (sp.getBoolean("is_clipboard_check_completed_for_first_app_launch",false)) {
                return false
            }

            // skip the clipboard check when there are pending requests
            if (TheChurchApp.pendingRequests.size > 0) {
                // Returning here leaves the flag unset, so the check is tried again on a later
                // launch.
                return false
            }

            // The flag is committed before the clipboard is read. The check therefore runs at most
            // once, even when the clip holds no link or the link fails.
            val ed = sp.edit()
            ed.putBoolean("is_clipboard_check_completed_for_first_app_launch",true)
            ed.commit()

            val clipboard : ClipboardManager = TheChurchApp.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            var uri: Uri? = null

            if (clipboard.hasPrimaryClip()) {
                val clipData = clipboard.primaryClip
                // Only the first item of the clip is examined.
                val clipDataItem : ClipData.Item? =  clipData?.getItemAt(0)
                uri = clipDataItem?.uri
                if (uri == null)
                {
                    // fall back to parsing the text of the clip
                    uri = StringUtils.parseUri("NavigationUtil", clipDataItem?.text.toString())
                }
            }

            if (uri != null && "https" == uri.scheme) {
                if (uri.host!= null && (uri.host!!.contains("subspla.sh") || uri.host!!.contains("lanmetra.com") || uri.host!!.contains("lanmetra.net"))) {
                    return openUniversalLink(uri, "clipboard")
                }
            }
            return false
        }

        fun handleNotificationIntent(intent: Intent)
        {
            val id = intent.getStringExtra("id")
            // The open metric is only uploaded when the notification has a non-empty id. The
            // handler is queued either way.
            if (StringUtils.isNotEmpty(id)) {
                // record that the notification was opened
                var md = MetricData()
                md.type = "notification_event"
                md.subtype = intent.getStringExtra("subtype")
                md.action = "opened"
                md.id = id
                AsyncDataUploader.getInstance().uploadMetric(md, intent.getStringExtra("metrics_url"))
            }
            // queue any deep link handler carried by the notification
            val handler = NavigationHandler.getSapHandlerFromIntent(intent)
            if (handler != null) {
                NavigationHandler.queueSapHandlers(listOf(handler))
            }
        }

        fun getAppKey() : String? {
            var appKey : String? = null
            val pendingRequests = TheChurchApp.pendingRequests
            if (pendingRequests != null) {
                // Scans from the end of the list, so the last queued AppHandler with a non-empty
                // appKey wins. Returns null when there is none.
                for (i in pendingRequests.size-1 downTo 0) {
                    val actionHandler = pendingRequests[i]
                    if (actionHandler is AppHandler) {
                        if (StringUtils.isNotEmpty(actionHandler.appKey)) {
                            appKey = actionHandler.appKey
                            break
                        }
                    }
                }
            }
            return appKey
        }

        fun removeAppHandlers() {
            val pendingRequests = TheChurchApp.pendingRequests
            if (pendingRequests != null) {
                // Iterating backwards keeps removeAt(i) from shifting entries not yet visited.
                // Only AppHandlers with a non-empty appKey are removed.
                for (i in pendingRequests.size-1 downTo 0) {
                    val actionHandler = pendingRequests[i]
                    if (actionHandler is AppHandler) {
                        if (StringUtils.isNotEmpty(actionHandler.appKey)) {
                            TheChurchApp.pendingRequests.removeAt(i)
                        }
                    }
                }
            }
        }
    }
}
