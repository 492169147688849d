package com.lanmetra.util

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import com.lanmetra.thechurchapp.TheChurchApp
import com.lanmetra.thechurchapp.api.ApiConfig
import com.lanmetra.thechurchapp.api.AsyncDataUploader

/**
 * Monitors network connectivity changes using [ConnectivityManager.NetworkCallback].
 *
 * Classifies network state as Online, Limited, or Offline, debounces transitions,
 * and triggers async uploads / connection bar updates accordingly.
 */
object ConnectivityMonitor {

    /**
     * Held as Any and cast when registering or unregistering. Null means stopMonitoring has run,
     * or monitoring never started.
     */
    private var networkCallback: Any? = null
    /**
     * Starts Online with the network assumed available, so no bar is shown before the first real
     * check.
     */
    @Volatile
    private var state: ConnectionState = ConnectionState.Online
    private val handler = Handler(Looper.getMainLooper())
    @Volatile
    private var unmetered = true
    @Volatile
    private var networkAvailable = true

    private val updateRunnable = Runnable {
        applyState()
    }

    val isNetworkAvailable get() = networkAvailable

    fun setUnmetered(value: Boolean) {
        unmetered = value
        updateState()
    }

    /**
     * state changes at once, but the UI runs 2000 ms later, and each change cancels the pending
     * run. E.g. Offline then Online within 2 s gives a single applyState, with Online. Network
     * callbacks call it from their own thread, so it runs under the monitor's lock.
     */
    @Synchronized
    private fun updateState() {
        val newState = when {
            networkAvailable && unmetered -> ConnectionState.Online
            networkAvailable && !unmetered -> ConnectionState.Limited
            else -> ConnectionState.Offline
        }
        if (newState != state) {
            state = newState

            // Debounce state transitions with a 2-second delay
            handler.removeCallbacks(updateRunnable)
            handler.postDelayed(updateRunnable, 2000)
        }
    }

    private fun applyState() {
        // The Online path restarts the app when the current structure has no content. It then
        // sends queued uploads and hides the bar.
        val instance = EnvironmentLoader.shared.stackManager.getCurrent()
        when (state) {
            ConnectionState.Offline -> {
                instance.showConnectionBar(true, false, false, "Offline")
            }
            ConnectionState.Limited -> {
                instance.showConnectionBar(true, true, true, "Trying to connect...")
            }
            ConnectionState.Online -> {
                val currentStructure = instance.structure
                if (currentStructure != null) {
                    if (!currentStructure.hasContent()) {
                        TheChurchApp.restartApp(TheChurchApp.getAppContext())
                    }
                }
                AsyncDataUploader.transmitQueuedItems()
                instance.showConnectionBar(false, false, false, "Online")
            }
        }
    }

    /**
     * Registers a [ConnectivityManager.NetworkCallback] for connected network changes
     * and performs an immediate state refresh.
     */
    @SuppressLint("MissingPermission")
    fun startMonitoring() {
        // do not use when custom overrideUrl is set
        if (ApiConfig.overrideUrl != null) return

        // The same callback instance is kept, so stopMonitoring unregisters exactly what was
        // registered.
        if (networkCallback == null) {
            networkCallback = NetworkStateCallback()
        }

        // Seeds availability from the current network before any callback arrives.
        networkAvailable = NetworkUtils.isNetworkAvailable()
        updateState()

        // Only networks with internet access that are not restricted trigger the callback.
        val networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
            .build()

        val connectivityManager =
            TheChurchApp.getAppContext().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityManager.registerNetworkCallback(networkRequest, networkCallback as ConnectivityManager.NetworkCallback)
    }

    fun stopMonitoring() {
        if (networkCallback == null) return

        val connectivityManager = TheChurchApp.getAppContext().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityManager.unregisterNetworkCallback(networkCallback as ConnectivityManager.NetworkCallback)

        networkCallback = null
    }

    /**
     * Sets the flag only. Callers must call updateState to recompute the shown state.
     */
    fun setNetworkAvailable(available: Boolean) {
        networkAvailable = available
    }

    /**
     * Callback that tracks network-wide connectivity by monitoring available and lost
     * events on any connected network.
     */
    private class NetworkStateCallback : ConnectivityManager.NetworkCallback() {
        /**
         * A network that comes makes the device available; when one is lost, the system's active
         * network tells whether another still serves.
         */
        override fun onAvailable(network: Network) {
            setNetworkAvailable(true)
            updateState()
        }

        override fun onLost(network: Network) {
            setNetworkAvailable(NetworkUtils.isNetworkAvailable())
            updateState()

            // Post a deferred restart of network monitoring
            Handler(Looper.getMainLooper()).post {
                if (TheChurchApp.getCurrentActivity() != null) {
                    stopMonitoring()
                    startMonitoring()
                }
            }
        }
    }
}
