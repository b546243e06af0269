/*
 * Asks the connected GATT for the remote signal strength. execute only starts the request and
 * reports whether it began. The value arrives outside this class. The timeout is 5 seconds, and
 * its handler does nothing.
 */
package com.torsatia.android.findsterduo.bluetooth.gatt.operation;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

public class GattCharacteristicReadRSSIOperation extends GattOperation {
    public GattCharacteristicReadRSSIOperation(BluetoothDevice device){
        super(device);
    }

    @Override
    public boolean execute(BluetoothGatt bluetoothGatt) {
        return bluetoothGatt.readRemoteRssi();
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
        return "Rssi Operation - Device: " + getDevice().getAddress();
    }

    @Override
    public boolean hasAvailableCompletionCallback() {
        return true;
    }
}
