/*
 * Single callback reporting which BluetoothDevice hit a pairing timeout.
 */
package com.torsatia.android.findsterduo.interfaces;

import android.bluetooth.BluetoothDevice;

public interface PairTimeout {
    void timeout(BluetoothDevice device);
}
