/*
 * Writes a byte array to one characteristic, found by service and characteristic UUID, and reports
 * each outcome through onWrite. execute counts the attempt, looks up the characteristic, sets its
 * value and starts the asynchronous write. If the lookup fails or the write does not start, it
 * calls onWrite at once with GATT_FAILURE and an error code. A timeout reports WRITE_TIMEOUT.
 * Success is reported only when outside code calls onWrite with a null error code.
 * maxAttemptsReached lets the caller decide whether to run execute again.
 */
package com.torsatia.android.findsterduo.bluetooth.gatt.operation;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.torsatia.android.findsterduo.logging.Log;
import com.torsatia.android.findsterduo.utils.ByteUtils;
import com.torsatia.android.findsterduo.utils.UUIDUtils;

import java.util.UUID;

public class GattCharacteristicWriteOperation extends GattOperation {

    /**
     * Reasons passed to onWrite; a null code in onWrite means success.
     */
    public enum ErrorCode{
        WRITE_ERROR,
        CHARACTERISTIC_NOT_FOUND,
        WRITE_NOT_INITIALIZED,
        WRITE_TIMEOUT
    }

    public interface OnGattCharacteristicWrite {
        public void onWrite(final GattCharacteristicWriteOperation operation, int status, ErrorCode errorCode);
    }

    private final UUID mService;
    private final UUID mCharacteristic;
    private final byte[] mValue;
    private final OnGattCharacteristicWrite mOnGattCharacteristicWrite;
    /**
     * Counts how many times execute has run on this instance; it is never reset, so retries of the
     * same object add up.
     */
    private int attempts;

    public GattCharacteristicWriteOperation(BluetoothDevice device, UUID service, UUID characteristic, byte[] data, OnGattCharacteristicWrite onGattCharacteristicWrite){
        super(device);

        mService = service;
        mCharacteristic = characteristic;
        mValue = data;
        mOnGattCharacteristicWrite = onGattCharacteristicWrite;
        attempts = 0;
    }

    @Override
    public boolean execute(BluetoothGatt bluetoothGatt) {
        BluetoothGattCharacteristic characteristic = null;

        Log.d(TAG, toString());

        // The count goes up before the lookup, so attempts that cannot find the characteristic
        // also count toward the limit.
        attempts++;

        try{
            // getService returns null for a missing service, and the resulting
            // NullPointerException is swallowed, leaving characteristic null so the not-found path
            // handles it.
            characteristic = bluetoothGatt.getService(mService).getCharacteristic(mCharacteristic);
        }catch (NullPointerException e){
        }
        
        boolean initialized = (characteristic != null);

        if (!initialized){
            onWrite(BluetoothGatt.GATT_FAILURE, ErrorCode.CHARACTERISTIC_NOT_FOUND);
        }else {
            // The value has to be stored on the characteristic before writeCharacteristic, because
            // the write sends whatever value the characteristic holds.
            characteristic.setValue(mValue);
            initialized = bluetoothGatt.writeCharacteristic(characteristic);

            if (!initialized){
                onWrite(BluetoothGatt.GATT_FAILURE, ErrorCode.WRITE_NOT_INITIALIZED);
            }
        }

        return initialized;
    }

    @Override
    public void operationTimeout() {
        onWrite(BluetoothGatt.GATT_FAILURE, ErrorCode.WRITE_TIMEOUT);
    }

    @Override
    public String toString(){
        return "Write to " + UUIDUtils.lookup(mCharacteristic.toString(), mCharacteristic.toString()) +
                ", Data: " + ByteUtils.byteArrayToHexString(getValue()) +
                ", Device: " + getDevice().getAddress();
    }

    /**
     * Logs a line for each known error code, or a success line when errorCode is null, then passes
     * status and code unchanged to the listener if there is one. WRITE_ERROR matches no case, so
     * it logs nothing but is still passed on.
     */
    public void onWrite(int status, ErrorCode errorCode){
        if (errorCode != null){

            switch (errorCode){

                case WRITE_TIMEOUT:
                    Log.d(TAG, "Write to " + UUIDUtils.lookup(mCharacteristic.toString(), mCharacteristic.toString()) +
                            " Error: OPERATION TIMEOUT, Device: " + getDevice().getAddress());
                    break;
                case WRITE_NOT_INITIALIZED:
                    Log.d(TAG, "Write to " + UUIDUtils.lookup(mCharacteristic.toString(), mCharacteristic.toString()) +
                            " Error: NOT INITIALIZED, Device: " + getDevice().getAddress());
                    break;
                case CHARACTERISTIC_NOT_FOUND:
                    Log.d(TAG, "Write to " + UUIDUtils.lookup(mCharacteristic.toString(), mCharacteristic.toString()) +
                            " Error: NOT FOUND, Device: " + getDevice().getAddress());
                    break;
            }
        }else{
            Log.d(TAG, "Write to " + UUIDUtils.lookup(mCharacteristic.toString(), mCharacteristic.toString()) +
                    " Success, Device: " + getDevice().getAddress());
        }

        if (mOnGattCharacteristicWrite != null){
            mOnGattCharacteristicWrite.onWrite(this, status, errorCode);
        }
    }

    @Override
    public boolean hasAvailableCompletionCallback() {
        return true;
    }

    public byte[] getValue(){
        return mValue;
    }

    /**
     * Becomes true on the third execute: after attempts 1 and 2 it returns false, and after
     * attempt 3 it returns true.
     */
    public boolean maxAttemptsReached(){
        return attempts > 2;
    }
}
