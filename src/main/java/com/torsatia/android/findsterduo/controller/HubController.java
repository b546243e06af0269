/*
 * Runs the BLE link to the single stored hub of model 0 (the guardian) through GattManager's
 * operation queue and drives its handshake. After services are discovered, it enables
 * notifications for every sensor and writes command 5 followed by the hub secret. A COMM reply
 * starting with 6 is checked and answered with command 7. Later COMM packets update the battery
 * and trigger an RSSI read, and KEYS packets report key presses. mConnectedDevice is the only
 * address whose events are handled. A disconnect clears it, schedules a reconnect and starts a
 * 30-second timer that marks the hub disconnected unless a reconnect cancels it.
 */
package com.torsatia.android.findsterduo.controller;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.torsatia.android.findsterduo.analytics.AnalyticsTrackers;
import com.torsatia.android.findsterduo.bluetooth.Sensor;
import com.torsatia.android.findsterduo.bluetooth.gatt.GattAttributes;
import com.torsatia.android.findsterduo.bluetooth.gatt.GattManager;
import com.torsatia.android.findsterduo.bluetooth.gatt.operation.GattCharacteristicReadRSSIOperation;
import com.torsatia.android.findsterduo.bluetooth.gatt.operation.GattCharacteristicWriteOperation;
import com.torsatia.android.findsterduo.bluetooth.gatt.operation.GattConnectOperation;
import com.torsatia.android.findsterduo.bluetooth.gatt.operation.GattDisconnectOperation;
import com.torsatia.android.findsterduo.bluetooth.gatt.operation.GattSetNotificationOperation;
import com.torsatia.android.findsterduo.data.local.Hub;
import com.torsatia.android.findsterduo.helper.BleReconnectHandler;
import com.torsatia.android.findsterduo.logging.Log;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;
import com.torsatia.android.findsterduo.manager.HubDataManager;
import com.torsatia.android.findsterduo.utils.ConnectivityUtils;
import com.torsatia.android.findsterduo.utils.Packet;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.droidparts.Injector;
import org.droidparts.annotation.bus.ReceiveEvents;
import org.droidparts.bus.EventBus;
import org.droidparts.concurrent.task.SimpleAsyncTask;

public class HubController implements Controller,
                                      GattManager.CharacteristicChangeListener,
                                      GattManager.RssiReadListener {

    private final String TAG = getClass().getSimpleName();

    /**
     * Used for system services and for looking up data managers through the Injector.
     */
    private Context     mContext;
    /**
     * All connect, disconnect, notification and RSSI operations are submitted through queue() on
     * this manager.
     */
    private GattManager mGattManager;

    // Timer that marks the hub disconnected if it does not reconnect within 30 seconds
    private AsyncTask<String, Void, Void>   mDisconnectTimeout;

    // Re-runs initialize() to reconnect the guardian
    private Handler reconnect_handler = new Handler();
    private Runnable reconnect_runnable = new Runnable() {
        @Override
        public void run() {
            initialize();
        }
    };

    // Keep BLE connection string, to use in disconnect and connect flows
    private String mConnectedDevice;

    /**
     * Subscribes to changes on each sensor's data characteristic and to RSSI results, so
     * onCharacteristicChanged and onRssiRead are called for any device. Both methods then filter
     * by mConnectedDevice.
     */
    protected HubController(Context context, GattManager gattManager) {
        mContext = context;
        mGattManager = gattManager;

        for (Sensor sensor : Sensor.SENSOR_LIST) {
            mGattManager.addCharacteristicChangeListener(sensor.getDataUUID(), this);
        }

        mGattManager.addRssiReadListener(this);
    }

    @Override
    public void start() {
        // Registration comes before initialize(), so connection events caused by the reconnect it
        // starts can be received.
        EventBus.registerAnnotatedReceiver(this);
        initialize();
    }


    @Override
    public void stop() {
        EventBus.unregisterAnnotatedReceiver(this);
        // Removes a reconnect still pending from a disconnect, so initialize() does not run after
        // stop.
        reconnect_handler.removeCallbacks(reconnect_runnable);
    }

    public void initialize() {
        // Cleared first, so when no model-0 hub is stored no address is tracked and all device
        // events are ignored. Only the first model-0 hub in the list is used, because of the
        // break.
        mConnectedDevice = null;

        HubDataManager hubDataManager = Injector.getDependency(mContext, HubDataManager.class);
        List<Hub> hubs = hubDataManager.getHubs();
        for (Hub hub : hubs) {
            if (hub.getModel() == 0) {
                // Only one Guardian
                mConnectedDevice = hub.getAddress();

                BleReconnectHandler reconnectHandler = new BleReconnectHandler(getBluetoothDevice(hub.getAddress()));
                reconnectHandler.start(500);
                break;
            }
        }
    }

    public synchronized void connect(String address) {
        // Rejects an empty address or the one already tracked, so repeated calls for the same
        // device do not queue a second connect.
        if (TextUtils.isEmpty(address) || address.equals(mConnectedDevice)) {
            Log.e(TAG, "Same address or empty.");
            return;
        }

        if (!ConnectivityUtils.isBluetoothOn(mContext)) {
            Log.e(TAG, "Connect Error: Bluetooth OFF ");
            return;
        }

        // BluetoothAdapter.checkBluetoothAddress accepts only upper-case hex. For example,
        // "aa:bb:cc:dd:ee:ff" fails, is upper-cased to "AA:BB:CC:DD:EE:FF", and then passes.
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            address = address.toUpperCase();
        }

        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            Log.e(TAG, "Invalid Bluetooth Address: " + address);
            return;
        }
        Log.e(TAG, "Try to connect to " + address);
        // The address is recorded before queueing, because the no-argument getBluetoothDevice()
        // builds the device from mConnectedDevice.
        mConnectedDevice = address;
        mGattManager.queue(new GattConnectOperation(getBluetoothDevice()));
    }

    public synchronized void disconnect(String address) {
        // Does nothing unless the address is the tracked one and the manager already holds a GATT
        // for it. Callers must therefore disconnect before clearing mConnectedDevice.
        if (TextUtils.isEmpty(address)
               || !address.equals(mConnectedDevice)
               || mGattManager.getGatt(address) == null) {
            return;
        }
        BluetoothDevice device = getBluetoothDevice();
        mGattManager.queue(new GattDisconnectOperation(device));
    }

    public BluetoothDevice getBluetoothDevice() {
        // Returns null when no device is tracked; every caller checks for null before queueing.
        if (mConnectedDevice == null) {
            return null;
        }
        BluetoothManager bluetoothManager = (BluetoothManager)mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager.getAdapter().getRemoteDevice(mConnectedDevice);
    }

    public BluetoothDevice getBluetoothDevice(String address) {
        if (TextUtils.isEmpty(address)) {
            return null;
        }
        BluetoothManager bluetoothManager = (BluetoothManager)mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager.getAdapter().getRemoteDevice(address);
    }

    public void restartGuardian(Hub hub) {
        if ((hub == null) || (mConnectedDevice == null) || !mConnectedDevice.equals(hub.getAddress())) {
            return;
        }
        // Sends the one-byte command 17 over COMM, only when the hub is the tracked guardian.
        write(new byte[] {17});
    }

    @ReceiveEvents(name = "trigger.event.bluetooth.state_changed")
    public synchronized void onBluetoothStateChanged(String event, int state) {
        switch (state) {
        // STATE_ON rebuilds the connection from stored hubs. STATE_TURNING_OFF disconnects while
        // the adapter can still do it. Other states are ignored.
        case BluetoothAdapter.STATE_ON:
            initialize();
            break;
        case BluetoothAdapter.STATE_TURNING_OFF:
            disconnect(mConnectedDevice);
            break;
        }
    }

    @ReceiveEvents(name = "trigger.event.bluetooth.device_services_discovered")
    public synchronized void onServicesDiscovered(String event, String address) {
        if (mConnectedDevice == null) {
            return;
        }
        if (address == null) {
            return;
        }
        if (!mConnectedDevice.equals(address)) {
            return;
        }

        // Notifications are requested before the secret is written, so the hub's reply can come
        // back as a COMM characteristic change.
        enableGattNotifications();

        // Send Secret and verify firmware version
        HubDataManager hubDataManager = Injector.getDependency(mContext, HubDataManager.class);
        Hub hub = hubDataManager.getHubByAddress(address);
        if (hub == null) {
            // A device with no stored hub record is dropped instead of being sent a secret.
            disconnect(address);
            return;
        }
        // Packet layout is command byte 5 followed by the secret's bytes. For example, a secret
        // "abc" becomes {5, 'a', 'b', 'c'}, four bytes long.
        byte[] b = hub.getSecret().getBytes();
        byte[] b2 = new byte[b.length + 1];
        b2[0] = 5;
        System.arraycopy(b, 0, b2, 1, b.length);
        write(b2);
    }

    @ReceiveEvents(name = "trigger.event.bluetooth.device_connection_changed")
    public synchronized void onDeviceConnectionChanged(String event, GattManager.ConnectionStateChangedBundle data) {
        // Connection changes for any device other than the tracked one are ignored.
        if (!data.mDevice.getAddress().equals(mConnectedDevice)) {
            return;
        }

        if (data.mNewState == BluetoothProfile.STATE_DISCONNECTED) {
            mConnectedDevice = null;

            // initialize() runs on the handler's thread as soon as possible. It restores
            // mConnectedDevice to the stored guardian address, so the next STATE_CONNECTED for it
            // is accepted.
            reconnect_handler.postDelayed(reconnect_runnable, 0);

            HubDataManager hubDataManager = Injector.getDependency(mContext, HubDataManager.class);
            Hub hub = hubDataManager.getHubByAddress(data.mDevice.getAddress());
            if (hub == null) {
                return;
            }

            // Start timer and set hub disconnected, if no connection after 30 seconds
            if (mDisconnectTimeout != null) {
                // Timer already running
                return;
            }

            // The task sleeps on its own monitor for up to 30 seconds. cancel(true) from the
            // STATE_CONNECTED branch interrupts the wait, and isCancelled() then stops it before
            // any change. For example, a reconnect at 12 s leaves the hub untouched. No reconnect
            // by 30 s sets connectivity 0 and resets all beacons.
            mDisconnectTimeout = new AsyncTask<String, Void, Void>() {
                @Override
                protected synchronized  Void doInBackground(String... params) {
                    try {
                        // wait() needs the task's monitor held, which the synchronized
                        // doInBackground provides; without it, Object.wait throws
                        // IllegalMonitorStateException.
                        wait(30 * 1000);
                    } catch (InterruptedException e) {
                        // will be recieved when task cancelled
                    }

                    if (isCancelled()) {
                        return null;
                    }

                    if (params.length < 1) {
                        return null;
                    }

                    String address = params[0];
                    Log.e(TAG, "Start Timeout task - " +  address);

                    HubDataManager hubDataManager = Injector.getDependency(mContext, HubDataManager.class);
                    Hub hub = hubDataManager.getHubByAddress(address);
                    if (hub != null) {
                        Log.e(TAG, "Set hub disconnected - " +  address);
                        hub.setConnectivity(0);
                    }
                    Injector.getDependency(mContext, BeaconDataManager.class).resetAll();
                    return null;
                }

                @Override
                protected synchronized void onCancelled() {
                    super.onCancelled();
                    notify();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data.mDevice.getAddress());
        } else if (data.mNewState == BluetoothProfile.STATE_CONNECTED) {
            // Records the connected address and stops any pending disconnect timer, so the hub is
            // not marked disconnected after a quick reconnect.
            mConnectedDevice = data.mDevice.getAddress();
            if (mDisconnectTimeout != null) {
                Log.e(TAG, "Cancel Timeout task");
                mDisconnectTimeout.cancel(true);
                mDisconnectTimeout = null;
            }
        }
    }

    @ReceiveEvents(name = "trigger.event.hub.deleted")
    public void onHubDeleted(String event, Hub hub) {
        // Only deleting the tracked hub affects the link; other hubs are ignored.
        if ((hub == null) || !hub.getAddress().equals(mConnectedDevice)) {
            return;
        }
        disconnect(hub.getAddress());
    }

    @Override
    public void onRssiRead(String address, int rssi) {
        HubDataManager hubDataManager = Injector.getDependency(Injector.getApplicationContext(), HubDataManager.class);

        // The hub is looked up by the tracked address, and a reading from any other address is
        // discarded.
        Hub hub = hubDataManager.getHubByAddress(mConnectedDevice);
        if ((hub == null) || !address.equals(mConnectedDevice)) {
            return;
        }
        hub.setRssi(rssi);
        Log.d(TAG, String.format(Locale.US, "Guardian RSSI: %d", rssi));
    }

    @Override
    public synchronized void onCharacteristicChanged(String address, BluetoothGattCharacteristic characteristic) {
        if (!address.equals(mConnectedDevice)) {
            return;
        }

        UUID    uuid_char = characteristic.getUuid();
        byte[]  value = characteristic.getValue();

        // Dispatches by characteristic UUID: KEYS goes to processKey, COMM goes to processComm,
        // and any other UUID is ignored.
        if (uuid_char.equals(Sensor.KEYS.getDataUUID())) {
            processKey(address, value);
        } else if (uuid_char.equals(Sensor.COMM.getDataUUID())) {
            processComm(address, value);
        }
    }

    private void processComm(String address, byte[] bytes) {
        // A first byte of 6 is the reply to the secret. If accepted, the hub gets connectivity 7
        // and command 7 is sent. If rejected, it gets connectivity 0.
        if (bytes[0] == 6) {
            if (isSecretValid(address, bytes)) {
                // Send Start command
                HubDataManager hubDataManager = Injector.getDependency(mContext, HubDataManager.class);
                Hub hub = hubDataManager.getHubByAddress(address);
                if (hub != null) {
                    hub.setConnectivity(7);
                }
                write(new byte[] {7});
            } else {
                // Secret rejected, mark hub disconnected
                HubDataManager hubDataManager = Injector.getDependency(mContext, HubDataManager.class);
                Hub hub = hubDataManager.getHubByAddress(address);
                if (hub != null) {
                    hub.setConnectivity(0);
                }
            }
            return;
        }
        // Only first bytes 5 and 4 are parsed as packets. Packets whose device ID is not 0, or
        // that report timeout(), are then dropped.
        if ((bytes[0] != 5) && (bytes[0] != 4)) {
            Log.e(TAG, "Command not defined: " + bytes[0]);
            return;
        }
        Packet packet = Sensor.COMM.parse(bytes);
        if ((packet == null) || (packet.getDeviceID() != 0)) {
            return;
        }
        Log.d(TAG, packet.toString());

        if (packet.timeout()) {
            return;
        }

        HubDataManager hubDataManager = Injector.getDependency(mContext, HubDataManager.class);
        Hub hub = hubDataManager.getHubByAddress(address);
        if (hub != null) {
            hub.setBattery(packet.getBattValue());
            hub.setConnectivity(7);
        }

        // Guardian Battery Info recieved, send RSSI command
        BluetoothDevice device = getBluetoothDevice();
        if (device != null) {
            mGattManager.queue(new GattCharacteristicReadRSSIOperation(device));
        }
    }

    private void processKey(String address, byte[] bytes) {
        // Only packets starting with 5 carry key presses; they are filtered by device ID and
        // timeout the same way as COMM packets.
        if (bytes[0] != 5) {
            return;
        }

        Packet packet = Sensor.KEYS.parse(bytes);
        if ((packet == null) || (packet.getDeviceID() != 0)) {
            return;
        }
        Log.d(TAG, packet.toString());
        if (packet.timeout()) {
            return;
        }
        HubDataManager hubDataManager = Injector.getDependency(mContext, HubDataManager.class);
        Hub hub = hubDataManager.getHubByAddress(address);
        if (hub != null) {
            hub.keyPressed(packet.getKeyValue());
        }
    }

    private boolean isSecretValid(String address, byte[] bytes) {
        HubDataManager hubDataManager = Injector.getDependency(mContext, HubDataManager.class);
        Hub hub = hubDataManager.getHubByAddress(address);

        // Byte 1 equal to 0x01 means the secret was rejected. The link is dropped while the
        // address is still set, as disconnect requires; clearing it then keeps the drop from
        // starting a reconnect.
        if (bytes[1] == (byte)0x01) {
            Log.e(TAG, "Secret NOT Valid!");
            EventBus.postEventSticky("trigger.event.error.guardian.invalid_secret", hub);
            AnalyticsTrackers.getInstance().trackEvent("guardian", "invalid_secret");
            disconnect(mConnectedDevice);
            mConnectedDevice = null;
            return false;
        }
        Log.e(TAG, "Secret Valid!");

        // Store firmware version
        if (bytes.length >= 5) {
            // Bytes 3 and 4 are formatted as signed decimals. For example, {6, 0, x, 2, 7} stores
            // "2.7", and a byte of 0xFF would print as -1. Replies shorter than 5 bytes leave the
            // stored version unchanged.
            String hwVersion = String.format(Locale.US, "%d.%d", bytes[3], bytes[4]);
            Log.e(TAG, "Hub Version: " + hwVersion + ", Hub: " + hub);
            if (hub != null) {
                hub.setFwVersion(hwVersion);
            }
        }

        return true;
    }

    /**
     * Runs off the calling thread and queues one set-notification operation per sensor, writing
     * the client characteristic configuration descriptor. It queues nothing if no device is
     * tracked when the task runs.
     */
    private void enableGattNotifications() {
        new SimpleAsyncTask<Void>(mContext, null) {
            @Override
            protected Void onExecute() {
                BluetoothDevice device = getBluetoothDevice();
                if (device == null) {
                    return null;
                }

                for (Sensor sensor : Sensor.SENSOR_LIST) {
                    mGattManager.queue(new GattSetNotificationOperation(device, sensor.getServiceUUID(), sensor.getDataUUID(), GattAttributes.CLIENT_CHARACTERISTIC_CONFIG, true));
                }

                return null;
            }
        }.execute();
    }

    /**
     * The device is resolved when the task runs, so nothing is written if tracking was cleared in
     * between. The write goes to the COMM write characteristic, through the GattManager returned
     * by BluetoothMainController.instance() rather than mGattManager.
     */
    private void write(final byte[] data) {
        new SimpleAsyncTask<Void>(mContext, null) {
            @Override
            protected Void onExecute() {
                BluetoothDevice device = getBluetoothDevice();
                if (device != null) {
                    BluetoothMainController.instance().getGattManager().queue(new GattCharacteristicWriteOperation(device, Sensor.COMM.getServiceUUID(), Sensor.COMM.getWriteUUID(), data, null));
                }
                return null;
            }
        }.execute();
    }
}
