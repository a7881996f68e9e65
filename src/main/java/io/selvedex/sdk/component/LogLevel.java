/*
 * Maps five log levels onto android.util.Log priorities; code holds each constant's priority,
 * which rises from VERBOSE to ERROR.
 */
package io.selvedex.sdk.component;

import android.util.Log;

/**
 * Log levels, each with its android.util.Log priority as its code.
 */
public enum LogLevel {
    VERBOSE(Log.VERBOSE),
    DEBUG(Log.DEBUG),
    INFO(Log.INFO),
    WARN(Log.WARN),
    ERROR(Log.ERROR);

    public final int code;

    LogLevel(int code) {
        this.code = code;
    }
}
