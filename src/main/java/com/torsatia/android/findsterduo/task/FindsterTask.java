/*
 * Abstract base for per-device tasks run through the shared GATT manager. Subclasses implement the
 * lifecycle and reporting methods and may arm a single timeout that calls stop("timeout") if it
 * expires before it is cancelled.
 */
package com.torsatia.android.findsterduo.task;

import android.os.AsyncTask;

import com.torsatia.android.findsterduo.bluetooth.gatt.GattManager;
import com.torsatia.android.findsterduo.interfaces.BluetoohFindsterDevice;
import com.torsatia.android.findsterduo.utils.TaskState;
import com.torsatia.android.findsterduo.utils.TaskType;

/**
 * FindsterTask is a wrap-around, loosely coupled, class which is operating
 * using GattManager.
 * FindsterTask processes GattBluetoothOperations defined inside
 */

public abstract class FindsterTask {

    /**
     * Evaluated on the runtime subclass, so logs carry names such as AssistTask.
     */
    protected final String TAG = getClass().getSimpleName();

    protected GattManager mGattManager;

    protected BluetoohFindsterDevice mDevice;

    /**
     * At most one timeout runs per task; startTimer cancels the previous one before arming a new
     * one.
     */
    private AsyncTask<Void, Void, Void> mTimeoutTask;

    protected FindsterTask(BluetoohFindsterDevice device, final GattManager gattManager) {
        mDevice = device;
        mGattManager = gattManager;
    }

    public abstract void start();

    public abstract void stop(String reason);

    public abstract int getProgress();

    public abstract String getMessage();

    public abstract TaskState getState();

    public abstract TaskType getTaskType();

    public BluetoohFindsterDevice getDevice() {
        return mDevice;
    }

    @Override
    public String toString() {
        return "FindsterTask - " + getTaskType() + " for: " + getDevice().getAddress();
    }

    protected void startTimer(final int timeout) {
        if (mTimeoutTask != null) {
            mTimeoutTask.cancel(true);
        }

        // A timeout of zero or less only cancels, which is how stopTimer works. The background
        // task waits on its own monitor: cancel(true) interrupts that wait, onCancelled notifies
        // it, and the isCancelled check keeps a cancelled timer from calling stop.
        if (timeout > 0) {
            mTimeoutTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected synchronized Void doInBackground(Void... params) {
                    try {
                        wait(timeout);
                    } catch (InterruptedException e) {
                    }

                    if (isCancelled())
                        return null;

                    stop("timeout");
                    return null;
                }

                @Override
                protected synchronized void onCancelled() {
                    super.onCancelled();
                    notify();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    protected void stopTimer() {
        startTimer(0);
    }
}
