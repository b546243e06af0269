/*
 * Pairs a fence with a beacon. Both are set once in the constructor and are exposed only through
 * getters.
 */
package com.torsatia.android.findsterduo.helper;

import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.data.local.Fence;

public class FenceNotificationHelper {

    private Fence mFence;
    private Beacon mBeacon;

    public FenceNotificationHelper(Fence fence, Beacon beacon) {
        this.mFence = fence;
        this.mBeacon = beacon;
    }

    public Fence getFence() {
        return mFence;
    }

    public Beacon getBeacon() {
        return mBeacon;
    }

}
