package com.torsatia.android.findsterduo.logging;

/**
 * Implementations are chained: each RedirectedLogging forwards to a wrapped Logging, with
 * SilentLogger as the default end of the chain.
 */
public interface Logging {
    /**
     * Log API that allows users to inject this as something else. Please refer
     * to the Android {@link android.util.Log} class for documentation.
     */
    int v(String tag, String msg);

    int v(String tag, String msg, Throwable tr);

    int d(String tag, String msg);

    int d(String tag, String msg, Throwable tr);

    int i(String tag, String msg);

    int i(String tag, String msg, Throwable tr);

    int w(String tag, String msg);

    int w(String tag, String msg, Throwable tr);

    int w(String tag, Throwable tr);

    int e(String tag, String msg);

    int e(String tag, String msg, Throwable tr);

    /**
     * Takes no tag, so each implementation chooses which tag, if any, to log under.
     */
    int e(String msg);

    int e(String tag, Throwable tr);

    int e(Throwable tr);

    int wtf(String tag, String msg, Throwable tr);

    int wtf(String tag, Throwable tr);

    int wtf(String tag, String msg);

    int wtf(Throwable tr);

    /**
     * Logs the current stacktrace together with a message.
     * @param message Message to be displayed.
     *
     * @return value returned by Logging implementation
     */
    int logStackTrace(String message);

    /**
     * Returns the throwable's stack trace as text; some implementations also log it as a side
     * effect.
     */
    String getStackTraceString(Throwable tr);

    /**
     * Log collected app info.
     */
    void logAppInfo(String logDump);
}
