/*
 * Asks the React side for environment data and hands the result back through a completion handler.
 * load stores the handler and sends an "emit_env_data" command through ReactPlatformBridge.
 * onEnvDataReceived stores guestToken and setupUrlTemplate, then clears and runs the handler. The
 * shared companion instance also owns the app's AppStackManager and the classes that
 * createInstance and createDownloader build by reflection.
 */
package com.lanmetra.util

import android.content.Context
import android.os.Bundle
import com.facebook.react.bridge.ReadableMap
import com.lanmetra.thechurchapp.ReactPlatformBridge
import com.lanmetra.thechurchapp.api.ApiConfig
import java.lang.reflect.Type
import http.AsyncHttpDownloader
import http.HttpCallback

open class EnvironmentLoader {

    val downloaderType: Type = AsyncHttpDownloader::class.java
    val stackManager = AppStackManager()
    /**
     * Read once when the loader is constructed. It does not follow later changes to the base URL.
     */
    val needsSetup: Boolean = ApiConfig.getBaseUrl() == null

    var guestToken: String? = null
    var setupUrlTemplate: String? = null
        private set

    /**
     * Holds only one handler. Calling load again before data arrives replaces the earlier one,
     * which then never runs.
     */
    private var pendingCompletion: CompletionHandler? = null

    companion object EnvironmentLoaderCompanion {
        @JvmField
        var shared: EnvironmentLoader = EnvironmentLoader()

        fun createInstance(appKey: String): ApplicationInstance {
            // Reflection requires the configured instance class to have a public constructor
            // taking one String.
            return (shared.stackManager.instanceType as Class<*>).getConstructor(String::class.java).newInstance(appKey) as ApplicationInstance
        }

        @JvmStatic
        fun createDownloader(callback: HttpCallback): AsyncHttpDownloader {
            // The downloader class must have a public constructor taking one HttpCallback.
            return (shared.downloaderType as Class<*>).getConstructor(HttpCallback::class.java).newInstance(callback) as AsyncHttpDownloader
        }
    }

    fun load(context: Context, completionHandler: CompletionHandler) {
        pendingCompletion = completionHandler
        requestEnvData(context)
    }

    open fun requestEnvData(context: Context) {
        // Nested shape: moduleParams holds "moduleCommand", which holds "name".
        val moduleCommand = Bundle()
        moduleCommand.putString("name", "emit_env_data")
        val moduleParams = Bundle()
        moduleParams.putBundle("moduleCommand", moduleCommand)
        ReactPlatformBridge.showCommonModule(context, moduleParams)
    }

    fun onEnvDataReceived(data: ReadableMap?) {
        // Null data keeps the earlier values but still completes the pending load.
        if (data != null) {
            guestToken = data.getString("guestToken")
            setupUrlTemplate = data.getString("setupUrlTemplate")
        }
        val handler = pendingCompletion
        // Cleared before invoking, so a load started inside the handler keeps its new handler.
        pendingCompletion = null
        handler?.invoke()
    }
}
