/*
 * Abstract holder of a static prepare method whose body does nothing.
 */
package com.lanmetra.thechurchapp.handlers.notification;

public abstract class NotificationHelper {
    public static void prepare() {}
}
