/*
 * Forwards each static call to the Logging chain held in a volatile field, so every thread sees a
 * chain set with setLogging; until then calls go to LogCatLogger.
 */
package com.torsatia.android.findsterduo.logging;

/**
 * Static facade over the app's {@link Logging} chain; logcat until the app installs its own chain.
 */
public final class Log {

    private static volatile Logging logging = new LogCatLogger();

    private Log() {
    }

    public static void setLogging(Logging chain) {
        logging = chain;
    }

    public static int d(String tag, String msg) {
        return logging.d(tag, msg);
    }

    public static int i(String tag, String msg) {
        return logging.i(tag, msg);
    }

    public static int e(String tag, String msg) {
        return logging.e(tag, msg);
    }

    public static int e(String tag, Throwable tr) {
        return logging.e(tag, tr);
    }

    public static int e(Throwable tr) {
        return logging.e(tr);
    }

    public static int e(String msg) {
        return logging.e(msg);
    }
}
