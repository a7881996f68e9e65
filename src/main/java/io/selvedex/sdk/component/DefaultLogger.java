/*
 * Logger that forwards debug, warning and error messages to AbxLog when its level code is at or
 * below the matching android.util.Log priority.
 */
package io.selvedex.sdk.component;

import android.util.Log;

public final class DefaultLogger implements Logger {
	private LogLevel logLevel = LogLevel.VERBOSE;

	@Override
	public final void logDebug(String message) {
		if (logLevel.code <= Log.DEBUG) {
			AbxLog.d(message, true);
		}
	}

	@Override
	public final void logError(String message) {
		if (logLevel.code <= Log.ERROR) {
			AbxLog.d(message, true);
		}
	}

	@Override
	public final void logWarning(String message) {
		if (logLevel.code <= Log.WARN) {
			AbxLog.d(message, true);
		}
	}

}
