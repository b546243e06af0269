/*
 * Schedules stopping MainService, or taking it out of the foreground, after a delay on this
 * handler's thread. It holds the service only through a weak reference, so pending messages do not
 * keep it reachable, and a message that arrives after the service is gone does nothing.
 */
package com.torsatia.android.findsterduo.service;

import android.os.Handler;
import android.os.Message;

import com.torsatia.android.findsterduo.logging.Log;

import java.lang.ref.WeakReference;

public class DelayedStopServiceHandler extends Handler {
    public static final int STOP_SERVICE = 0;
    public static final int STOP_FOREGROUND = 1;
    /**
     * No branch in handleMessage matches NONE, so scheduling it only replaces earlier pending
     * stops.
     */
    public static final int NONE = 2;
    private final String TAG = this.getClass().getSimpleName();
    private final WeakReference<MainService> mWeakReference;

    public DelayedStopServiceHandler(MainService service) {
        this.mWeakReference = new WeakReference<>(service);
    }

    /**
     * Every pending message is cleared first, including a queued STOP_FOREGROUND. A delay of zero
     * or less therefore just cancels: stopDelay(STOP_SERVICE, 0) stops nothing and removes any
     * scheduled stop.
     */
    public synchronized void stopDelay(int what, long delay) {
        removeCallbacksAndMessages(null);
        if (delay > 0) {
            sendEmptyMessageDelayed(what, delay);
        }
    }

    /**
     * Unlike stopDelay, this leaves pending messages queued. A delay of zero or less acts at once
     * on the caller's thread instead of this handler's.
     */
    public synchronized void stopForegroundDelay(long delay) {
        if (delay > 0) {
            sendEmptyMessageDelayed(STOP_FOREGROUND, delay);
        } else {
            final MainService service = mWeakReference.get();
            if (service != null) {
                Log.e(TAG, "Stop Service Foreground");
                // Passing true also removes the foreground notification.
                service.stopForeground(true);
            }
        }
    }

    @Override public void handleMessage(Message msg) {
        final MainService service = mWeakReference.get();
        if (service != null) {
            if (msg.what == STOP_SERVICE) {
                Log.e(TAG, "Stop Service");
                service.stopSelf();
            } else if (msg.what == STOP_FOREGROUND) {
                Log.e(TAG, "Stop Service Foreground");
                service.stopForeground(true);
            }
        }
    }
}
