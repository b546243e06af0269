/*
 * Asks the GATT to disconnect from the device. execute always returns true, because disconnect()
 * gives no result to check. It uses the default 10-second timeout, and its timeout handler does
 * nothing.
 */
package com.torsatia.android.findsterduo.bluetooth.gatt.operation;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import com.torsatia.android.findsterduo.logging.Log;

public class GattDisconnectOperation extends GattOperation {
    public GattDisconnectOperation(BluetoothDevice device){
        super(device);
    }

    @Override
    public boolean execute(BluetoothGatt bluetoothGatt) {
        Log.d(TAG, toString());
        bluetoothGatt.disconnect();
        return true;
    }

    @Override
    public void operationTimeout(){
    }

    @Override
    public String toString(){
        return "Disconnect from " + getDevice().getAddress();
    }

    @Override
    public boolean hasAvailableCompletionCallback() {
        return true;
    }

}
