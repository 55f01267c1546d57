/*
 * Logs an exception and its stack trace under TAG; a null message is written as "null".
 */
package com.wellaren.helper;

import android.util.Log;

public final class ErrorLogger {
    public static final String TAG = "ErrorLogger";

    private ErrorLogger() {
    }

    public static void log(Exception ex) {
        Log.e(TAG, String.valueOf(ex.getMessage()), ex);
    }
}
