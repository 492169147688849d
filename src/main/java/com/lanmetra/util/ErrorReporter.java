/*
 * A process-wide singleton that writes non-fatal throwables, with their stack traces, to the
 * Android error log under one tag. It holds no state and lets the caller carry on.
 */
package com.lanmetra.util;

import android.util.Log;

/**
 * Reports non-fatal errors: the app goes on, the error is written to the log.
 */
public class ErrorReporter {

    private static final String TAG = "ErrorReporter";
    private static final ErrorReporter instance = new ErrorReporter();

    public static ErrorReporter getInstance() {
        return instance;
    }

    public void reportError(Throwable error) {
        Log.e(TAG, "Non-fatal error", error);
    }
}
