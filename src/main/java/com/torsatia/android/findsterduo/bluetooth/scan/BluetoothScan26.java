/*
 * Runs a Bluetooth LE scan limited to three advertised device names and feeds each match into the
 * inherited deviceFound method. startScan chooses how results are delivered based on whether the
 * app is in the foreground. In the foreground it runs a low-latency scan reported to the
 * in-process ScanCallback. Otherwise it runs a low-power batched scan delivered as a broadcast to
 * PendingIntentScanReceiver. The PendingIntent field records which path is active, and stopScan
 * reads it to stop the matching scan, so start and stop must be called on the same instance.
 */
package com.torsatia.android.findsterduo.bluetooth.scan;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;

import com.torsatia.android.findsterduo.helper.Foreground;
import com.torsatia.android.findsterduo.logging.Log;

import java.util.ArrayList;
import java.util.List;

import org.droidparts.Injector;

public class BluetoothScan26 extends BluetoothScan {

    private static final String TAG = "BluetoothScan";

    /**
     * Non-null only while a background scan started by startScan is running; stopScan uses it to
     * choose which scanner stop call to make and clears it afterwards.
     */
    private PendingIntent mPendingIntent;

    private ScanCallback mScanCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            deviceFound(result.getDevice(), result.getScanRecord().getBytes(), result.getRssi());
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Each batched result is passed on exactly as a single result would be.
            for (ScanResult result : results) {
                deviceFound(result.getDevice(), result.getScanRecord().getBytes(), result.getRssi());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            switch (errorCode) {
                case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
                    Log.e(TAG, "Scan Failed - Already Started");
                    break;
                case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                    Log.e(TAG, "Scan Failed - Registration Failed");
                    break;
                case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
                    Log.e(TAG, "Scan Failed - Feature Unsupported");
                    break;
                case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
                    Log.e(TAG, "Scan Failed - Internal Error");
                    break;
                default:
                    Log.e(TAG, "Scan Failed - Error: " + errorCode);
                    break;
            }
            // After logging, every failure code, including unknown ones, is handed on to
            // onScanNotInitialized.
            onScanNotInitialized(errorCode);
        }
    };

    protected BluetoothScan26() {
        // Stores this object in the receiver's static field so broadcast scan results reach it;
        // the most recently constructed instance replaces any earlier one.
        PendingIntentScanReceiver.mBluetoothScanInstance = this;
    }

    @Override
    public boolean startScan() {

        // When the base class refuses to start, no scanner call is made and false is returned.
        if (!super.startScan()) {
            return false;
        }

        Context context = Injector.getApplicationContext();
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = manager.getAdapter();

        boolean insight = Foreground.get().isForeground();

        // A device passes when its advertised name matches any one of the three filters.
        List<ScanFilter> filters = new ArrayList<>();
        filters.add(new ScanFilter.Builder().setDeviceName("F2G_TRTY").build());
        filters.add(new ScanFilter.Builder().setDeviceName("Findster").build());
        filters.add(new ScanFilter.Builder().setDeviceName("FDSTRDUO").build());

        ScanSettings.Builder builder = new ScanSettings.Builder();
        if (insight) {
            builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        } else {
            builder.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);
            // Background scans run in low-power mode and report results in batches at most every
            // 10000 ms, that is every 10 seconds.
            builder.setReportDelay(10000);
        }
        try {

            if (insight) {
                bluetoothAdapter.getBluetoothLeScanner().startScan(filters, builder.build(), mScanCallback);
            } else {
                Intent intent = new Intent(context, PendingIntentScanReceiver.class);
                intent.setAction("com.torsatia.android.findsterduo.ACTION_FOUND");
                // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every
                // call, so the one stored here is the one stopScan later stops the scan with.
                mPendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                bluetoothAdapter.getBluetoothLeScanner().startScan(filters, builder.build(), mPendingIntent);
            }
        } catch (Exception e) {
            // Any exception from the scanner is only logged, so the method still returns true in
            // that case.
            Log.e(TAG, e.getMessage());
        }

        return true;
    }

    @Override
    public void stopScan() {
        super.stopScan();

        BluetoothManager manager = (BluetoothManager) Injector.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = manager.getAdapter();
        try {
            // A null PendingIntent means the foreground callback scan was the one started.
            if (mPendingIntent == null) {
                bluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
            } else {
                bluetoothAdapter.getBluetoothLeScanner().stopScan(mPendingIntent);
                mPendingIntent = null;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }
}
