/*
 * Callback reporting a selected Beacon together with its integer position.
 */
package com.torsatia.android.findsterduo.interfaces;

import com.torsatia.android.findsterduo.data.local.Beacon;

public interface FindsterImageSelectedListener {
    void onItemSelected(Beacon beacon, int position);
}
