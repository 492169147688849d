/*
 * Three connectivity levels, declared from fully connected to no connection.
 */
package com.lanmetra.util

/**
 * What ConnectivityMonitor shows: online, a limited (metered) connection, or offline.
 */
enum class ConnectionState {
    Online,
    Limited,
    Offline
}
