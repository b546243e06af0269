/*
 * Base for one GATT step tied to a device. Subclasses start their request in execute and return
 * false when it could not start. Each subclass also gives a timeout length, a handler to run when
 * that time runs out, and whether a completion callback will report the end of the step.
 */
package com.torsatia.android.findsterduo.bluetooth.gatt.operation;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

public abstract class GattOperation {

    /**
     * Used by any subclass that does not override getTimeoutInMillis.
     */
    protected static final int DEFAULT_TIMEOUT_IN_MILLIS = 10 * 1000; // 10 seconds
    protected final String TAG = "Bluetooth";

    private BluetoothDevice mDevice;

    protected GattOperation(BluetoothDevice device){
        mDevice = device;
    }

    public BluetoothDevice getDevice(){
        return mDevice;
    }

    public int getTimeoutInMillis(){
        return DEFAULT_TIMEOUT_IN_MILLIS;
    }

    public abstract boolean execute(BluetoothGatt bluetoothGatt);

    public abstract void operationTimeout();

    @Override
    public String toString(){
        return "Device: " + getDevice().getAddress();
    }

    public abstract boolean hasAvailableCompletionCallback();
}
