/*
 * Decorator base for a logging chain. Each Logging method forwards to the wrapped instance and
 * returns its result unchanged, so a subclass overrides only the calls it wants to intercept and
 * calls super to pass them on. Links stack by wrapping one another.
 */
package com.torsatia.android.findsterduo.logging;

/**
 * Base of a logging chain link: every call is handed on to the wrapped {@link Logging}, whose
 * result is returned.
 */
public abstract class RedirectedLogging implements Logging {

    /**
     * The next link in the chain. It must not be null, because every method dereferences it
     * without a check.
     */
    private final Logging logging;

    public RedirectedLogging(Logging logging) {
        this.logging = logging;
    }

    @Override
    public int v(String tag, String msg) {
        return logging.v(tag, msg);
    }

    @Override
    public int v(String tag, String msg, Throwable tr) {
        return logging.v(tag, msg, tr);
    }

    @Override
    public int d(String tag, String msg) {
        return logging.d(tag, msg);
    }

    @Override
    public int d(String tag, String msg, Throwable tr) {
        return logging.d(tag, msg, tr);
    }

    @Override
    public int i(String tag, String msg) {
        return logging.i(tag, msg);
    }

    @Override
    public int i(String tag, String msg, Throwable tr) {
        return logging.i(tag, msg, tr);
    }

    @Override
    public int w(String tag, String msg) {
        return logging.w(tag, msg);
    }

    @Override
    public int w(String tag, String msg, Throwable tr) {
        return logging.w(tag, msg, tr);
    }

    @Override
    public int w(String tag, Throwable tr) {
        return logging.w(tag, tr);
    }

    @Override
    public int e(String tag, String msg) {
        return logging.e(tag, msg);
    }

    @Override
    public int e(String tag, String msg, Throwable tr) {
        return logging.e(tag, msg, tr);
    }

    @Override
    public int e(String msg) {
        return logging.e(msg);
    }

    @Override
    public int e(String tag, Throwable tr) {
        return logging.e(tag, tr);
    }

    @Override
    public int e(Throwable tr) {
        return logging.e(tr);
    }

    @Override
    public int wtf(String tag, String msg, Throwable tr) {
        return logging.wtf(tag, msg, tr);
    }

    @Override
    public int wtf(String tag, Throwable tr) {
        return logging.wtf(tag, tr);
    }

    @Override
    public int wtf(String tag, String msg) {
        return logging.wtf(tag, msg);
    }

    @Override
    public int wtf(Throwable tr) {
        return logging.wtf(tr);
    }

    @Override
    public int logStackTrace(String message) {
        // Stack-trace and app-info calls are forwarded too, so a subclass that changes only the
        // level methods still passes these through.
        return logging.logStackTrace(message);
    }

    @Override
    public String getStackTraceString(Throwable tr) {
        return logging.getStackTraceString(tr);
    }

    @Override
    public void logAppInfo(String logDump) {
        // The only forward with no result, so there is no count to return.
        logging.logAppInfo(logDump);
    }
}
