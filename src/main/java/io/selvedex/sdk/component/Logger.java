/*
 * Receives debug, error and warning messages; UserPropertyStore reports its key problems and JSON
 * errors here.
 */
package io.selvedex.sdk.component;

public interface Logger {
    void logDebug(String msg);

    void logError(String msg);

    void logWarning(String msg);
}
