/*
 * Mirrors each log call into Instabug's InstabugLog at the same level and then passes it to the
 * inherited method, which holds the Logging given to the constructor. Messages are flattened to
 * "tag - msg - throwable.toString()". The e(String, Throwable) and e(Throwable) overloads instead
 * hand the throwable to Instabug's CrashReporting on an AsyncTask thread before forwarding.
 * logStackTrace routes through e(String), and logAppInfo does nothing.
 */
package com.torsatia.android.findsterduo.logging;

import android.os.AsyncTask;

import com.instabug.crash.CrashReporting;
import com.instabug.library.logging.InstabugLog;

public class InstabugLogger extends RedirectedLogging {

    public InstabugLogger() {
        this(new SilentLogger());
    }

    public InstabugLogger(Logging logging){
        super(logging);
    }

    @Override
    public int v(String tag, String msg) {
        InstabugLog.v(tag + " - " + msg);
        return super.v(tag, msg);
    }

    @Override
    public int v(String tag, String msg, Throwable tr) {
        // tr must be non-null here, since its toString is called before the call is forwarded.
        InstabugLog.v(tag + " - " + msg + " - " + tr.toString());
        return super.v(tag, msg, tr);
    }

    @Override
    public int d(String tag, String msg) {
        InstabugLog.d(tag + " - " + msg);
        return super.d(tag, msg);
    }

    @Override
    public int d(String tag, String msg, Throwable tr) {
        InstabugLog.d(tag + " - " + msg + " - " + tr.toString());
        return super.d(tag, msg, tr);
    }

    @Override
    public int i(String tag, String msg) {
        InstabugLog.i(tag + " - " + msg);
        return super.i(tag, msg);
    }

    @Override
    public int i(String tag, String msg, Throwable tr) {
        InstabugLog.i(tag + " - " + msg + " - " + tr.toString());
        return super.i(tag, msg, tr);
    }

    @Override
    public int w(String tag, String msg) {
        InstabugLog.w(tag + " - " + msg);
        return super.w(tag, msg);
    }

    @Override
    public int w(String tag, String msg, Throwable tr) {
        InstabugLog.w(tag + " - " + msg + " - " + tr.toString());
        return super.w(tag, msg, tr);
    }

    @Override
    public int w(String tag, Throwable tr) {
        InstabugLog.w(tag + " - " + tr.toString());
        return super.w(tag, tr);
    }

    @Override
    public int e(String tag, String msg) {
        InstabugLog.e(tag + " - " + msg);
        return super.e(tag, msg);
    }

    @Override
    public int e(String tag, String msg, Throwable tr) {
        InstabugLog.e(tag + " - " + msg + " - " + tr.toString());
        return super.e(tag, msg, tr);
    }

    @Override
    public int e(String msg) {
        InstabugLog.e(msg);
        return super.e(msg);
    }

    /**
     * The first argument, which is the tag in the interface, is passed to CrashReporting together
     * with the throwable.
     */
    @Override
    public int e(final String msg, final Throwable tr) {
        // The report runs on AsyncTask's shared executor, so this method forwards and returns
        // without waiting for it; both arguments are final so the Runnable can capture them.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                CrashReporting.reportException(tr,msg);
            }
        });

        return super.e(msg, tr);
    }

    @Override
    public int e(final Throwable tr) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                CrashReporting.reportException(tr);
            }
        });

        return super.e(tr);
    }

    @Override
    public int wtf(String tag, String msg, Throwable tr) {
        InstabugLog.wtf(tag + " - " + msg + " - " + tr.toString());
        return super.wtf(tag, msg, tr);
    }

    @Override
    public int wtf(String tag, Throwable tr) {
        InstabugLog.wtf(tag + " - " + tr.toString());
        return super.wtf(tag, tr);
    }

    @Override
    public int wtf(String tag, String msg) {
        InstabugLog.wtf(tag + " - " + msg);
        return super.wtf(tag, msg);
    }

    @Override
    public int wtf(Throwable tr) {
        // Only the message is sent, without the class name or stack trace, and it can be null.
        InstabugLog.wtf(tr.getMessage());
        return super.wtf(tr);
    }

    @Override
    public int logStackTrace(String message) {
        // No stack is captured here: the message goes through this class's e(String), reaching
        // InstabugLog.e and then the inherited e(String).
        return e(message);
    }

    @Override
    public String getStackTraceString(Throwable tr) {
        // Reading a trace string has a side effect: it also records the throwable's message at
        // debug level in InstabugLog.
        InstabugLog.d(tr.getMessage());
        return super.getStackTraceString(tr);
    }

    @Override
    public void logAppInfo(String logDump) {
    }
}
