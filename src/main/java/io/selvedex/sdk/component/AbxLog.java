/*
 * Sends each SDK log message two ways: the level and text always go first to the one registered
 * observer, if any, and then to logcat under the tag abxrm, but only while the shared qaMode flag
 * is on. checkDebugAppInstalled sets that flag from whether a specific debug package is installed,
 * so logcat output starts only after it has run.
 */
package io.selvedex.sdk.component;

import android.content.Context;
import android.util.Log;

import io.selvedex.sdk.core.AppState;

public class AbxLog {

    /**
     * Single static observer; setLogObserver replaces it, and null turns notification off.
     */
    private static IPairObserver observer;

    private AbxLog() {
    }

    private static void notifyObserver(Integer level, String message) {
        if (observer != null) {
            observer.update(level, message);
        }
    }

    /**
     * getApplicationInfo throws when the package is absent, and any exception here counts as not
     * installed.
     */
    private static boolean isDebugAppInstalled(Context context) {
        try {
            context.getPackageManager().getApplicationInfo("com.igaworks.adbrixrm.debug", 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void checkDebugAppInstalled(Context context) {
        AppState.getInstance().qaMode.getAndSet(isDebugAppInstalled(context));
        // The flag is read back after it is set, so this notice passes the qaMode gate and reaches
        // logcat.
        if(AppState.getInstance().qaMode.get()) {
            AbxLog.d("QA MODE!", true);
        }
    }

    public static void d(String msg, boolean isIncludeThrowable) {
        notifyObserver(Log.DEBUG, msg);

        if (!AppState.getInstance().qaMode.get()) return;

        // Logcat truncates long entries, so print in chunks of 4000 characters
        if(msg.length() > 4000) {
            // Example: a 9000-character message prints as 4000, 4000 and then the last 1000 after
            // the loop, while exactly 8000 prints as two pieces of 4000.
            while(msg.length() > 4000) {
                Log.d("abxrm", msg.substring(0,4000));
                msg = msg.substring(4000);
            }
            Log.d("abxrm", msg);
        } else {
            Log.d("abxrm", msg);
        }
    }

    public static void e(String msg, boolean isIncludeThrowable) {
        notifyObserver(Log.ERROR, msg);

        if (!AppState.getInstance().qaMode.get()) return;

        Log.e("abxrm", msg);
    }

    public static void i(String msg, boolean isIncludeThrowable) {
        notifyObserver(Log.INFO, msg);

        if (!AppState.getInstance().qaMode.get()) return;

        Log.i("abxrm", msg);
    }

    public static void setLogObserver(IPairObserver observer) {
        AbxLog.observer = observer;
    }

    public static void v(String msg, boolean isIncludeThrowable) {
        notifyObserver(Log.VERBOSE, msg);

        if (!AppState.getInstance().qaMode.get()) return;

        Log.v("abxrm", msg);
    }

    public static void w(String msg, boolean isIncludeThrowable) {
        notifyObserver(Log.WARN, msg);

        if (!AppState.getInstance().qaMode.get()) return;

        Log.w("abxrm", msg);
    }
}
