/*
 * Holds a beacon together with the from and to LL values of a location change. All three fields
 * are final and are set once in the constructor.
 */
package com.torsatia.android.findsterduo.helper;

import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.utils.LL;

public class FindsterLocationChanged {

    private final Beacon beacon;
    private final LL from;
    private final LL to;

    public FindsterLocationChanged(Beacon beacon, LL from, LL to) {
        this.beacon = beacon;
        this.from = from;
        this.to = to;
    }

    public Beacon torsaTia() {
        return beacon;
    }

    public LL getFrom() {
        return from;
    }

    public LL getTo() {
        return to;
    }

}
