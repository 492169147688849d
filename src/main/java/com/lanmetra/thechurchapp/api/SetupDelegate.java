package com.lanmetra.thechurchapp.api;

/**
 * Receiver of an app's setup events; LocalCache keeps the one it is given.
 */
public interface SetupDelegate {
}
