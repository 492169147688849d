/*
 * Exposes a static createChannels method whose body is empty.
 */
package com.lanmetra.thechurchapp.media;

public abstract class NotificationChannels {
    public static void createChannels() {
    }
}
