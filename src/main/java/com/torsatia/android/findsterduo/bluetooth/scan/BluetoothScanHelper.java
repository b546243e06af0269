/*
 * Lets one screen subscribe to the shared scanner held by BluetoothMainController and relays its
 * events to the screen's own listener. Starting registers this object as a scan callback,
 * optionally with a timeout posted on a Handler. Stopping removes both the pending timeout and the
 * registration. Start and error notifications are moved onto the activity's UI thread, while
 * device-found events are forwarded on whichever thread the scanner delivers them.
 */
package com.torsatia.android.findsterduo.bluetooth.scan;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import com.torsatia.android.findsterduo.controller.BluetoothMainController;
import com.torsatia.android.findsterduo.logging.Log;

/**
 * Bluetooth Scan Helper for critical Methods. This helper class, can be used among any app component,
 * for efficiency and stability purpose, can only used in a Context of Activity.
 *
 */
public class BluetoothScanHelper implements onBluetoothScanResult {

    private static final String TAG = "BluetoothScan";

    private Activity mActivity;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the helper.
     */
    private Handler mScanHandler;
    private BluetoothScan mBluetoothScan;
    private onBluetoothScanResult mCallback;

    private boolean mIsScanning;

    public BluetoothScanHelper(final Activity activity, final onBluetoothScanResult callback) {
        mCallback = callback;
        mActivity = activity;
        mIsScanning = false;
        mScanHandler = new Handler();
        mBluetoothScan = BluetoothMainController.instance().getBluetoothScan();
    }

    /**
     * Start Scan of bluetooth devices.
     * @param timer Scan duration timer
     */
    public void startScan(final int timer) {
        mIsScanning = true;
        mBluetoothScan.addBluetoothScanCallback(this);
        // The timer is in milliseconds; with 10000 the helper stops itself and reports a null
        // error after 10 seconds. Calling this again before stopScan posts a second timeout.
        mScanHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scanTimeout();
            }
        }, timer);
    }

    /**
     * Start Scan of bluetooth devices.
     */
    public void startScan() {
        mIsScanning = true;
        mBluetoothScan.addBluetoothScanCallback(this);
    }

    /**
     * Stop Scanning, remove handler messages and callbacks.
     */
    public void stopScan() {
        // A null token removes every pending Runnable on this Handler, including any scan timeout.
        mScanHandler.removeCallbacksAndMessages(null);
        mBluetoothScan.removeBluetoothScanCallback(this);
        mIsScanning = false;
    }

    /**
     * Whether Scanning or not.
     * @return true while scanning
     */
    public boolean isScanning() {
        return mIsScanning;
    }

    /**
     * Scan timer out from handler callback, Add "onStopScanning" callback.
     */
    private void scanTimeout() {

        // Unregisters first, then tells the listener on the UI thread that the scan ended with no
        // error.
        stopScan();
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null) {
                    mCallback.onStopScanning(null);
                }
            }
        });
    }

    @Override
    public void onStartScanning() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null) {
                    mCallback.onStartScanning();
                }
            }
        });
    }

    @Override
    public void onStopScanning(final ScanError error) {
        // A null error is ignored here; only a real error ends the scan and reaches the listener.
        if (error != null) {
            stopScan();
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mCallback != null) {
                        mCallback.onStopScanning(error);
                    }
                }
            });
        }
    }

    @Override
    public void onDeviceFound(final BluetoothDevice device, final String SN, final int modelRevision, final int type, final boolean paired, final int rssi) {
        // Found devices are dropped, not even logged, when no listener was given.
        if (mCallback != null) {
            Log.d(TAG, "Found - " + device.getAddress() + ", Model Revision: " + modelRevision + ", Type: " + type + ", Version: " + SN + ", Paired: " + paired + ", rssi: " + rssi);
            mCallback.onDeviceFound(device, SN, modelRevision, type, paired, rssi);
        }
    }

    @Override
    public void onDfuDeviceFound(final BluetoothDevice device, final int rssi) {
        if (mCallback != null) {
            Log.d(TAG, "Found DFU - " + device.getAddress() + ", rssi: " + rssi);
            mCallback.onDfuDeviceFound(device, rssi);
        }
    }

    /**
     * Scanner initialisation errors are not passed on to the listener.
     */
    @Override
    public void onScanNotInitialized(final int internalErrorCode) {
    }
}
