/*
 * Logs a crash banner with the throwable's string form, then hands the thread and throwable to the
 * default handler that was captured when this instance was built.
 */
package com.torsatia.android.findsterduo.helper;

import com.torsatia.android.findsterduo.logging.Log;

public class CustomUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "Exception";
    private Thread.UncaughtExceptionHandler defaultUEH;

    public CustomUncaughtExceptionHandler() {
        // The default handler is captured at construction, so an instance must be built before it
        // is installed as the default. Otherwise it would delegate to itself.
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Log.e(TAG, "--------------------------------- Crash ---------------------------------");
        Log.e(TAG, e.toString());
        Log.e(TAG, "-------------------------------------------------------------------------");
        this.defaultUEH.uncaughtException(t, e);
    }
}
