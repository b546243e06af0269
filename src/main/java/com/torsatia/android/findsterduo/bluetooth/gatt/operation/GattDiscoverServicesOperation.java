/*
 * Starts service discovery on the connected GATT and returns whether the request began. The list
 * of services arrives later, outside this class. Until discovery has finished, getService in the
 * read, write and notification operations finds nothing. It uses a 5-second timeout, and its
 * handler does nothing.
 */
package com.torsatia.android.findsterduo.bluetooth.gatt.operation;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import com.torsatia.android.findsterduo.logging.Log;

public class GattDiscoverServicesOperation extends GattOperation {
    public GattDiscoverServicesOperation(BluetoothDevice device){
        super(device);
    }

    @Override
    public boolean execute(BluetoothGatt bluetoothGatt) {
        Log.d(TAG, "Will discover services for: " + getDevice().getAddress());
        return bluetoothGatt.discoverServices();
    }

    @Override
    public int getTimeoutInMillis(){
        return 5000;
    }

    @Override
    public void operationTimeout() {
        return;
    }

    @Override
    public String toString(){
        return "Discover Services for: " + getDevice().getAddress();
    }

    @Override
    public boolean hasAvailableCompletionCallback() {
        return true;
    }
}
