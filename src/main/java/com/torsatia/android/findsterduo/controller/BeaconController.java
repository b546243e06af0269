/*
 * Bridges the hub's Bluetooth link and local Beacon records in both directions. Notifications from
 * the data characteristics of each Sensor in SENSOR_LIST reach onCharacteristicChanged, are split
 * by sensor and command byte, parsed into Packet objects and applied to the Beacon found by
 * network id, while device dumps match beacons by address. Outgoing commands are nine-byte arrays
 * queued as writes to the COMM characteristic. GATT listeners are added in the constructor; start
 * and stop only attach and detach the EventBus receiver.
 */
package com.torsatia.android.findsterduo.controller;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.graphics.Color;

import com.torsatia.android.findsterduo.bluetooth.Sensor;
import com.torsatia.android.findsterduo.bluetooth.gatt.GattManager;
import com.torsatia.android.findsterduo.bluetooth.gatt.operation.GattCharacteristicWriteOperation;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.data.local.Hub;
import com.torsatia.android.findsterduo.logging.Log;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;
import com.torsatia.android.findsterduo.manager.HubDataManager;
import com.torsatia.android.findsterduo.utils.ByteUtils;
import com.torsatia.android.findsterduo.utils.MacAddressUtils;
import com.torsatia.android.findsterduo.utils.Packet;
import com.torsatia.android.findsterduo.utils.Preferences;
import com.torsatia.android.findsterduo.utils.VersionUtils;

import java.util.Locale;
import java.util.UUID;

import org.droidparts.Injector;
import org.droidparts.bus.EventBus;
import org.droidparts.concurrent.task.SimpleAsyncTask;

public class BeaconController implements Controller, GattManager.CharacteristicChangeListener {

    private final String TAG = getClass().getSimpleName();

    private Context mContext;
    private GattManager mGattManager;

    /**
     * Listeners are added here rather than in start, so notifications arrive from construction on;
     * stop does not remove them.
     */
    public BeaconController(final Context context, final GattManager gattManager) {
        mContext = context;

        mGattManager = gattManager;

        for (Sensor sensor : Sensor.SENSOR_LIST) {
            mGattManager.addCharacteristicChangeListener(sensor.getDataUUID(), this);
        }
    }


    @Override
    public void start() {
        EventBus.registerAnnotatedReceiver(this);
    }

    @Override
    public void stop() {
        EventBus.unregisterAnnotatedReceiver(this);
    }

    /**
     * The local connectivity code 6 is set before the command is queued, so it changes even when
     * no hub device is available to write to.
     */
    public void disconnect(final Beacon beacon) {
        beacon.setConnectivity(6);

        // Commands share one nine-byte layout: 4 in byte 0, network id in byte 1, RGB in bytes 2
        // to 4, environment in byte 6, flags in bytes 7 and 8, here byte 7. The (byte)(int) cast
        // keeps the low eight bits, so id 200 goes out as 0xC8.
        byte[] array = {4, (byte) (int) beacon.getNetworkId(), 0, 0, 0, 0, 0, 1, 0};
        write(array);
    }

    public void unpair(final Beacon beacon) {
        // Same layout as disconnect with the flag in byte 8, and no local connectivity change.
        byte[] array = {4, (byte) (int) beacon.getNetworkId(), 0, 0, 0, 0, 0, 0, 1};
        write(array);
    }


    public void changeEnvironment(Preferences.Environment environment, Beacon beacon) {

        byte[] array;
        // A null beacon leaves byte 1 as 0; processComm sends the saved map environment this way.
        if (beacon != null) {
            array = new byte[]{4, (byte) (int) beacon.getNetworkId(), 0, 0, 0, 0, (byte) environment.value(), 0, 0};
        } else {
            array = new byte[]{4, 0, 0, 0, 0, 0, (byte) environment.value(), 0, 0};
        }
        write(array);
    }


    public void changeBeaconColor(final Beacon beacon) {

        // Firmware that compareVersion ranks below 1.04 gets no colour command at all.
        if (VersionUtils.compareVersion(beacon.getFwVersion(), "1.04") < 0) {
            return;
        }

        // Color splits the packed ARGB int into channels of 0 to 255 and alpha is dropped:
        // 0xFF3366CC gives r 0x33, g 0x66, b 0xCC in bytes 2 to 4.
        final int color = beacon.getColorInt();
        final int r = Color.red(color);
        final int g = Color.green(color);
        final int b = Color.blue(color);


        byte[] array = {4, (byte) (int) beacon.getNetworkId(), (byte) r, (byte) g, (byte) b, 0, 0, 0, 0};
        write(array);
    }


    @Override
    public synchronized void onCharacteristicChanged(final String address, final BluetoothGattCharacteristic characteristic) {
        final UUID data_uuid = characteristic.getUuid();
        final byte[] value = characteristic.getValue();
        if (value == null || value.length == 0) {
            return;
        }

        if (data_uuid.equals(Sensor.KEYS.getDataUUID())) {
            processKey(value);
        } else if (data_uuid.equals(Sensor.COMM.getDataUUID())) {
            processComm(value);
        } else if (data_uuid.equals(Sensor.GPS.getDataUUID())) {
            processGps(value);
        } else if (data_uuid.equals(Sensor.ACCELEROMETER.getDataUUID())) {
            processAcc(value);
        }
    }


    /**
     * Branches on the command byte: 0x09, 0x06 and 0x08 are replies handled below, 0x12, 0x14 and
     * 0x15 are offline-activity notices, 0x04 and 0x05 fall through to packet parsing, and other
     * bytes are logged as undefined.
     */
    private void processComm(final byte[] value) {
        if (value[0] == 0x09) {
            Log.e(TAG, "UNPAIR ACK: " + ByteUtils.byteArrayToHexString(value));
            // Needs byte 1, and byte 2 unless byte 1 is 0x01. The event carries -1 when byte 1 is
            // 0x01, otherwise byte 2 widened with its sign, so 0x85 arrives as -123.
            if (value.length < 2 || (value[1] != 0x01 && value.length < 3)) {
                return;
            }
            EventBus.postEvent("trigger.event.findster.unpair", value[1] == 0x01 ? -1 : (int) value[2]);
            return;
        } else if (value[0] == 0x06) {
            // A reply whose byte 1 is not 0x01 resends the saved map environment with no beacon
            // id; a one-byte reply does nothing.
            if (value.length > 1 && value[1] != 0x01) {
                final Preferences preferences = new Preferences();
                final Preferences.Environment mapEnvironment = preferences.getMapEnvironment();
                changeEnvironment(mapEnvironment, null);
            }
            return;
        } else if (value[0] == 0x08) {
            askDevicesResult(value);
            return;
        } else if (value[0] == 0x12) {
            if (value.length > 2 && value[1] != 0x01) {
                Log.e(TAG, "----- Offline Activity Available -----");
                Log.d(TAG, ByteUtils.byteArrayToHexString(value));

                // Masking reads byte 2 unsigned, so 0x85 gives id 133 rather than -123.
                final int beaconNetworkId = 0xFF & value[2];
                final BeaconDataManager manager = Injector.getDependency(mContext, BeaconDataManager.class);
                final Beacon beaconByMazeID = manager.getBeaconByMazeID(beaconNetworkId);
                if (beaconByMazeID != null) {
                    String fwVersion = beaconByMazeID.getFwVersion();
                    VersionUtils.compareVersion(fwVersion, "2.0");
                }
            }
            return;
        } else if (value[0] == 0x14) {
            if (value.length > 1 && value[1] != 0x01) {
                Log.e(TAG, "----- Offline Activity data started -----");
                Log.d(TAG, ByteUtils.byteArrayToHexString(value));
            }
            return;
        } else if (value[0] == 0x15) {
            Log.e(TAG, "----- Offline Activity data ended -----");
            Log.d(TAG, ByteUtils.byteArrayToHexString(value));
            return;
        } else if (value[0] != 0x05 && value[0] != 0x04) {
            Log.e(TAG, "Command not defined: " + value[0]);
            return;
        }

        Packet packet = Sensor.COMM.parse(value);
        if (packet == null) return;
        if (packet.getDeviceID() == 0) {
            return;
        }
        Log.d(TAG, packet.toString());

        final BeaconDataManager beaconDataManager = Injector.getDependency(mContext, BeaconDataManager.class);
        final Beacon beacon = beaconDataManager.getBeaconByMazeID(packet.getDeviceID());

        // Unknown ids are ignored. A timed-out packet only sets connectivity 5; otherwise battery
        // is updated and connectivity 0 is stored as 9, other values as received.
        if (beacon != null) {

            if (!packet.timeout()) {
                // RSSI, SF and PWR are stored only when the connected hub's firmware ranks above
                // 1.05; getConnectedHub must return a hub here, since its version is read
                // directly.
                final Hub connectedHub = Injector.getDependency(Injector.getApplicationContext(), HubDataManager.class).getConnectedHub();

                if (packet.getConnectivityValue() == 0) {
                    beacon.setConnectivity(9);
                    beacon.setBattery(packet.getBattValue());

                    if (VersionUtils.compareVersion(connectedHub.getFwVersion(), "1.05")
                            > 0) {
                        beacon.setConnectivityData(packet.getRssiValue(), packet.getSF(), packet.getPWR());
                    }
                } else {
                    beacon.setBattery(packet.getBattValue());
                    if (VersionUtils.compareVersion(connectedHub.getFwVersion(), "1.05")
                            > 0) {
                        beacon.setConnectivityData(packet.getRssiValue(), packet.getSF(), packet.getPWR());
                    }
                    beacon.setConnectivity(packet.getConnectivityValue());
                }
            } else {
                beacon.setConnectivity(5);
            }
        }
    }


    /**
     * Acts only on command 0x05 frames: a fresh, non-timed-out KEYS packet from a known beacon
     * passes its key value to keyPressed; anything else is dropped silently.
     */
    private void processKey(final byte[] value) {
        //only for commands
        if (value[0] != 0x05) {
            return;
        }

        final Packet packet = Sensor.KEYS.parse(value);
        if (packet == null) return;
        //check end of packet
        if (packet.getDeviceID() == 0) {
            return;
        }
        Log.d(TAG, packet.toString());

        if (!packet.timeout()) {
            final BeaconDataManager beaconDataManager = Injector.getDependency(mContext, BeaconDataManager.class);
            final Beacon beacon = beaconDataManager.getBeaconByMazeID(packet.getDeviceID());

            if (beacon != null) {
                beacon.keyPressed(packet.getKeyValue());
            }
        }
    }


    /**
     * Same flow as processKey, except other commands are logged as hex before being dropped; a
     * fresh packet sets the beacon's activity and getPaws values.
     */
    private void processAcc(final byte[] value) {

        //filtering for real time command only
        if (!(value[0] == 0x05)) {
            final String message = ByteUtils.byteArrayToHexString(value);
            Log.d(TAG, message);
            return;
        }

        Packet packet = Sensor.ACCELEROMETER.parse(value);
        if (packet == null) return;
        if (packet.getDeviceID() == 0) {
            return;
        }
        Log.d(TAG, packet.toString());

        if (!packet.timeout()) {
            final BeaconDataManager beaconDataManager = Injector.getDependency(mContext, BeaconDataManager.class);
            final Beacon beacon = beaconDataManager.getBeaconByMazeID(packet.getDeviceID());

            if (beacon != null) {
                beacon.setActivity(packet.getAccValue(), packet.getPaws());
            }
        }
    }

    /**
     * Same flow for GPS: a fresh packet sets location and fix value, while a timed-out one changes
     * nothing, unlike COMM where a timeout sets connectivity 5.
     */
    private void processGps(final byte[] value) {
        //only for commands
        if (value[0] != 0x05) {
            return;
        }

        final Packet packet = Sensor.GPS.parse(value);
        if (packet == null) return;

        //check end of packet
        if (packet.getDeviceID() == 0) {
            return;
        }
        Log.d(TAG, packet.toString());

        if (!packet.timeout()) {
            final BeaconDataManager beaconDataManager = Injector.getDependency(mContext, BeaconDataManager.class);
            final Beacon beacon = beaconDataManager.getBeaconByMazeID(packet.getDeviceID());

            if (beacon != null) {
                beacon.setLocation(packet.getLatLng(), packet.getFixValue());
            }
        }
    }


    /**
     * Decodes a 0x08 device dump of at least 14 bytes: byte 2 network id, bytes 4 to 11 address,
     * bytes 12 and 13 firmware version. After logging, it updates the beacon stored under that
     * address or creates one.
     */
    private void askDevicesResult(byte[] value) {
        if (value.length < 14) {
            return;
        }

        if (value[1] != 0x01) { //if is an error discard
            // Formatting a negative byte with %02X gives its unsigned hex, so (byte)0xAB prints
            // AB; this string must match stored addresses exactly for an existing beacon to be
            // found.
            String packets = String.format("%02X:%02X:%02X:%02X:%02X:%02X:%02X:%02X", value[4], value[5], value[6], value[7], value[8], value[9], value[10], value[11]);
            String version = String.format(Locale.US, "%d.%d", value[12], value[13]);
            StringBuilder sb = new StringBuilder();
            sb.append("DUMP - ");
            sb.append("id: ");
            sb.append(value[2]);
            sb.append(", ");
            sb.append("address: ");
            sb.append(packets);
            sb.append(", ");
            sb.append("version: ");
            sb.append(version);
            sb.append(", ");
            // Packet statistics in bytes 14 to 16 appear only for version 2.0 or later and only
            // with at least 17 bytes.
            if (VersionUtils.compareVersion(version, "2.0") >= 0 && value.length > 16) {
                int pk_count = 0xFF & value[14];
                int pk_loss = 0xFF & value[15];
                int pk_loss_in_a_row = 0xFF & value[16];
                sb.append("pk_count: ");
                sb.append(pk_count);
                sb.append(", ");
                sb.append("pk_loss: ");
                sb.append(pk_loss);
                sb.append(", ");
                sb.append("pk_loss_in_a_row: ");
                sb.append(pk_loss_in_a_row);
            }


            Log.e(TAG, sb.toString());


            final BeaconDataManager beaconDataManager = Injector.getDependency(mContext, BeaconDataManager.class);
            Beacon beacon = beaconDataManager.getBeaconByAddress(packets);

            //CHECK UPDATE
            if (beacon != null) {
                // Reassigns the reported id, clears deleted and sets firmware, then persists
                // through update.
                beacon.mNetworkId = 0xFF & value[2];
                beacon.deleted = false;
                beacon.setFwVersion(version);
                beaconDataManager.update(beacon);
            } else {
                //CHECK ADD
                beacon = new Beacon();
                beacon.mNetworkId = 0xFF & value[2];
                beacon.mAddress = packets;
                beacon.mFwVersion = version;

                if (MacAddressUtils.validateV1Mac(packets)) {
                    beaconDataManager.createBeacon(beacon);
                }
            }
        }
    }


    /**
     * Queues the bytes on a background SimpleAsyncTask as a GATT write to the COMM service's write
     * characteristic on the hub's device; with no device the bytes are dropped, and callers get no
     * result either way.
     */
    private void write(final byte[] toWrite) {
        new SimpleAsyncTask<Void>(mContext, null) {

            @Override
            protected Void onExecute() {
                BluetoothDevice device = BluetoothMainController.instance().getHubController().getBluetoothDevice();
                if (device != null) {
                    BluetoothMainController.instance().getGattManager()
                            .queue(new GattCharacteristicWriteOperation(device,
                                    Sensor.COMM.getServiceUUID(),
                                    Sensor.COMM.getWriteUUID(),
                                    toWrite, null));

                }
                return null;
            }
        }.execute();
    }
}
