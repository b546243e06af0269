/*
 * Tracks one pairing attempt with a Bluetooth device. run() reports a timeout to the callback
 * unless stop() was called first. readDeviceInfo queues GATT reads of the firmware revision,
 * software revision and serial number, and this helper is also the read callback: onRead copies
 * each result into the linked device object. Callers raise the timeout counter with
 * incrementTimeout, and stop() sets it to 3.
 */
package com.torsatia.android.findsterduo.helper;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;

import com.torsatia.android.findsterduo.bluetooth.gatt.GattAttributesTrinity;
import com.torsatia.android.findsterduo.bluetooth.gatt.operation.GattCharacteristicReadOperation;
import com.torsatia.android.findsterduo.controller.BluetoothMainController;
import com.torsatia.android.findsterduo.interfaces.BluetoohFindsterDevice;
import com.torsatia.android.findsterduo.interfaces.PairTimeout;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class PairTimeoutHelper implements Runnable, GattCharacteristicReadOperation.GattCharacteristicReadCallback{

    private BluetoohFindsterDevice bluetoohFindsterDevice;
    private PairTimeout callback;
    private BluetoothDevice bluetoothDevice;
    /**
     * Volatile so that a stop() on one thread is seen by run() on another.
     */
    private volatile boolean stoped;
    private int timeout;
    private boolean isDevicePaired;

    public PairTimeoutHelper(BluetoothDevice device, BluetoohFindsterDevice bluetoohFindsterDevice, PairTimeout callback) {
        this.bluetoohFindsterDevice = bluetoohFindsterDevice;
        this.callback = callback;
        this.bluetoothDevice = device;
        stoped = false;
        timeout = 0;
    }

    public PairTimeoutHelper(BluetoothDevice device, BluetoohFindsterDevice bluetoohFindsterDevice) {
        this(device, bluetoohFindsterDevice, null);
    }

    public PairTimeoutHelper(BluetoothDevice device){
        this(device, null, null);
    }

    @Override
    public void run() {
        // Does nothing without a callback or after stop(); the two shorter constructors leave the
        // callback null, so run then never reports.
        if (callback != null && !stoped) {
            callback.timeout(bluetoothDevice);
        }
    }

    public BluetoohFindsterDevice getBluetoohFindsterDevice() {
        return bluetoohFindsterDevice;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public void stop(){
        timeout = 3;
        stoped = true;
    }

    public void incrementTimeout() {
        timeout++;
    }

    public int getTimeout() {
        return timeout;
    }

    /**
     * Queues three reads, in this order, on the shared GATT manager; the results arrive later
     * through onRead.
     */
    public void readDeviceInfo() {
        readData(bluetoothDevice, GattAttributesTrinity.DEVICE_INFORMATION_SERV, GattAttributesTrinity.DEVICE_FIRMWARE_REVISION);
        readData(bluetoothDevice, GattAttributesTrinity.DEVICE_INFORMATION_SERV, GattAttributesTrinity.DEVICE_SOFTWARE_REVISION);
        readData(bluetoothDevice, GattAttributesTrinity.DEVICE_INFORMATION_SERV, GattAttributesTrinity.DEVICE_SERIAL_NUMBER);
    }

    public void setDevicePaired(boolean isDevicePaired) {
        this.isDevicePaired = isDevicePaired;
    }

    public boolean isDevicePaired() {
        return isDevicePaired;
    }

    private void readData(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid) {
        // A null device queues nothing, so onRead is never called for it.
        if (device != null)
            BluetoothMainController.instance().getGattManager().queue(new GattCharacteristicReadOperation(device, serviceUuid, characteristicUuid, this));
    }

    /**
     * Values are decoded as UTF-8. A software revision that is not a plain integer, e.g. "12a",
     * stores a null build number instead of throwing.
     */
    @Override
    public void onRead(GattCharacteristicReadOperation operation, BluetoothGattCharacteristic characteristic) {
        UUID charUuid = characteristic.getUuid();
        byte[] value = characteristic.getValue();
        if (charUuid.equals(GattAttributesTrinity.DEVICE_SERIAL_NUMBER)) {
            String serialNumber = new String(value, StandardCharsets.UTF_8);
            bluetoohFindsterDevice.setSerialNumber(serialNumber);
        } else if (charUuid.equals(GattAttributesTrinity.DEVICE_FIRMWARE_REVISION)) {
            String fwVersion = new String(value, StandardCharsets.UTF_8);
            bluetoohFindsterDevice.setFwVersion(fwVersion);
        } else if (charUuid.equals(GattAttributesTrinity.DEVICE_SOFTWARE_REVISION)) {
            String fwBuildVersion = new String(value, StandardCharsets.UTF_8);
            try {
                int version = Integer.parseInt(fwBuildVersion);
                bluetoohFindsterDevice.setFwBuildNumber(version);
            } catch (NumberFormatException e) {
                bluetoohFindsterDevice.setFwBuildNumber(null);
            }
        }
    }
}
