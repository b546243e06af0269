/*
 * A Runnable that skips doWork once kill has run; the volatile flag lets another thread cancel it,
 * but it does not stop a doWork already running.
 */
package com.torsatia.android.findsterduo.utils;

public abstract class KillableRunnable implements Runnable {
    private volatile boolean isKilled = false;

    public abstract void doWork();

    @Override
    public final void run() {
        if (!isKilled) {
            doWork();
        }
    }

    public final void kill() {
        isKilled = true;
    }
}
