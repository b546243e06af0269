/*
 * Runs a pairing scan over a hub's GATT link: it writes a start command to the COMM
 * characteristic, listens for COMM data notifications, and reports progress through
 * OnFindsterResult. startScan registers the listener, sets a budget of MAX_TIMEOUT attempts and
 * sends the first command. Each notification whose second byte is 0x01, and each failed start
 * write, spends one attempt and resends until the budget runs out and onFindsterNotFound fires.
 * Any other reply is parsed, checked by isValidBeacon, and confirmed with a one-byte write whose
 * success stops the scan and hands a filled Beacon to the callback. stopScan zeroes the shared
 * timeout so startCommand then sends nothing.
 */
package com.torsatia.android.findsterduo.utils;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.bluetooth.Sensor;
import com.torsatia.android.findsterduo.bluetooth.gatt.GattManager;
import com.torsatia.android.findsterduo.bluetooth.gatt.operation.GattCharacteristicWriteOperation;
import com.torsatia.android.findsterduo.controller.BluetoothMainController;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.logging.Log;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;

import java.util.Locale;

import org.droidparts.Injector;

public class ScanFindster implements GattManager.CharacteristicChangeListener {

    /**
     * Every call on this listener is guarded by a null check, so a null callback is allowed.
     */
    public interface  OnFindsterResult {
        void onStartScanning();
        void onStopScanning();
        void onFindsterFound(Beacon beacon, boolean updated);
        void onFindsterNotFound();
        void onErrorFound(int error_code, String msg);
    }

    private final String TAG = getClass().getSimpleName();

    private OnFindsterResult callback;

    /**
     * address, version and local_id hold the last parsed reply; the pairing write's callback reads
     * these fields when it completes, not values captured at queue time.
     */
    private String address = null;
    private String version = null;
    private int local_id = -1;

    private boolean scanning = false;
    /**
     * Attempts left in the current scan; 0 means stopped or exhausted, and startCommand then sends
     * nothing.
     */
    private int timeout = 0;

    private final static int MAX_TIMEOUT = 5;

    public ScanFindster(OnFindsterResult callback) {
        this.callback = callback;
    }

    public void startScan() {
        // A second startScan while one runs is ignored, so the listener and budget aren't reset.
        if (scanning) return;

        if (callback != null) {
            callback.onStartScanning();
        }

        timeout = MAX_TIMEOUT;
        BluetoothMainController.instance().getGattManager().addCharacteristicChangeListener(
                Sensor.COMM.getDataUUID(), this
        );
        // Set before startCommand, so a write that fails at once can still stop the scan.
        scanning = true;
        startCommand();
    }

    public void stopScan() {
        if (!scanning) return;

        // Unregistering first means later notifications no longer reach this object.
        BluetoothMainController.instance().getGattManager().removeCharacteristicChangeListener(this);
        // Zeroing the budget turns any pending startCommand or failed-write retry into a no-op.
        timeout = 0;
        if (callback != null) {
            callback.onStopScanning();
        }
        scanning = false;
    }



    @Override
    public void onCharacteristicChanged(String deviceAddress, BluetoothGattCharacteristic characteristic) {
        byte[] d = characteristic.getValue();
        // Only messages whose first byte is 0x03 are handled; anything else is ignored.
        if (d[0] != 0x03) return;

        Log.e(TAG, ByteUtils.byteArrayToHexString(d));


        // A second byte of 0x01 spends one attempt: starting from 5, the fifth such reply stops
        // the scan and reports not found, and earlier ones resend the start command.
        if (d[1] == 0x01) {
            timeout--;
            if (timeout <= 0) {
                stopScan();
                if (callback != null) {
                    callback.onFindsterNotFound();
                }
            }
            else {
                startCommand();
            }
        }
        else {
            final BeaconDataManager beaconDataManager = Injector.getDependency(Injector.getApplicationContext(), BeaconDataManager.class);

            // Formatter prints negative bytes unsigned, so a byte of 0xAB appears as AB in the
            // eight colon-separated groups.
            address = String.format("%02X:%02X:%02X:%02X:%02X:%02X:%02X:%02X", d[4], d[5], d[6], d[7], d[8], d[9], d[10], d[11]);
            // The two bytes print as signed decimals, so 1 and 8 give "1.8".
            version = String.format(Locale.US, "%d.%d", d[12], d[13]);
            // The local id is read from byte 2 as an unsigned value.
            local_id = 0xFF & d[2];

            // A rejected reply ends handling here without stopping the scan, so later replies can
            // still be paired.
            if (!isValidBeacon(beaconDataManager, address, version)) return;

            byte pairData[] = { 0x03 };

            BluetoothDevice bluetoothDevice = BluetoothMainController.instance().getHubController().
                    getBluetoothDevice();

            // Without a hub device no pairing write is queued and this reply is dropped.
            if (bluetoothDevice != null) {
                BluetoothMainController.instance().getGattManager().queue(
                        new GattCharacteristicWriteOperation(
                                bluetoothDevice,
                                Sensor.COMM.getServiceUUID(),
                                Sensor.COMM.getWriteUUID(),
                                pairData,
                                new GattCharacteristicWriteOperation.OnGattCharacteristicWrite() {
                                    @Override
                                    public void onWrite(GattCharacteristicWriteOperation operation, int status,
                                                        GattCharacteristicWriteOperation.ErrorCode errorCode) {
                                        // Only a successful write completes pairing; a failure
                                        // resends the start command, not the pairing byte.
                                        if (status == BluetoothGatt.GATT_SUCCESS) {
                                            stopScan();
                                            Beacon beacon = beaconDataManager.getBeaconByAddress(address);
                                            boolean updated = false;
                                            // A known address reuses the stored Beacon and flags
                                            // it as updated; otherwise a new Beacon is built.
                                            if (beacon == null) {
                                                beacon  = new Beacon();
                                            }
                                            else {
                                                updated = true;
                                            }

                                            beacon.mNetworkId = local_id;
                                            // Clearing deleted un-marks a beacon that was marked
                                            // deleted when it is paired again.
                                            beacon.deleted = false;
                                            beacon.mAddress = address;
                                            beacon.mFwVersion = version;

                                            if ( callback != null ) {
                                                callback.onFindsterFound(beacon, updated);
                                            }
                                        }
                                        else {
                                            startCommand();
                                        }
                                    }
                                }));
            }
        }
    }

    /**
     * Checks run in order and only the first failure is reported: owned-count limit, MAC format,
     * MAC type, then a minimum firmware of 1.08 via VersionUtils.compareVersion.
     */
    private boolean isValidBeacon(BeaconDataManager beaconManager, String address, String version) {
        boolean res = true;
        String msg_error = "";
        int msg_error_id = -1;
        // The limit applies only to new addresses: with exactly four owned beacons, re-pairing one
        // of them still passes.
        if (beaconManager.getBeaconsOwnedByMe().size() == 4 && beaconManager.getBeaconByAddress(address) == null) {
            res = false;
            msg_error = "Max findster reached";
            msg_error_id = R.string.pair_findster_error_max_reached;
        }
        else if (!MacAddressUtils.validateV1Mac(address)) {
            res = false;
            msg_error = "Invalid Findster Mac";
            msg_error_id = R.string.pair_findster_error_invalid_mac;
        }
        else if (!MacAddressUtils.isValidFindster(address)) {
            res = false;
            msg_error = "Invalid Findster Mac Type";
            msg_error_id = R.string.pair_findster_error_invalid_type;
        }
        else if (VersionUtils.compareVersion(version, "1.08") < 0) {
            res = false;
            msg_error = "Old Findster version - " + version;
            msg_error_id = R.string.pair_findster_error_old_version;
        }

        // On rejection both the string resource id and the English text go to the callback, and
        // the address is logged.
        if (!res) {
            Log.e(TAG, msg_error);
            Log.e(TAG, "MAC -> " + address);
            if (callback != null) {
                callback.onErrorFound(msg_error_id, msg_error);
            }
        }

        return res;
    }

    private void startCommand() {
        if (timeout == 0) return;
        byte startData[] = { 0x02, (byte)0xFF, (byte)0xFF, (byte)0xFF };
        BluetoothMainController bluetoothMainController = BluetoothMainController.instance();
        BluetoothDevice device = bluetoothMainController.getHubController().getBluetoothDevice();
        // With no hub device nothing is queued, so the scan waits with no write outstanding.
        if (device != null) {
            bluetoothMainController.getGattManager().queue(
                new GattCharacteristicWriteOperation(
                    device,
                    Sensor.COMM.getServiceUUID(),
                    Sensor.COMM.getWriteUUID(),
                    startData,
                    new GattCharacteristicWriteOperation.OnGattCharacteristicWrite() {
                        @Override
                        public void onWrite(GattCharacteristicWriteOperation operation, int status,
                                            GattCharacteristicWriteOperation.ErrorCode errorCode) {
                            // Successful writes do nothing here; progress then depends on
                            // notifications handled by onCharacteristicChanged.
                            if (status != BluetoothGatt.GATT_SUCCESS) {
                                // A failure arriving after stopScan finds a zero budget and
                                // returns, so it can't restart the loop or report not found twice.
                                if (timeout <= 0) return;
                                timeout--;
                                if (timeout == 0) {
                                    stopScan();
                                    if (callback != null) {
                                        callback.onFindsterNotFound();
                                    }
                                }
                                else {
                                    startCommand();
                                }
                            }
                        }
                    })
            );
        }
    }
}
