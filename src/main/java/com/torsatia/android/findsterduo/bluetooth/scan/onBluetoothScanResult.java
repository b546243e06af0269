package com.torsatia.android.findsterduo.bluetooth.scan;

import android.bluetooth.BluetoothDevice;

/**
 * Listener for scan lifecycle events and for the devices found.
 */
public interface onBluetoothScanResult {

    /**
     * Start scanning devices action.
     */
    void onStartScanning();

    /**
     * Stop scanning devices action.
     * @param error
     */
    void onStopScanning(final ScanError error);

    /**
     * Found a Guardian device action.
     * @param device
     * @param SN
     * @param modelRevision
     * @param type
     * @param paired
     * @param rssi
     */
    void onDeviceFound(final BluetoothDevice device, final String SN, final int modelRevision, final int type, final boolean paired, final int rssi);

    /**
     * Found a Guardian device in a Firmware Download mode.
     * @param device
     * @param rssi
     */
    void onDfuDeviceFound(final BluetoothDevice device, final int rssi);

    /**
     * Callback if Bluetooth cannot scan devices.
     * @param errorCode
     */
    void onScanNotInitialized(final int errorCode);
}
