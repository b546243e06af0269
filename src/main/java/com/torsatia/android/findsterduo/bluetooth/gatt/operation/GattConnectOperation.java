/*
 * Marks a connect step for a device. execute only logs and returns true, and it leaves the GATT
 * untouched. autoConnect exposes a flag, false unless given, for the code that opens the
 * connection. The step reports no completion callback, uses a 1-second timeout, and its timeout
 * handler does nothing.
 */
package com.torsatia.android.findsterduo.bluetooth.gatt.operation;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import com.torsatia.android.findsterduo.logging.Log;

public class GattConnectOperation extends GattOperation {

    private boolean auto_connect;

    public GattConnectOperation(BluetoothDevice device){
        super(device);
        auto_connect = false;
    }

    public GattConnectOperation(BluetoothDevice device, boolean autoConnect){
        super(device);
        auto_connect = autoConnect;
    }

    public boolean autoConnect(){
        return auto_connect;
    }

    @Override
    public boolean execute(BluetoothGatt bluetoothGatt) {
        Log.d(TAG, toString());
        // The bluetoothGatt argument is not used, so no connection is started here.
        return true;
    }

    @Override
    public void operationTimeout(){
    }

    @Override
    public int getTimeoutInMillis(){
        return 1000;
    }

    @Override
    public String toString(){
        return "Connect to " + getDevice().getAddress();
    }

    @Override
    public boolean hasAvailableCompletionCallback() {
        return false;
    }
}
