/*
 * Runs Bluetooth LE GATT operations for many devices through one shared FIFO queue, keeping a
 * single current operation that moves on when a GATT callback, a failed or callback-less execute,
 * a per-operation timeout or a skip clears it. queue() adds an operation and calls drive(), which
 * under mLock polls the next one, starts its timeout task, and then runs it on the device's open
 * BluetoothGatt, drops it, or opens a connection for a connect operation. Each connection gets its
 * own callback that updates mGatts, queues service discovery on connect, clears finished
 * operations and passes events to registered listeners and EventBus topics. A 35 s watchdog per
 * pending connection closes it if no state change arrives. start() resets the shared maps and
 * queue, and stop() disconnects everything.
 */
package com.torsatia.android.findsterduo.bluetooth.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.torsatia.android.findsterduo.bluetooth.gatt.operation.GattCharacteristicReadOperation;
import com.torsatia.android.findsterduo.bluetooth.gatt.operation.GattCharacteristicWriteOperation;
import com.torsatia.android.findsterduo.bluetooth.gatt.operation.GattConnectOperation;
import com.torsatia.android.findsterduo.bluetooth.gatt.operation.GattDisconnectOperation;
import com.torsatia.android.findsterduo.bluetooth.gatt.operation.GattDiscoverServicesOperation;
import com.torsatia.android.findsterduo.bluetooth.gatt.operation.GattOperation;
import com.torsatia.android.findsterduo.bluetooth.gatt.operation.GattSetNotificationOperation;
import com.torsatia.android.findsterduo.controller.Controller;
import com.torsatia.android.findsterduo.logging.Log;
import com.torsatia.android.findsterduo.utils.ByteUtils;
import com.torsatia.android.findsterduo.utils.UUIDUtils;

import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.droidparts.bus.EventBus;

/**
 * All state below is shared between caller threads, Bluetooth callback threads and AsyncTask pool
 * threads, hence the concurrent collections and the volatile current operation.
 */
public class GattManager implements Controller {

    private final String TAG = "Bluetooth";

    private final Context mContext;
    /**
     * Pending operations in FIFO order; drive() polls from the head, and cancelAllOperations
     * removes a device's entries.
     */
    private final ConcurrentLinkedQueue<GattOperation> mQueue;
    /**
     * Open connections keyed by device address; an entry is added on STATE_CONNECTED and removed
     * about 2 s after any other state, and drive() uses its presence to decide whether an
     * operation can run.
     */
    private final ConcurrentHashMap<String, BluetoothGatt> mGatts;
    private final ConcurrentLinkedQueue<ConnectionChangeListener> mConnectionChangeListeners;
    /**
     * Notification listeners per characteristic UUID; a listener registered under a UUID hears
     * changes from every device.
     */
    private final ConcurrentHashMap<UUID, ConcurrentLinkedQueue<CharacteristicChangeListener>> mCharacteristicChangeListeners;
    private final ConcurrentLinkedQueue<RssiReadListener> mRssiReadListeners;
    /**
     * Connection watchdogs keyed by address, present from connectGatt until the first state change
     * or the 35 s timeout.
     */
    private final ConcurrentHashMap<String, WaitingGatt> mWaitingGatts;

    /**
     * Timeout task of the current operation; replaced on each dequeue and cancelled by drive() and
     * stop().
     */
    private AsyncTask<Void, Void, Void> mCurrentOperationTimer;

    /**
     * The operation in flight, or null when drive() may start the next one. Volatile because GATT
     * callbacks read and clear it on other threads without taking mLock.
     */
    private volatile GattOperation mCurrentOperation = null;
    /**
     * Serializes drive()'s check, poll and start sequence with the timeout task's check and clear.
     */
    private final Object mLock = new Object();

    public GattManager(Context context) {
        this.mContext = context;
        this.mQueue = new ConcurrentLinkedQueue<>();
        this.mGatts = new ConcurrentHashMap<>();
        this.mConnectionChangeListeners = new ConcurrentLinkedQueue<>();
        this.mCharacteristicChangeListeners = new ConcurrentHashMap<>();
        this.mRssiReadListeners = new ConcurrentLinkedQueue<>();
        this.mWaitingGatts = new ConcurrentHashMap<>();
    }

    @Override
    public void start() {
        clearAllWaitingGatts();
        mGatts.clear();
        this.mQueue.clear();
        setCurrentOperation(null);
    }

    @Override
    public void stop() {
        clearAllWaitingGatts();
        stopCurrentOperationTimer();
        for (final String key : mGatts.keySet()) {
            BluetoothGatt gatt = mGatts.get(key);
            if (gatt != null) {
                gatt.disconnect();
            }
        }
    }

    /**
     * Null is ignored. Adding never waits for a running operation: drive() returns at once if one
     * is current, and the new entry stays queued until a completion path calls drive() again.
     */
    public void queue(GattOperation operation) {
        if (operation != null) {
            mQueue.add(operation);
            drive();
        }
    }

    /**
     * Starts the next queued operation if none is current. Each completion path clears the current
     * operation and calls drive() again, so the queue is worked through one operation after
     * another; the recursive call in the skip branch drains consecutive unusable operations, and
     * the lock is reentrant.
     */
    private void drive() {
        // Fast path without the lock, relying on the volatile read.
        if (mCurrentOperation != null) {
            return;
        }

        synchronized (mLock) {
            // Checked again under the lock: a queue() on another thread may have started an
            // operation since the check above (its callback would then meet another operation).
            if (mCurrentOperation != null) {
                return;
            }
            // The previous operation has finished, so its timer, if still running, is cancelled
            // before a new one is made.
            stopCurrentOperationTimer();

            if (mQueue.size() == 0) {
                return;
            }

            GattOperation operation = mQueue.poll(); // Dequeue
            setCurrentOperation(operation);
            // Start timer for the current operation
            mCurrentOperationTimer = new AsyncTask<Void, Void, Void>() {
                @Override
                protected synchronized Void doInBackground(Void... voids) {
                    try {
                        wait(operation.getTimeoutInMillis());
                    }catch (InterruptedException ignore) {}

                    synchronized (mLock) {
                        if (isCancelled() || mCurrentOperation != operation) {
                            return null;
                        }

                        operation.operationTimeout();

                        setCurrentOperation(null);
                    }
                    // Runs on the pool thread after releasing mLock, so the next operation starts
                    // from here.
                    drive();
                    return null;
                }

                @Override
                protected synchronized void onCancelled() {
                    super.onCancelled();
                    notify();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // The address picks the branch: an open connection runs the operation; otherwise only
            // a connect operation for a device with no pending watchdog opens a connection, and
            // anything else is dropped without operationTimeout() being called.
            BluetoothDevice device = operation.getDevice();
            if (mGatts.containsKey(device.getAddress())) {
                // We have an open Gatt connection
                execute(mGatts.get(device.getAddress()), operation);
            } else if(mWaitingGatts.containsKey(device.getAddress()) ||
                    !(operation instanceof GattConnectOperation)){
                // No usable Gatt connection for this operation, skip it
                setCurrentOperation(null);
                drive();
            } else {
                // We don't have an open Gatt connection yet
                waitFor(500);
                // The 500 ms pause above happens while mLock is held, so other drive() calls block
                // for that time. The connect operation stays current until the state change
                // reaches cancelAllOperations, or until its timer fires.
                connect(device, false);
            }
        }
    }

    /**
     * Maps a single PHY constant to a log label; any other value gives "UNKNOWN (n)" with the raw
     * number.
     */
    private String phyToString(int phyOption) {
        switch (phyOption) {
            case BluetoothDevice.PHY_LE_1M:
                return  "LE 1M";
            case BluetoothDevice.PHY_LE_2M:
                return "LE 2M";
            case BluetoothDevice.PHY_LE_CODED:
                return "LE Coded";
            default:
                return "UNKNOWN ("+phyOption+")";
        }
    }

    /**
     * Matches whole mask combinations, not single bits: PHY_LE_1M_MASK | PHY_LE_CODED_MASK gives
     * "LE 1M or LE Coded", and a value with bits outside the three masks gets the UNKNOWN label.
     */
    private String phyMaskToString(int maskOption) {
        switch (maskOption) {
            case BluetoothDevice.PHY_LE_1M_MASK:
                return "LE 1M";
            case BluetoothDevice.PHY_LE_2M_MASK:
                return "LE 2M";
            case BluetoothDevice.PHY_LE_1M_MASK | BluetoothDevice.PHY_LE_2M_MASK:
                return "LE 1M or LE 2M";
            case BluetoothDevice.PHY_LE_CODED_MASK:
                return "LE Coded";
            case BluetoothDevice.PHY_LE_1M_MASK | BluetoothDevice.PHY_LE_CODED_MASK:
                return "LE 1M or LE Coded";
            case BluetoothDevice.PHY_LE_2M_MASK | BluetoothDevice.PHY_LE_CODED_MASK:
                return "LE 2M or LE Coded";
            case BluetoothDevice.PHY_LE_1M_MASK | BluetoothDevice.PHY_LE_2M_MASK |
                    BluetoothDevice.PHY_LE_CODED_MASK:
                return "LE 1M, LE 2M or LE Coded";
            default:
                return "UNKNOWN ("+maskOption+")";
        }
    }

    /**
     * Labels the coded PHY option constants for logging, with UNKNOWN for anything else.
     */
    private String phyCodedOptionToString(final int codedOption) {
        switch (codedOption) {
            case BluetoothDevice.PHY_OPTION_S2:
                return "S2";
            case BluetoothDevice.PHY_OPTION_S8:
                return "S8";
            case BluetoothDevice.PHY_OPTION_NO_PREFERRED:
                return "No preferred";
            default:
                return "UNKNOWN ("+codedOption+")";
        }
    }

    /**
     * Each call creates a new callback bound to the returned BluetoothGatt, and every GATT event
     * for that connection arrives through it.
     */
    private void connect(BluetoothDevice device, boolean autoConnect) {
        final BluetoothGattCallback callback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
                super.onConnectionStateChange(gatt, status, newState);

                // Every state change, including a successful connect, first drops the device's
                // queued operations and clears its current one; for a fresh connection this is
                // what ends the pending connect operation before discovery is queued below.
                cancelAllOperations(gatt.getDevice());

                String address = gatt.getDevice().getAddress();
                Log.i(TAG,"Connection changed for "+address+", State: "+ GattError.parseConnectionState(newState)+", Status: "+GattError.parseConnectionStatus(status));

                // A GATT_ERROR status forces a cache refresh and closes the connection, whatever
                // the new state.
                if (status == GattError.GATT_ERROR) {
                    terminateConnection(gatt, false);
                } else {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        mGatts.put(address, gatt);
                        // Discovery is the first operation on a new connection; it runs at once
                        // through drive() because the address is now in mGatts.
                        queue(new GattDiscoverServicesOperation(gatt.getDevice()));
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        close(gatt);
                    }
                }
                // Any state other than connected removes the address after a 2 s pause that blocks
                // this callback thread.
                if (newState != BluetoothProfile.STATE_CONNECTED) {
                    // Give a delay before deleting the
                    // current Gatt instance
                    waitFor(2000);
                    mGatts.remove(address);
                }
                // If we were waiting for a connection to be established
                // cancel the thread
                WaitingGatt waitingGatt = mWaitingGatts.remove(address);
                if (waitingGatt != null) {
                    waitingGatt.cancel(true);
                }

                // Listeners hear the raw state and status after the maps are updated; the EventBus
                // event carries the same three values in a ConnectionStateChangedBundle.
                for (final ConnectionChangeListener listener : mConnectionChangeListeners) {
                    listener.onConnectionChanged(gatt.getDevice(), newState, status);
                }
                EventBus.postEvent("trigger.event.bluetooth.device_connection_changed",new ConnectionStateChangedBundle(gatt.getDevice(),newState, status));
            }

            @Override
            public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
                super.onServicesDiscovered(gatt, status);
                Log.i(TAG,"Services Discovered for " + gatt.getDevice().getAddress() + " " + GattError.parseStatus(status));

                // A device counts as DFU when any service UUID string contains fe59, compared in
                // lower case.
                boolean isDfuService = false;

                for (BluetoothGattService service : gatt.getServices()) {
                    if (service.getUuid().toString().toLowerCase().contains("FE59".toLowerCase())) {
                        isDfuService = true;
                    }

                    // The GNSS_DATA characteristic is switched to the no-response write type for
                    // later writes through this BluetoothGatt.
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        if (characteristic.getUuid().toString().equals(GattAttributesTrinity.GNSS_DATA.toString())) {
                            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        }
                    }
                }

                // The current operation is cleared, whatever its type, only after a 500 ms pause
                // on this callback thread, and before listeners are told.
                waitFor(500);
                setCurrentOperation(null);
                drive();
                // Status 129 is the GATT internal error
                for (final ConnectionChangeListener listener : mConnectionChangeListeners) {
                    listener.onServicesDiscovered(gatt.getDevice(), status == 129, isDfuService);
                }

                // Status 129 posts the plain discovered topic with a null payload; otherwise DFU
                // devices get their own topic, and both carry the address.
                if (status == 129) {
                    EventBus.postEvent("trigger.event.bluetooth.device_services_discovered", null);
                } else if (isDfuService) {
                    EventBus.postEvent("trigger.event.bluetooth.device_services_discovered_dfu", gatt.getDevice().getAddress());
                } else {
                    EventBus.postEvent("trigger.event.bluetooth.device_services_discovered", gatt.getDevice().getAddress());
                }
            }

            @Override
            public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicRead(gatt, characteristic, status);

                // The current operation is read once, so the checks and the clear act on the same
                // instance. Only a read operation for this device is completed and cleared; any
                // other callback just logs and calls drive(), which returns at once while an
                // operation is current.
                final GattOperation readOperation = mCurrentOperation;
                final boolean isCurrentRead = readOperation instanceof GattCharacteristicReadOperation
                        && gatt.getDevice().equals(readOperation.getDevice());

                // A null value counts as failure: onRead is skipped, but a matching read is still
                // cleared so the queue moves on.
                if (characteristic.getValue() == null) {
                    Log.i(TAG,"Read from "+ UUIDUtils.lookup(characteristic.getUuid().toString(), characteristic.getUuid().toString()) +" Error: " + GattError.parseStatus(status) + ", Device: " + gatt.getDevice().getAddress());
                } else {
                    Log.i(TAG,"Read from "+ UUIDUtils.lookup(characteristic.getUuid().toString(), characteristic.getUuid().toString()) +" Success, Data: " + ByteUtils.byteArrayToHexString(characteristic.getValue()) + ", Device: " + gatt.getDevice().getAddress());
                    if (isCurrentRead) {
                        ((GattCharacteristicReadOperation) readOperation).onRead(characteristic);
                    }
                }

                if (isCurrentRead) {
                    setCurrentOperation(null);
                }
                drive();
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);

                // Same matching as for reads: only a write operation for this device gets onWrite
                // and is cleared.
                final GattOperation writeOperation = mCurrentOperation;
                final boolean isCurrentWrite = writeOperation instanceof GattCharacteristicWriteOperation
                        && gatt.getDevice().equals(writeOperation.getDevice());

                // Success reports a null error code; any other status reports WRITE_ERROR with the
                // raw status.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (isCurrentWrite) {
                        ((GattCharacteristicWriteOperation)writeOperation).onWrite(status, null);
                    }
                } else {
                    Log.i(TAG,"Write to "+ UUIDUtils.lookup(characteristic.getUuid().toString(), characteristic.getUuid().toString())+ " Error: " + GattError.parseStatus(status) + ", Device: " + gatt.getDevice().getAddress());
                    if (isCurrentWrite) {
                        ((GattCharacteristicWriteOperation)writeOperation).onWrite(status, GattCharacteristicWriteOperation.ErrorCode.WRITE_ERROR);
                    }
                }

                if (isCurrentWrite) {
                    setCurrentOperation(null);
                }
                drive();
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);

                // Dispatch goes by characteristic UUID only, so a listener receives changes from
                // every connected device and tells them apart by the address argument. This
                // callback does not touch the current operation.
                if (mCharacteristicChangeListeners.containsKey(characteristic.getUuid())) {
                    for(final CharacteristicChangeListener listener : mCharacteristicChangeListeners.get(characteristic.getUuid())) {
                        listener.onCharacteristicChanged(gatt.getDevice().getAddress(), characteristic);
                    }
                }
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorWrite(gatt, descriptor, status);
                // Clears whatever operation is current without checking its type or device, unlike
                // the read and write callbacks.
                setCurrentOperation(null);
                drive();
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                super.onReadRemoteRssi(gatt, rssi, status);

                // Every RSSI listener gets the value, whatever the status, before the current
                // operation is cleared.
                for(RssiReadListener listener : mRssiReadListeners) {
                    listener.onRssiRead(gatt.getDevice().getAddress(), rssi);
                }

                setCurrentOperation(null);
                drive();
            }

            @Deprecated
            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                super.onMtuChanged(gatt, mtu, status);
                // Log only; an MTU change does not end an operation.
                Log.i(TAG,"MTU changed to " + gatt.getDevice().getAddress() + " - mtu = "+mtu +", "+GattError.parseConnectionStatus(status));
            }

            @Deprecated
            @Override
            public void onConnectionUpdated(BluetoothGatt gatt, int interval, int latency, int timeout, int status) {
                Log.i(TAG,"Connection Update to " + gatt.getDevice().getAddress() + " - interval = "+interval +", latency = "+latency +", timeout = "+timeout +", "+GattError.parseConnectionStatus(status));
            }
        };

        BluetoothGatt gatt = null;

        // The connectGatt overload depends on the platform level: from O the LE transport with the
        // LE 1M PHY mask, from M the LE transport, below that the default transport.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.i(TAG,"Connect to " + device.getAddress() + " - (autoConnect = false, TRANSPORT_LE, "+phyMaskToString(BluetoothDevice.PHY_LE_1M)+")");
            gatt = device.connectGatt(mContext, autoConnect, callback, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.i(TAG,"Connect to " + device.getAddress() + " - (autoConnect = false, TRANSPORT_LE)");
            gatt = device.connectGatt(mContext, autoConnect, callback, BluetoothDevice.TRANSPORT_LE);
        } else {
            Log.i(TAG,"Connect to " + device.getAddress() + " - (autoConnect = false)");
            gatt = device.connectGatt(mContext, autoConnect, callback);
        }
        // The watchdog starts only when connectGatt returned an instance; with null, only the
        // operation's timer ends the current connect operation.
        if (gatt != null) {
            mWaitingGatts.put(device.getAddress(), new WaitingGatt(gatt));
        }
    }

    /**
     * ConcurrentLinkedQueue allows removal while iterating. The final drive() starts the next
     * operation if the current one was cleared.
     */
    private void cancelAllOperations(BluetoothDevice device) {
        for (GattOperation op : mQueue) {
            if (device.equals(op.getDevice())) {
                mQueue.remove(op);
            }
        }
        if (mCurrentOperation != null && device.equals(mCurrentOperation.getDevice())) {
            setCurrentOperation(null);
        }
        drive();
    }

    private void close(BluetoothGatt gatt) {
        gatt.close();
    }

    private void refreshDeviceCache(BluetoothGatt gatt, boolean force) {
        /*
         * There is a refresh() method in BluetoothGatt class but it's hidden. We call it
         * using reflection.
         *
         * The cache is refreshed when forced or when the device is not bonded.
         */
        if (force || gatt.getDevice().getBondState() == BluetoothDevice.BOND_NONE) {
            // Any reflection failure is logged and swallowed, so the cache stays as is and the
            // caller continues.
            try {
                final BluetoothGatt localGatt = gatt;
                final Method refresh = localGatt.getClass().getMethod("refresh");
                final boolean success = (boolean) refresh.invoke(localGatt);
                Log.i(TAG,"Refreshing result: "+success);
            } catch (Exception e) {
                Log.e(TAG,"An exception occurred while refreshing device:" + e.getMessage());
            }
        }
    }

    /**
     * With connected true, only disconnects and waits 2 s; with false, forces a cache refresh,
     * waits 2 s and closes without disconnecting. Both block the calling thread.
     */
    private void terminateConnection(BluetoothGatt gatt, boolean connected) {
        if (connected) {
            gatt.disconnect();
            waitFor(2000);
        } else {
            refreshDeviceCache(gatt, true);
            waitFor(2000);
            close(gatt);
        }
    }

    /**
     * Runs the operation only if it is still current, since a callback may have cleared it between
     * dequeue and this call.
     */
    private void execute(BluetoothGatt gatt, GattOperation operation) {
        if (operation != mCurrentOperation) {
            return;
        }

        boolean success = operation.execute(gatt);
        // A failed notification setup queues a disconnect for the device behind any operations
        // already waiting.
        if (operation instanceof GattSetNotificationOperation) {
            if (!success) {
                // Disconnect
                queue(new GattDisconnectOperation(operation.getDevice()));
            }
        }

        // If there is no completion callback available
        // the operation is completed
        if (operation.hasAvailableCompletionCallback()) {
            // A successful operation with a completion callback stays current until that callback
            // or its timer clears it; a failed one will not get the callback, so it is cleared
            // here.
            if (operation.hasAvailableCompletionCallback() && !success) {
                // Completion callback was not called
                setCurrentOperation(null);
                drive();
            }
        } else {
            setCurrentOperation(null);
            drive();
        }
    }

    /**
     * Single write point for the current operation; it does not touch the timer, which drive()
     * cancels on the next dequeue.
     */
    private void setCurrentOperation(GattOperation operation) {
        mCurrentOperation = operation;
    }

    /**
     * Each pending connection is disconnected before its watchdog is cancelled, so the watchdog
     * cannot later run its own teardown.
     */
    private void clearAllWaitingGatts() {
        for (String key : mWaitingGatts.keySet()) {
            WaitingGatt waitingGatt = mWaitingGatts.get(key);
            if (waitingGatt != null) {
                waitingGatt.getGatt().disconnect();
                waitingGatt.cancel(true);
            }
        }
        mWaitingGatts.clear();
    }

    /**
     * Duplicates are ignored, so each listener is called once per event.
     */
    public void addConnectionChangeListener(ConnectionChangeListener listener) {
        if (!mConnectionChangeListeners.contains(listener)) {
            mConnectionChangeListeners.add(listener);
        }
    }

    public void removeConnectionChangeListener(ConnectionChangeListener listener) {
        if (mConnectionChangeListeners.contains(listener)) {
            mConnectionChangeListeners.remove(listener);
        }
    }

    /**
     * The per-UUID queue is created on first registration; a listener already in it is not added
     * again.
     */
    public void addCharacteristicChangeListener(UUID characteristic, CharacteristicChangeListener listener) {
        if (!mCharacteristicChangeListeners.containsKey(characteristic)) {
            ConcurrentLinkedQueue<CharacteristicChangeListener> listeners = new ConcurrentLinkedQueue<>();
            mCharacteristicChangeListeners.put(characteristic, listeners);
        }
        ConcurrentLinkedQueue<CharacteristicChangeListener> listeners = mCharacteristicChangeListeners.get(characteristic);
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Removes the listener under every UUID; emptied queues stay in the map.
     */
    public void removeCharacteristicChangeListener(CharacteristicChangeListener listener) {
        for(UUID characteristic : mCharacteristicChangeListeners.keySet()) {
            mCharacteristicChangeListeners.get(characteristic).remove(listener);
        }
    }

    public void removeCharacteristicChangeListener(UUID characteristic, CharacteristicChangeListener listener) {
        if (mCharacteristicChangeListeners.containsKey(characteristic)) {
            mCharacteristicChangeListeners.get(characteristic).remove(listener);
        }
    }

    /**
     * Null if the address has no connection in mGatts.
     */
    public BluetoothGatt getGatt(String address) {
        return mGatts.get(address);
    }

    public void addRssiReadListener(RssiReadListener listener) {
        if (!mRssiReadListeners.contains(listener)) {
            mRssiReadListeners.add(listener);
        }
    }

    public void removeRssiReadListener(RssiReadListener listener) {
        mRssiReadListeners.remove(listener);
    }

    /**
     * Interruption shortens the pause silently. Callers include Bluetooth callback threads, pool
     * threads and drive() under mLock, so every delay blocks that thread.
     */
    private void waitFor(final int milliseconds) {
        try {
            // Block the calling thread for the given delay
            Thread.sleep(milliseconds);
        } catch (InterruptedException ignore) {}
    }

    /**
     * cancel(true) interrupts the timer's wait, so its task sees isCancelled() and returns without
     * timing out the operation.
     */
    private void stopCurrentOperationTimer() {
        if (mCurrentOperationTimer != null) {
            // Stop the timer
            mCurrentOperationTimer.cancel(true);
            mCurrentOperationTimer = null;
        }
    }

    /**
     * Registered with addConnectionChangeListener; onServicesDiscovered gets internalError true
     * when the discovery status is 129.
     */
    public interface ConnectionChangeListener {
        void onConnectionChanged(BluetoothDevice device, int newState, int status);
        void onServicesDiscovered(BluetoothDevice device, boolean internalError, boolean isDfuService);
    }

    public interface CharacteristicChangeListener {
        void onCharacteristicChanged(String peripheralAddress, BluetoothGattCharacteristic characteristic);
    }

    public interface RssiReadListener {
        void onRssiRead(String peripheralAddress, int rssi);
    }

    /**
     * Connection watchdog: its constructor starts it on the thread pool; it sleeps 35 s and,
     * unless a state change or clearAllWaitingGatts() cancels it, closes the connection and
     * reports a failed disconnection.
     */
    private class WaitingGatt extends AsyncTask<String, Void, Void> {

        private final BluetoothGatt gatt;

        private WaitingGatt(BluetoothGatt gatt) {
            this.gatt = gatt;
            this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        @Override
        protected Void doInBackground(String... strings) {
            try {
                Thread.sleep(35000);
            } catch (InterruptedException ignore) {}

            // cancel(true) interrupts the sleep, and this check keeps a cancelled watchdog from
            // tearing down a live connection.
            if (isCancelled()) {
                return null;
            }

            Log.e(TAG,"Connection changed for " + gatt.getDevice().getAddress() + " not received");
            // Force-refreshes the cache and closes, then after another 2 s drops its own entry and
            // posts a disconnected event with GATT_ERROR status; ConnectionChangeListeners are not
            // called on this path.
            terminateConnection(gatt, false);
            waitFor(2000);
            mWaitingGatts.remove(gatt.getDevice().getAddress());

            EventBus.postEvent("trigger.event.bluetooth.device_connection_changed", new ConnectionStateChangedBundle(gatt.getDevice(), BluetoothProfile.STATE_DISCONNECTED, GattError.GATT_ERROR));

            return null;
        }

        @Override
        protected synchronized void onCancelled() {
            super.onCancelled();
            notify();
        }

        protected BluetoothGatt getGatt() {
            return gatt;
        }
    }

    /**
     * Event payload for device_connection_changed, built by the connection callback and by the
     * watchdog; the fields hold the device, the profile state and the GATT status.
     */
    public class ConnectionStateChangedBundle {
        public final BluetoothDevice mDevice;
        public final int mNewState;
        public final int mStatus;

        private ConnectionStateChangedBundle(BluetoothDevice device, int newState, int status) {
            this.mDevice = device;
            this.mNewState = newState;
            this.mStatus = status;
        }
    }
}
