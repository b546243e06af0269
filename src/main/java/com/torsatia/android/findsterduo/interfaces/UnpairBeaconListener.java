package com.torsatia.android.findsterduo.interfaces;

import com.torsatia.android.findsterduo.data.local.Beacon;

/**
 * One callback covers both outcomes; check success before trusting the removal.
 */
public interface UnpairBeaconListener {

    /**
     * Event triggered when a beacon was removed from account on service
     * @param beacon The removed beacon
     * @param success If the unpair was successful
     */
    void beaconUnpaired(Beacon beacon, boolean success);
}
