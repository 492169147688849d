package com.lanmetra.thechurchapp.handlers.notification;

import android.app.Person;

/**
 * A handy utility class for wrapping access to the android.app.Person.Builder class
 */
public abstract class PersonBuilders {
    /**
     * Returns a new builder on every call. android.app.Person exists only from API 28.
     */
    public static Person.Builder newPersonBuilder() {
        return new Person.Builder();
    }
}
