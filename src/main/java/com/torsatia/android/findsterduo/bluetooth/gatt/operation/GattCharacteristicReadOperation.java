/*
 * Reads one characteristic, found by service and characteristic UUID, from a connected GATT.
 * execute looks up the characteristic and starts the asynchronous read, returning whether the read
 * began. The value comes back later, when outside code calls onRead with the characteristic that
 * was read. onRead then passes it to the optional callback. A timeout does nothing here, so a read
 * that never finishes never reaches the callback.
 */
package com.torsatia.android.findsterduo.bluetooth.gatt.operation;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.torsatia.android.findsterduo.logging.Log;
import com.torsatia.android.findsterduo.utils.UUIDUtils;

import java.util.UUID;

public class GattCharacteristicReadOperation extends GattOperation {

    public interface GattCharacteristicReadCallback {
        public void onRead(final GattCharacteristicReadOperation operation, final BluetoothGattCharacteristic characteristic);
    }

    private final UUID mService;
    private final UUID mCharacteristic;
    private final GattCharacteristicReadCallback mCallback;

    public GattCharacteristicReadOperation(BluetoothDevice device, UUID service, UUID characteristic, GattCharacteristicReadCallback callback){
        super(device);

        mService = service;
        mCharacteristic = characteristic;
        mCallback = callback;
    }

    @Override
    public boolean execute(BluetoothGatt bluetoothGatt) {
        BluetoothGattCharacteristic characteristic = null;

        Log.d(TAG, toString());

        try{
            // getService returns null when the device has no such service, so the chained call
            // throws NullPointerException. The empty catch turns that into a null characteristic,
            // which is handled the same way as an unknown characteristic UUID.
            characteristic = bluetoothGatt.getService(mService).getCharacteristic(mCharacteristic);
        }catch (NullPointerException e){
        }

        boolean initialized = (characteristic != null);

        if (!initialized){
            Log.d(TAG, "Read from " + UUIDUtils.lookup(mCharacteristic.toString(), mCharacteristic.toString()) +
                    " Error: NOT FOUND, Device: " + getDevice().getAddress());
        }else{
            // A false result means the request was not started, so no value will arrive for this
            // operation.
            initialized = bluetoothGatt.readCharacteristic(characteristic);

            if (!initialized){
                Log.d(TAG, "Read from " + UUIDUtils.lookup(mCharacteristic.toString(), mCharacteristic.toString()) +
                        " Error: NOT INITIALIZED, Device: " + getDevice().getAddress());
            }
        }

        // True only means the read was started; the value itself arrives later through onRead.
        return initialized;
    }

    @Override
    public int getTimeoutInMillis(){
        // 5000 ms replaces the 10-second default set in GattOperation.
        return 5000;
    }

    @Override
    public void operationTimeout() {
    }

    @Override
    public String toString(){
        return "Read from " + UUIDUtils.lookup(mCharacteristic.toString(), mCharacteristic.toString()) +
                ", Device: " + getDevice().getAddress();
    }

    /**
     * Hands the read result to the callback given at construction, together with this operation;
     * with a null callback nothing happens.
     */
    public void onRead(BluetoothGattCharacteristic characteristic){
        if (mCallback != null){
            mCallback.onRead(this, characteristic);
        }
    }

    @Override
    public boolean hasAvailableCompletionCallback() {
        return true;
    }
}
