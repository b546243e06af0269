/*
 * Keeps one SyncAdapter per process and returns its binder to the sync framework when the
 * framework binds.
 */
package com.torsatia.android.findsterduo.network.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Binds the SyncAdapter for the sync framework.
 */
public class SyncService extends Service {

    private static SyncAdapter sSyncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        // The lock stops two service instances in the same process from each building an adapter,
        // so all of them share the first one in the static field.
        synchronized (SyncService.class) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new SyncAdapter(getApplicationContext());
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // onCreate always runs before onBind in the Service lifecycle, so the adapter is set by
        // this point.
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
