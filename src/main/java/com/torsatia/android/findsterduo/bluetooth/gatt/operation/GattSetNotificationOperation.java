/*
 * Turns notifications for one characteristic on or off, on the phone and on the remote device.
 * execute first turns local delivery on or off with setCharacteristicNotification. It then writes
 * the matching enable or disable value into the given descriptor, so the device starts or stops
 * sending. It succeeds only if both steps do. Any exception along the way, such as a missing
 * service, characteristic or descriptor, is logged and returns false. The timeout handler does
 * nothing.
 */
package com.torsatia.android.findsterduo.bluetooth.gatt.operation;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.torsatia.android.findsterduo.logging.Log;
import com.torsatia.android.findsterduo.utils.UUIDUtils;

import java.util.UUID;

public class GattSetNotificationOperation extends GattOperation {

    private final UUID mServiceUuid;
    private final UUID mCharacteristicUuid;
    private final UUID mDescriptorUuid;
    private final boolean mEnable;

    public GattSetNotificationOperation(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, UUID descriptorUuid, boolean enable){
        super(device);

        mServiceUuid = serviceUuid;
        mCharacteristicUuid = characteristicUuid;
        mDescriptorUuid = descriptorUuid;
        mEnable = enable;
    }

    @Override
    public boolean execute(BluetoothGatt bluetoothGatt) {
        try{
            BluetoothGattCharacteristic characteristic = bluetoothGatt.getService(mServiceUuid).getCharacteristic(mCharacteristicUuid);
            // The local setting is changed before the descriptor step, so a false result later on
            // can still leave local delivery changed.
            boolean notificationSet = bluetoothGatt.setCharacteristicNotification(characteristic, mEnable);

            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(mDescriptorUuid);
            // Chooses the notification values, not the indication values, to match mEnable.
            descriptor.setValue(mEnable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

            boolean descriptorWritten = bluetoothGatt.writeDescriptor(descriptor);

            Log.d(TAG,"Enable Notification " + UUIDUtils.lookup(mCharacteristicUuid.toString(), mCharacteristicUuid.toString())
                    + ", " + notificationSet + ", " +  descriptorWritten + ", Device: " + getDevice().getAddress());

            // Both the local setting and the descriptor write must succeed for the step to count
            // as started.
            return notificationSet && descriptorWritten;
        }catch (Exception e){
            Log.d(TAG,"Enable Notification for " + UUIDUtils.lookup(mCharacteristicUuid.toString(), mCharacteristicUuid.toString())
                    + " Error: " + e.getMessage() +
                    ", Device: " + getDevice().getAddress());
            return false;
        }

    }

    @Override
    public void operationTimeout() {
    }

    @Override
    public String toString(){
        return "Enable Notification " + UUIDUtils.lookup(mCharacteristicUuid.toString(), mCharacteristicUuid.toString()) +
        ", Device: " + getDevice().getAddress();
    }

    @Override
    public boolean hasAvailableCompletionCallback() {
        return true;
    }

}
