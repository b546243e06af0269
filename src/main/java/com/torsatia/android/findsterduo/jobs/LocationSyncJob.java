/*
 * Polls beacon locations on its own HandlerThread rather than through the job library. start
 * registers for connectivity changes and posts the first run after 5 s; each run uploads fresh
 * local fixes, pulls server fixes for other beacons, and reposts itself. The wait grows by 1.3
 * times per idle run up to 3 minutes and drops back to 60 s whenever a location was sent or
 * updated. stop unregisters, drops pending runs and quits the thread.
 */
package com.torsatia.android.findsterduo.jobs;

import android.os.Handler;
import android.os.HandlerThread;

import com.torsatia.android.findsterduo.controller.PhoneController;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.data.remote.RemoteLocation;
import com.torsatia.android.findsterduo.interfaces.OnNetworkConnectivityChangedListener;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;
import com.torsatia.android.findsterduo.network.RestClient;
import com.torsatia.android.findsterduo.utils.MapUtils;

import java.io.IOException;
import java.util.List;

import org.droidparts.Injector;

public class LocationSyncJob implements Runnable, OnNetworkConnectivityChangedListener {
    private static final int MAX = 3 * 60 * 1000;
    private static final int UPDATE_DELAY = (60 * 1000);

    private Handler mHandler;
    private boolean resetDelay = false;
    private boolean forceGet = false;
    private int delay;

    public LocationSyncJob() {
        HandlerThread handlerThread = new HandlerThread("LocationSyncHandlerThread");
        handlerThread.start();
        // The looper thread is quit in stop().
        mHandler = new Handler(handlerThread.getLooper());
    }

    public void start() {
        PhoneController.instance().addOnNetworkConnectivityChanged(this);
        mHandler.postDelayed(this, 5000);
        delay = UPDATE_DELAY;
    }

    public void stop() {
        PhoneController.instance().removeOnNetworkConnectivityChanged(this);
        mHandler.removeCallbacksAndMessages(null);
        mHandler.getLooper().quit();
        mHandler = null;
    }

    private void resetDelay() {
        resetDelay = true;
        delay = UPDATE_DELAY;
    }

    /**
     * The int times 1.3 is truncated back to int, so 60,000 gives 78,000, 101,400, 131,820,
     * 171,366, then 180,000 from the cap. After a reset the run waits the plain 60,000 ms.
     */
    private int delayIncrementer() {
        if (resetDelay) {
            return delay;
        }

        delay *= 1.3;
        delay = Math.min(delay, MAX);

        return delay;
    }

    @Override
    public void run() {
        resetDelay = false;

        List<Beacon> beacons = Injector.getDependency(Injector.getApplicationContext().getApplicationContext(), BeaconDataManager.class).getBeacons();
        for (Beacon beacon : beacons) {
            // A valid fix under 60 s old counts as fresh and is uploaded; other beacons are
            // queried from the server only when they are not connected or after connectivity came
            // back.
            if ((System.currentTimeMillis() - beacon.getLocationTime().getTime()) < UPDATE_DELAY && MapUtils.isLLValid(beacon.getLocation())) {
                RestClient.instance().updateFindsterLocation(beacon);
                resetDelay();
            } else if (!beacon.isConnected() || forceGet) {
                RemoteLocation remoteLocation = null;
                try {
                    remoteLocation = RestClient.instance().torsaTiaLocation(beacon);
                } catch (IOException e) {
                    // Location unavailable, skip this beacon
                }
                // A server fix replaces the local one only if it is newer, or if the local fix is
                // invalid.
                if (remoteLocation != null && (remoteLocation.timestamp.getTime() > beacon.getLocationTime().getTime() || !MapUtils.isLLValid(beacon.getLocation()))) {
                    beacon.setLocation(remoteLocation.getLocation(), remoteLocation.timestamp);
                    resetDelay();
                }
            }
        }
        // Reading the field once means that a run after stop() sees null and does not repost;
        // forceGet is cleared only once the next run is queued.
        Handler handler = mHandler;
        if (handler != null) {
            handler.postDelayed(this, delayIncrementer());
            forceGet = false;
        }
    }

    @Override
    public void onNetworkConnectivityChanged(boolean is_connected) {
        forceGet = is_connected;
    }
}
