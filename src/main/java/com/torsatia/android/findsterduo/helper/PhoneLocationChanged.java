/*
 * Immutable pair of the phone's previous and new coordinates, read through two getters.
 */
package com.torsatia.android.findsterduo.helper;

import com.torsatia.android.findsterduo.utils.LL;

public class PhoneLocationChanged {
    private final LL from;
    private final LL to;

    public PhoneLocationChanged(LL from, LL to) {
        this.from = from;
        this.to = to;
    }

    public LL getFrom() {
        return from;
    }

    public LL getTo() {
        return to;
    }
}
