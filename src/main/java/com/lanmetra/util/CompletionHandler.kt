package com.lanmetra.util

/**
 * Called once the environment data has arrived.
 */
typealias CompletionHandler = () -> Unit
