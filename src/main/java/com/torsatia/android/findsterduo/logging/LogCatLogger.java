/*
 * Sends each call first to the inherited method, which wraps the Logging given to the constructor
 * (a SilentLogger by default), and then to android.util.Log at the same level. The value returned
 * is always Logcat's, and the inherited result is discarded. The e(String), e(Throwable),
 * e(String, Throwable) and wtf(Throwable) overloads use the TAG constant as the Logcat tag.
 */
package com.torsatia.android.findsterduo.logging;

public class LogCatLogger extends RedirectedLogging {

    private static final String TAG = "";

    public LogCatLogger() {
        this(new SilentLogger());
    }

    public LogCatLogger(Logging logging) {
        super(logging);
    }

    @Override
    public int v(String tag, String msg) {
        super.v(tag, msg);
        return android.util.Log.v(tag, msg);
    }

    @Override
    public int v(String tag, String msg, Throwable tr) {
        super.v(tag, msg, tr);
        return android.util.Log.v(tag, msg, tr);
    }

    @Override
    public int d(String tag, String msg) {
        super.d(tag, msg);
        return android.util.Log.d(tag, msg);
    }

    @Override
    public int d(String tag, String msg, Throwable tr) {
        super.d(tag, msg, tr);
        return android.util.Log.d(tag, msg, tr);
    }

    @Override
    public int i(String tag, String msg) {
        super.i(tag, msg);
        return android.util.Log.i(tag, msg);
    }

    @Override
    public int i(String tag, String msg, Throwable tr) {
        super.i(tag, msg, tr);
        return android.util.Log.i(tag, msg, tr);
    }

    @Override
    public int w(String tag, String msg) {
        super.w(tag, msg);
        return android.util.Log.w(tag, msg);
    }

    @Override
    public int w(String tag, String msg, Throwable tr) {
        super.w(tag, msg, tr);
        return android.util.Log.w(tag, msg, tr);
    }

    @Override
    public int w(String tag, Throwable tr) {
        super.w(tag, tr);
        return android.util.Log.w(tag, tr);
    }

    @Override
    public int e(String tag, String msg) {
        super.e(tag, msg);
        return android.util.Log.e(tag, msg);
    }

    @Override
    public int e(String tag, String msg, Throwable tr) {
        super.e(tag, msg, tr);
        return android.util.Log.e(tag, msg, tr);
    }

    @Override
    public int e(String msg) {
        super.e(msg);
        return android.util.Log.e(TAG, msg);
    }

    @Override
    public int e(String tag, Throwable tr) {
        super.e(tag, tr);
        // The tag argument becomes the Logcat message and TAG the Logcat tag, so e("Net", ex) logs
        // the message "Net" with ex's trace.
        return android.util.Log.e(TAG, tag, tr);
    }

    @Override
    public int e(Throwable tr) {
        super.e(tr);
        // Log.e has no form that takes only a tag and a throwable, so a fixed "error" message
        // accompanies the trace.
        return android.util.Log.e(TAG, "error", tr);
    }

    @Override
    public int wtf(String tag, String msg, Throwable tr) {
        super.wtf(tag, msg, tr);
        return android.util.Log.wtf(tag, msg, tr);
    }

    @Override
    public int wtf(String tag, Throwable tr) {
        super.wtf(tag, tr);
        return android.util.Log.wtf(tag, tr);
    }

    @Override
    public int wtf(String tag, String msg) {
        super.wtf(tag, msg);
        return android.util.Log.wtf(tag, msg);
    }

    @Override
    public int wtf(Throwable tr) {
        super.wtf(tr);
        return android.util.Log.wtf(TAG, tr);
    }

    @Override
    public int logStackTrace(String message) {
        super.logStackTrace(message);
        // The message is used as the Logcat tag and the trace of a fresh Throwable as the text;
        // that trace starts inside this method, so the caller appears one frame down.
        return android.util.Log.e(message, getStackTraceString(new Throwable().fillInStackTrace()));
    }

    @Override
    public String getStackTraceString(Throwable tr) {
        // Overrides the inherited formatter with Android's own, which also builds the trace text
        // in logStackTrace.
        return android.util.Log.getStackTraceString(tr);
    }

}
