/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.lanmetra.thechurchapp.handlers.notification;

public abstract class NotificationBase {}
