/*
 * Nordic DFU library service that routes its notification taps to DfuNotificationActivity and
 * turns off library debug mode. It also offers a static check for whether this service is
 * currently running.
 */
package com.torsatia.android.findsterduo.dfu;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return DfuNotificationActivity.class;
    }

    public static boolean isDfuServiceRunning(final Context context) {
        final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            // Scans every running service reported by ActivityManager for this class's fully
            // qualified name; returns false when the manager is null or nothing matches.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (DfuService.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected boolean isDebug() {
        return false;
    }
}
