/*
 * Receives batched background scan results as broadcasts and hands each one to the scanner
 * instance that BluetoothScan26's constructor stores in the static field.
 */
package com.torsatia.android.findsterduo.bluetooth.scan;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public class PendingIntentScanReceiver extends BroadcastReceiver {

    protected static BluetoothScan mBluetoothScanInstance;

    /**
     * A public no-argument constructor lets the system create the receiver for each broadcast.
     */
    public PendingIntentScanReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // A missing extra gives -1, which matches neither accepted type, so the broadcast is
        // ignored.
        int callbackType = intent.getIntExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, -1);

        if (callbackType == ScanSettings.CALLBACK_TYPE_ALL_MATCHES || callbackType == ScanSettings.CALLBACK_TYPE_FIRST_MATCH) {

            // Results that arrive while no scanner instance is registered are dropped.
            if (mBluetoothScanInstance != null) {
                ArrayList<ScanResult> results = intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);
                for (ScanResult result : results) {
                    mBluetoothScanInstance.deviceFound(result.getDevice(), result.getScanRecord().getBytes(), result.getRssi());
                }
            }
        }
    }
}
