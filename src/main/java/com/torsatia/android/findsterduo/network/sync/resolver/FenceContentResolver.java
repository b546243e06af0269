package com.torsatia.android.findsterduo.network.sync.resolver;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.torsatia.android.findsterduo.logging.Log;

/**
 * Observes the fence rows of the sync provider; the data managers post the bus events themselves.
 */
public class FenceContentResolver extends ContentObserver {

    public FenceContentResolver() {
        super(new Handler(Looper.getMainLooper()));
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        Log.d(getClass().getSimpleName(), "Changed " + uri);
    }
}
