/*
 * Keeps a Bluetooth LE session with each registered model-4 device (hubs and non-shared beacons),
 * drives their command protocol and turns their notifications into battery, mode, location and
 * activity records. Stored devices are loaded into bluetoothDevicesMap, each with a
 * DeviceConnectionHelper under the same address, and every later step looks devices up through
 * these two maps. A handler loop on a private thread reads RSSI, sends keep-alives and adds this
 * controller as a scan callback while any device is offline; scan hits queue GATT connects.
 * Connection events arm disconnect and keep-alive timers, service discovery sends the access
 * request, and the access-granted reply starts notifications, reads and syncs. Reads, writes,
 * connects and disconnects are queued on GattManager, and reads made with this controller as
 * callback come back through onCharacteristicChanged just like notifications.
 */
package com.torsatia.android.findsterduo.controller;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.torsatia.android.findsterduo.TrinityConstants;
import com.torsatia.android.findsterduo.analytics.AnalyticsBuilder;
import com.torsatia.android.findsterduo.analytics.AnalyticsTrackers;
import com.torsatia.android.findsterduo.bluetooth.SensorTrinity;
import com.torsatia.android.findsterduo.bluetooth.gatt.GattAttributesTrinity;
import com.torsatia.android.findsterduo.bluetooth.gatt.GattManager;
import com.torsatia.android.findsterduo.bluetooth.gatt.operation.GattCharacteristicReadOperation;
import com.torsatia.android.findsterduo.bluetooth.gatt.operation.GattCharacteristicReadRSSIOperation;
import com.torsatia.android.findsterduo.bluetooth.gatt.operation.GattCharacteristicWriteOperation;
import com.torsatia.android.findsterduo.bluetooth.gatt.operation.GattConnectOperation;
import com.torsatia.android.findsterduo.bluetooth.gatt.operation.GattDisconnectOperation;
import com.torsatia.android.findsterduo.bluetooth.gatt.operation.GattSetNotificationOperation;
import com.torsatia.android.findsterduo.bluetooth.scan.BluetoothScan;
import com.torsatia.android.findsterduo.bluetooth.scan.ScanError;
import com.torsatia.android.findsterduo.bluetooth.scan.onBluetoothScanResult;
import com.torsatia.android.findsterduo.data.local.ActivityData;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.data.local.Hub;
import com.torsatia.android.findsterduo.data.local.WalkData;
import com.torsatia.android.findsterduo.data.util.AssistFile;
import com.torsatia.android.findsterduo.helper.BluetoohFindsterDeviceHelper;
import com.torsatia.android.findsterduo.helper.DeviceConnectionHelper;
import com.torsatia.android.findsterduo.helper.LocationData;
import com.torsatia.android.findsterduo.helper.WalkStatsHelper;
import com.torsatia.android.findsterduo.interfaces.BluetoohFindsterDevice;
import com.torsatia.android.findsterduo.logging.Log;
import com.torsatia.android.findsterduo.manager.AccountManager;
import com.torsatia.android.findsterduo.manager.ActivityDataManager;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;
import com.torsatia.android.findsterduo.manager.HistoryEntryManager;
import com.torsatia.android.findsterduo.manager.HistoryManager;
import com.torsatia.android.findsterduo.manager.HubDataManager;
import com.torsatia.android.findsterduo.manager.WalkDataManager;
import com.torsatia.android.findsterduo.task.ActivityDataSyncTask;
import com.torsatia.android.findsterduo.task.ActivityDataSyncv2Task;
import com.torsatia.android.findsterduo.task.AssistOfflineTask;
import com.torsatia.android.findsterduo.task.AssistOnlineTask;
import com.torsatia.android.findsterduo.task.AssistTask;
import com.torsatia.android.findsterduo.task.FindsterTask;
import com.torsatia.android.findsterduo.utils.BattState;
import com.torsatia.android.findsterduo.utils.ByteUtils;
import com.torsatia.android.findsterduo.utils.ColorUtils;
import com.torsatia.android.findsterduo.utils.GnssPreferences;
import com.torsatia.android.findsterduo.utils.LL;
import com.torsatia.android.findsterduo.utils.MapUtils;
import com.torsatia.android.findsterduo.utils.MazePacket;
import com.torsatia.android.findsterduo.utils.Preferences;
import com.torsatia.android.findsterduo.utils.SphericalUtil;
import com.torsatia.android.findsterduo.utils.TaskState;
import com.torsatia.android.findsterduo.utils.TaskType;
import com.torsatia.android.findsterduo.utils.UUIDUtils;
import com.torsatia.android.findsterduo.utils.VersionUtils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.droidparts.Injector;
import org.droidparts.annotation.bus.ReceiveEvents;
import org.droidparts.bus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class TrinityController implements Controller, GattManager.CharacteristicChangeListener, GattCharacteristicWriteOperation.OnGattCharacteristicWrite, GattCharacteristicReadOperation.GattCharacteristicReadCallback, onBluetoothScanResult, GattManager.RssiReadListener, SharedPreferences.OnSharedPreferenceChangeListener, GattManager.ConnectionChangeListener {

    private final String TAG = getClass().getSimpleName();

    /**
     * Addresses that the current scan pass queued a connect for. onStartScanning clears it, a
     * dropped link removes its address, and onDeviceFound skips any device already listed.
     */
    private final List<String> devicesFound = new ArrayList<>();
    /**
     * Addresses that reported a connection while not in bluetoothDevicesMap.
     * deviceShouldDisconnect disconnects these at once, and a disconnect event removes them.
     */
    private final List<String> devicesConnectedButNotPaired = new ArrayList<>();
    /**
     * Unregistered addresses to drop when they next report a connection. onConnectionChanged
     * disconnects them then and forgets them on disconnect.
     */
    private final List<String> devicesToDisconnect = new ArrayList<>();

    /**
     * Private monitor used only by waitFor. Nothing notifies it, so each wait runs its full time
     * unless the thread is interrupted.
     */
    private final Object mLock = new Object();

    /**
     * Started once in the constructor and not quit anywhere here, so a later start can build a new
     * handler on the same looper. processComm also posts its delayed shutdown update to this
     * thread.
     */
    private final HandlerThread mTrinityHandlerThread = new HandlerThread("TrinityControllerThread");
    private final Context mContext;
    /**
     * Non-null only while the periodic loop is active. stop nulls it, and the loop checks it
     * before each run and before each repost.
     */
    private Handler mOperationHandler;

    private Preferences mPreferences;
    /**
     * Time of the last handler-driven periodicOperation. onCharacteristicChanged compares against
     * it to run the operation itself when the loop has fallen more than 10 s behind.
     */
    private long mLastRunOperationTs;

    private final GattManager mGattManager;
    private final BluetoothScan mBluetoothScan;

    /**
     * Registered devices by address. Every entry here has a matching entry in
     * deviceConnectionHelperList. The created/deleted handler, DisconnectTimeoutTask and the
     * access-fail path lock on this map while changing or reading it.
     */
    private final HashMap<String, BluetoohFindsterDevice> bluetoothDevicesMap;

    /**
     * Holds at most one pending disconnect timer per address, because startConnectionTimeout
     * cancels the old one before adding another.
     */
    private final ConcurrentHashMap<String, DisconnectTimeoutTask> bluetoothDevicesTimeoutMap;
    /**
     * Holds at most one pending keep-alive timer per address. startKeepAliveTimeout leaves an
     * existing timer in place rather than replacing it.
     */
    private final ConcurrentHashMap<String, KeepAliveTimeoutTask> keepAliveTimeoutTaskHashMap;

    /**
     * Per-address connection state for every registered device: link and access flags, RSSI, maze
     * flag, counters and last location.
     */
    private final HashMap<String, DeviceConnectionHelper> deviceConnectionHelperList;

    /**
     * Devices already reported as seen in boot mode. onDfuDeviceFound posts its event once per
     * device until removeBoot drops the device from this list.
     */
    private final List<BluetoohFindsterDevice> bluetoohFindsterDevicesBootFound;

    private final BluetoohFindsterDeviceHelper deviceHelper;

    /**
     * Tasks added by queueTask. A task stays here until a finished or error event, or
     * clearAllFindsterTasks, removes it; driveTask starts the waiting ones.
     */
    private ConcurrentLinkedQueue<FindsterTask> mFindsterTaskQueue;

    /**
     * Node ids the guardian reported in the current node-get exchange. It is replaced with an
     * empty list on the ACK reply and filled by the node entry replies.
     */
    private List<Long> nodes;

    /**
     * Registers for data notifications of every sensor in SensorTrinity.SENSOR_LIST, plus the GNSS
     * and ACTIVITY write characteristics whose notifications processGnssControl and
     * processActivityControl handle. The handler thread starts here, but start must still be
     * called before devices are loaded or the loop runs.
     */
    protected TrinityController(final Context context, BluetoothScan bluetoothScan, GattManager gattManager) {
        mContext = context;

        mGattManager = gattManager;
        mBluetoothScan = bluetoothScan;

        for (SensorTrinity sensorTrinity : SensorTrinity.SENSOR_LIST) {
            mGattManager.addCharacteristicChangeListener(sensorTrinity.getDataUUID(), this);
        }
        mGattManager.addCharacteristicChangeListener(SensorTrinity.GNSS.getWriteUUID(), this);
        mGattManager.addCharacteristicChangeListener(SensorTrinity.ACTIVITY.getWriteUUID(), this);

        mGattManager.addRssiReadListener(this);
        mGattManager.addConnectionChangeListener(this);

        bluetoothDevicesMap = new HashMap<>();

        bluetoothDevicesTimeoutMap = new ConcurrentHashMap<>();
        keepAliveTimeoutTaskHashMap = new ConcurrentHashMap<>();

        deviceConnectionHelperList = new HashMap<>();

        bluetoohFindsterDevicesBootFound = new ArrayList<>();

        deviceHelper = new BluetoohFindsterDeviceHelper(mContext);

        mFindsterTaskQueue = new ConcurrentLinkedQueue<>();

        mTrinityHandlerThread.start();
    }

    @Override
    public void start() {
        EventBus.registerAnnotatedReceiver(this);

        initializeDevices();

        mPreferences = new Preferences();
        mPreferences.registerOnSharedPreferenceChangeListener(this);

        // This guard keeps a second start from creating a second loop. The first run comes after
        // 1000 ms, and each run reposts itself 4000 ms after it finishes, so runs are spaced by 4
        // s plus the time the work takes.
        if(mOperationHandler == null){
            mLastRunOperationTs = System.currentTimeMillis();
            mOperationHandler = new Handler(mTrinityHandlerThread.getLooper());
            mOperationHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // stop can null the handler while a run is queued or in progress, so it is
                    // checked both before the work and before the repost.
                    if(mOperationHandler != null) {
                        periodicOperation();
                        mLastRunOperationTs = System.currentTimeMillis();
                        if(mOperationHandler != null) {
                            mOperationHandler.postDelayed(this, 4000);
                        }
                    }
                }
            }, 1000);
        }
    }

    @Override
    public void stop() {
        EventBus.unregisterAnnotatedReceiver(this);

        if(mPreferences != null) {
            mPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }

        // Removing every callback and nulling the handler ends the loop. The thread itself keeps
        // running.
        if(mOperationHandler != null){
            mOperationHandler.removeCallbacksAndMessages(null);
            mOperationHandler = null;
        }

        // Loops over a copy of the keys. Tasks are cleared only for devices whose helper still
        // reports a BLE link.
        for (String address : new ArrayList<>(deviceConnectionHelperList.keySet())) {
            DeviceConnectionHelper deviceConnectionHelper = deviceConnectionHelperList.get(address);

            if(deviceConnectionHelper != null && deviceConnectionHelper.isBleConnected()){
                clearAllFindsterTasks(bluetoothDevicesMap.get(address));
            }
        }

        // After these clears, every write and read fails until start loads devices again, because
        // isBleConnected finds no helper.
        bluetoothDevicesMap.clear();
        deviceConnectionHelperList.clear();

        // A zero timeout cancels and removes each pending timer. The live ConcurrentHashMap key
        // set tolerates removal while it is iterated.
        for(String mac : bluetoothDevicesTimeoutMap.keySet()){
            startConnectionTimeout(mac, 0);
        }
        for(String mac : keepAliveTimeoutTaskHashMap.keySet()){
            startKeepAliveTimeout(mac, 0);
        }

        bluetoothDevicesTimeoutMap.clear();
        keepAliveTimeoutTaskHashMap.clear();
    }

    /**
     * With force false the online flag is not used and a plain AssistTask is queued; with force
     * true the flag picks AssistOnlineTask or AssistOfflineTask. Returns false when queueTask
     * rejects the task because the device is not model 4 or not connected.
     */
    public boolean updateGnss(BluetoohFindsterDevice findsterDevice, boolean online, boolean force){
        FindsterTask task;

        if(!force){
            task = new AssistTask(findsterDevice, this, mGattManager);
        } else {
            if(online){
                task = new AssistOnlineTask(findsterDevice, this, mGattManager);
            } else {
                task = new AssistOfflineTask(findsterDevice, this, mGattManager);
            }
        }

        return queueTask(task);
    }

    public void requestOfflineData(BluetoohFindsterDevice findsterDevice){
        if(findsterDevice == null) return;

        // An ACTIVITY_SYNC task already queued for this device, running or waiting, means a sync
        // is under way, so no new info read is sent.
        boolean syncInProgress = false;
        Iterator<FindsterTask> iterator = mFindsterTaskQueue.iterator();
        FindsterTask findsterTask;
        while(iterator.hasNext()){
            findsterTask = iterator.next();
            if(findsterTask.getDevice().equals(findsterDevice) && findsterTask.getTaskType() == TaskType.ACTIVITY_SYNC){
                syncInProgress = true;
                break;
            }
        }
        if(!syncInProgress){
            checkIfDeviceHasDataToSync(findsterDevice);
        }
    }

    /**
     * Returns true only if the one-byte command was queued, which needs a connected helper for the
     * address.
     */
    public boolean startBootMode(String address){
        if(TextUtils.isEmpty(address)) return false;
        return write(address, new byte[]{0x50});
    }

    public void unpair(BluetoohFindsterDevice findsterDevice){
        if(findsterDevice == null) return;
        byte[] command = new byte[]{0x40};

        // Device type 0 sends the command to every registered device, itself included; any other
        // type sends it only to that device. Each write silently skips devices that are not
        // connected.
        if(findsterDevice.getDeviceType() == 0){
            for (BluetoohFindsterDevice btFindsterDevice : bluetoothDevicesMap.values()) {
                write(btFindsterDevice.getAddress(), command);
            }
        } else {
            write(findsterDevice.getAddress(), command);
        }
    }

    public void removeBoot(BluetoohFindsterDevice findsterDevice){
        if (findsterDevice != null) {
            bluetoohFindsterDevicesBootFound.remove(findsterDevice);
        }
    }

    public void requestFactoryReset(String address){
        // A null address sends the constant to every registered device; otherwise it goes only to
        // that address.
        if(address == null){
            for (BluetoohFindsterDevice btFindsterDevice : bluetoothDevicesMap.values()) {
                write(btFindsterDevice.getAddress(), TrinityConstants.APP_SYS_MEM_FORMAT_SECRET);
            }
        } else {
            write(address, TrinityConstants.APP_SYS_MEM_FORMAT_SECRET);
        }
    }

    public void changeLedColor(BluetoohFindsterDevice findsterDevice){
        // Device types other than 0 are cast to Beacon here, so the color comes from the stored
        // beacon record.
        if(findsterDevice == null || findsterDevice.getDeviceType() == 0) return;
        byte color = ColorUtils.getTrinityColorCode(((Beacon) findsterDevice).getColorInt());

        write(findsterDevice.getAddress(), new byte[]{(byte)0xC3, color});
    }

    public void enableMaze(BluetoohFindsterDevice findsterDevice){
        if(findsterDevice == null) return;

        switchMaze(findsterDevice, true);
    }

    public void disableMaze(BluetoohFindsterDevice findsterDevice){
        if(findsterDevice == null) return;

        switchMaze(findsterDevice, false);
    }

    /**
     * True means only that the write was queued. When it was, an offline-data check follows unless
     * a sync task is already queued.
     */
    public boolean enableActivityMode(BluetoohFindsterDevice findsterDevice, GattCharacteristicWriteOperation.OnGattCharacteristicWrite callback){
        if(findsterDevice == null) return false;

        boolean result = write(findsterDevice.getAddress(), new byte[]{(byte) 0x90}, callback);

        if(result){
            requestOfflineData(findsterDevice);
        }
        return result;
    }

    public boolean disableActivityMode(BluetoohFindsterDevice findsterDevice, GattCharacteristicWriteOperation.OnGattCharacteristicWrite callback){
        if(findsterDevice == null) return false;

        return write(findsterDevice.getAddress(), new byte[]{(byte) 0x91}, callback);
    }

    /**
     * Goes to the GNSS write characteristic, not COMM. setLowPower sends the same two codes,
     * chosen from the low-power preference instead.
     */
    public void setLowBatt(BluetoohFindsterDevice findsterDevice, boolean lowBatt){
        byte[] value = new byte[]{lowBatt ? (byte) 0xC3 : (byte) 0xC2};

        write(SensorTrinity.GNSS, findsterDevice.getAddress(), value);
    }

    public void readRssi(BluetoohFindsterDevice findsterDevice){
        readRssi(findsterDevice.getAddress());
    }

    /**
     * Queues an RSSI read only for a connected device; the result arrives in onRssiRead.
     */
    private void readRssi(String address) {
        if(address == null) return;
        DeviceConnectionHelper deviceConnectionHelper = deviceConnectionHelperList.get(address);

        if (deviceConnectionHelper != null) {
            if(deviceConnectionHelper.isBleConnected()) {
                mGattManager.queue(new GattCharacteristicReadRSSIOperation(getBluetoothDevice(address)));
            }
        }
    }

    public void setAutoPower(BluetoohFindsterDevice findsterDevice, boolean enable){
        byte[] value = new byte[]{enable ? (byte) 0xC1 : (byte) 0xC0};

        write(SensorTrinity.GNSS, findsterDevice.getAddress(), value);
    }

    public void setHalpMode(BluetoohFindsterDevice findsterDevice, boolean enable){
        byte[] value = new byte[]{enable ? (byte) 0xC5 : (byte) 0xC4};

        write(SensorTrinity.GNSS, findsterDevice.getAddress(), value);
    }

    /**
     * Returns null when there is no adapter. getRemoteDevice throws IllegalArgumentException for a
     * malformed address.
     */
    public BluetoothDevice getBluetoothDevice(String address){
        final BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();

        if(mBluetoothAdapter == null) return null;
        return mBluetoothAdapter.getRemoteDevice(address);
    }

    public DeviceConnectionHelper getDeviceHelper(String address){
        if(deviceConnectionHelperList == null) return null;
        return deviceConnectionHelperList.get(address);
    }

    /**
     * The address must be registered, since getDeviceHelper returns null otherwise.
     */
    public boolean deviceNeedsOnlineAssist(String address){
        return getDeviceHelper(address).needOnlineAssist();
    }

    /**
     * A device already connected without being registered is disconnected at once. Otherwise the
     * address is remembered and disconnected when it next reports a connection.
     */
    public void deviceShouldDisconnect(String address){
        if(devicesConnectedButNotPaired.contains(address)){
            disconnect(address);
        } else if(!devicesToDisconnect.contains(address)){
            devicesToDisconnect.add(address);
        }
    }

    /**
     * Returns null when the device has no helper; otherwise bundles the helper's packet list with
     * its drop and reset counters.
     */
    public WalkStatsHelper getWalkStats(BluetoohFindsterDevice findsterDevice){
        DeviceConnectionHelper deviceConnectionHelper = deviceConnectionHelperList.get(findsterDevice.getAddress());
        if(deviceConnectionHelper == null) return null;

        return new WalkStatsHelper(
                deviceConnectionHelper.getPacketList(),
                deviceConnectionHelper.getBleDropCount(),
                deviceConnectionHelper.getDeviceResetCount(),
                deviceConnectionHelper.getDeviceResetReason());
    }

    /**
     * Loads model-4 hubs and non-shared model-4 beacons from storage, marks any saved as connected
     * as disconnected, and gives each a fresh DeviceConnectionHelper built from its firmware
     * version. Map entries are overwritten by address, not cleared first. A rerun after Bluetooth
     * turns on therefore resets the helpers' counters and flags for stored devices.
     */
    private void initializeDevices(){
        bluetoohFindsterDevicesBootFound.clear();

        HubDataManager hubDataManager = Injector.getDependency(mContext, HubDataManager.class);
        List<Hub> hubList = hubDataManager.getHubs();

        for(Hub hub : hubList){
            if(hub.getModel() == 4){
                if(hub.isConnected()) {
                    hub.setDisconnected();
                    hubDataManager.update(hub, false);
                }
                bluetoothDevicesMap.put(hub.getAddress(), hub);
                deviceConnectionHelperList.put(hub.getAddress(),
                        new DeviceConnectionHelper(hub.getFwVersion()));
                Log.d(TAG, hub.toString());
            }
        }

        BeaconDataManager beaconDataManager = Injector.getDependency(mContext, BeaconDataManager.class);
        List<Beacon> beaconList = beaconDataManager.getBeacons();

        for(Beacon beacon : beaconList){
            if(beacon.isShared() || beacon.getModel() != 4) continue;
            if(beacon.isConnected()) {
                beacon.setDisconnected();
                beaconDataManager.updateData(beacon);
            }
            bluetoothDevicesMap.put(beacon.getAddress(), beacon);
            deviceConnectionHelperList.put(beacon.getAddress(),
                    new DeviceConnectionHelper(beacon.getFwVersion()));
            Log.d(TAG, beacon.toString());
        }

        // Runs after both lists are loaded, so duplicate ids can be found across hubs and beacons
        // together.
        validateDeviceNetworkId(bluetoothDevicesMap.values());
    }

    private void disconnect(String address){
        if(TextUtils.isEmpty(address)) return;

        BluetoothDevice device = getBluetoothDevice(address);

        if(device != null) {
            mGattManager.queue(new GattDisconnectOperation(device));
        }
    }

    /**
     * Each connected device gets a keep-alive, plus an RSSI read once access is granted. Any
     * disconnected device makes the controller a scan callback. With every device connected, or
     * with none registered, the callback is removed.
     */
    private synchronized void periodicOperation(){
        List<String> tempKeys = new ArrayList<>(deviceConnectionHelperList.keySet());
        boolean needScan = false;

        for (String address : tempKeys) {
            if (isBleConnected(address)) {
                if (isGranted(address)) {
                    readRssi(address);
                }

                sendKeepALive(address);
            } else {
                needScan = true;
            }
        }

        if(needScan){
            mBluetoothScan.addBluetoothScanCallback(this);
        } else {
            mBluetoothScan.removeBluetoothScanCallback(this);
        }
    }

    /**
     * STATE_ON reloads the devices. STATE_TURNING_OFF arms a 1 ms disconnect timer for each
     * connected device, so each is marked disconnected almost at once.
     */
    @ReceiveEvents(name = "trigger.event.bluetooth.state_changed")
    private void onBluetoothStateChanged(final String event, final int value) {
        switch (value) {
            case BluetoothAdapter.STATE_ON: {
                initializeDevices();
                break;
            }

            case BluetoothAdapter.STATE_TURNING_OFF: {
                for (String address : new ArrayList<>(deviceConnectionHelperList.keySet())) {
                    DeviceConnectionHelper deviceConnectionHelper = deviceConnectionHelperList.get(address);

                    if(deviceConnectionHelper != null && deviceConnectionHelper.isBleConnected()) {
                        startConnectionTimeout(address, 1);
                    }
                }
                break;
            }
        }
    }

    /**
     * Handles only model-4 devices that are not shared beacons and ignores events for others. Both
     * branches run under the map lock shared with DisconnectTimeoutTask and the access-fail path.
     */
    @ReceiveEvents(name = {"trigger.event.hub.created", "trigger.event.findster.created",
            "trigger.event.hub.deleted", "trigger.event.findster.deleted"})
    public void bluetoothFindsterDeviceCreatedOrRemoved(final String event, final BluetoohFindsterDevice findsterDevice) {
        if (findsterDevice == null || findsterDevice.getModel() != 4) return;
        if(findsterDevice instanceof Beacon && ((Beacon) findsterDevice).isShared()) return;

        synchronized (bluetoothDevicesMap) {
            if (event.equals("trigger.event.hub.created") || event.equals("trigger.event.findster.created")) {
                Log.e(TAG, "Bluetooth device created: " + findsterDevice.toString());
                // The id must exist before resetNetwork, addNodeToGuardian and switchMaze, because
                // each of them encodes it into commands.
                generateNetworkIdForDevice(findsterDevice);
                bluetoothDevicesMap.put(findsterDevice.getAddress(), findsterDevice);
                deviceConnectionHelperList.put(findsterDevice.getAddress(),
                        new DeviceConnectionHelper(true, false, true,
                                findsterDevice.getFwVersion()));
                // These writes go out only if the new helper reports a BLE link. They queue in the
                // order shown: network setup first, then node, clock and LED, then notifications
                // and reads.
                resetNetwork(findsterDevice);
                if (findsterDevice.getDeviceType() != 0) {
                    addNodeToGuardian(findsterDevice);
                    syncEpoch(findsterDevice);
                    changeLedColor(findsterDevice);
                }
                enableBridgeNotifications(findsterDevice);
                readBattery(findsterDevice.getAddress());
                readDeviceMode(findsterDevice);
            } else if (event.equals("trigger.event.hub.deleted") || event.equals("trigger.event.findster.deleted")) {
                // A delete for an unregistered address does nothing.
                if (!bluetoothDevicesMap.containsKey(findsterDevice.getAddress())) return;

                Log.e(TAG, "Bluetooth device removed: " + findsterDevice.toString());
                // Node removal goes to the guardians while the device is still in the map.
                if (findsterDevice.getDeviceType() != 0) {
                    removeNodeFromGuardian(findsterDevice);
                }
                bluetoothDevicesMap.remove(findsterDevice.getAddress());
                deviceConnectionHelperList.remove(findsterDevice.getAddress());
                clearAllFindsterTasks(findsterDevice);
                // Only firmware below 1.2 is disconnected here. For newer firmware the link stays
                // up, and its later connection events take the unregistered path.
                if (VersionUtils.compareVersion(findsterDevice.getFwVersion(), "1.2") < 0) {
                    disconnect(findsterDevice.getAddress());
                }
            }
        }
    }

    /**
     * For unregistered addresses this only updates the two tracking lists and never touches tasks
     * or timers. For registered ones, every change first clears the device's tasks and cancels its
     * keep-alive timer; the new state then decides what gets armed.
     */
    @Override
    public void onConnectionChanged(BluetoothDevice bluetoothDevice, int newState, int status){
        String address = bluetoothDevice.getAddress();

        if(!bluetoothDevicesMap.containsKey(address)) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                devicesToDisconnect.remove(address);
                devicesConnectedButNotPaired.remove(address);
            } else if (devicesToDisconnect.contains(address)) {
                disconnect(address);
            } else if (!devicesConnectedButNotPaired.contains(address)){
                devicesConnectedButNotPaired.add(address);
            }
            return;
        }

        clearAllFindsterTasks(bluetoothDevicesMap.get(address));

        startKeepAliveTimeout(address, 0);

        // Status 133 is handled as a disconnect even when newState says otherwise.
        if(newState == BluetoothProfile.STATE_DISCONNECTED || status == 133) {
            devicesFound.remove(address);
            final DeviceConnectionHelper deviceConnectionHelper = deviceConnectionHelperList.get(address);
            deviceConnectionHelper.setBleConnected(false);

            // A pending disconnect timer means this outage is already being handled. The early
            // return keeps the drop count from rising twice and the timers from restarting.
            if (bluetoothDevicesTimeoutMap.containsKey(address)) return;

            deviceConnectionHelper.incrementBleDropCount();

            // Losing a type-0 device arms 30 s for it and 32 s for every other-type device that is
            // not connected, so those are marked after the guardian. Any other type turns its maze
            // node on at once and gets 60 s. Example: if a guardian drops while a beacon is
            // connected, only the guardian's timer is armed.
            if(bluetoothDevicesMap.get(address).getDeviceType() == 0) {
                startConnectionTimeout(address, 30000);
                for (BluetoohFindsterDevice btFindsterDevice : bluetoothDevicesMap.values()) {
                    if (btFindsterDevice.getDeviceType() != 0) {
                        if(!deviceConnectionHelperList.get(btFindsterDevice.getAddress()).isBleConnected()){
                            startConnectionTimeout(btFindsterDevice.getAddress(), 32000);
                        }
                    }
                }
            } else {
                switchMaze(bluetoothDevicesMap.get(address), true);
                startConnectionTimeout(address, 60000);
            }

            // Status 19 also queues a new connect right away instead of waiting for a scan.
            if(status == 19) {
                mGattManager.queue(new GattConnectOperation(bluetoothDevice));
            }
        } else if(newState == BluetoothProfile.STATE_CONNECTED){
            log("BLE Connected", new byte[0], null, address);
            startConnectionTimeout(address, 0);
            DeviceConnectionHelper deviceConnectionHelper = deviceConnectionHelperList.get(address);
            if(deviceConnectionHelper != null) {
                deviceConnectionHelper.setBleConnected(true);
            }
            startKeepAliveTimeout(address, 30000);
        }
    }

    /**
     * COMM notifications are queued before the access request, so the reply to the request can
     * arrive.
     */
    @Override
    public void onServicesDiscovered(BluetoothDevice bluetoothDevice, boolean success, boolean clearRefresh){
        if(!bluetoothDevicesMap.containsKey(bluetoothDevice.getAddress())) return;

        enableCommNotifications(bluetoothDevice.getAddress());
        deviceAccessRequest(bluetoothDevice.getAddress());
    }

    /**
     * Removes the ended task and starts whatever waiting tasks are now allowed.
     */
    @ReceiveEvents(name = {"trigger.event.findster.task.finished", "trigger.event.findster.task.error"})
    public void onFindterTaskChanged(String event, FindsterTask findsterTask){
        if(findsterTask == null || findsterTask.getDevice() == null || findsterTask.getDevice().getModel() != 4) return;
        Log.i(TAG, "Finished " + findsterTask.toString());
        mFindsterTaskQueue.remove(findsterTask);
        driveTask();
    }

    /**
     * The value setRssi returns, not the raw reading, is published and compared. For a non-type-0
     * device linked through the maze, an absolute RSSI below 80 turns the maze node off; example:
     * -75 turns it off, -82 keeps it.
     */
    @Override
    public void onRssiRead(String address, int newRssi){
        if(!bluetoothDevicesMap.containsKey(address)) return;
        BluetoohFindsterDevice findsterDevice = bluetoothDevicesMap.get(address);
        DeviceConnectionHelper deviceConnectionHelper = deviceConnectionHelperList.get(findsterDevice.getAddress());

        if (deviceConnectionHelper == null) return;

        final int oldRssi = (int) deviceConnectionHelper.getRssi();
        final int rssi = (int) deviceConnectionHelper.setRssi(newRssi);

        deviceHelper.setRssi(findsterDevice, rssi);

        log("RSSI", new byte[0], rssi + ", old: " + oldRssi + ", read: " +  newRssi, address);

        if (findsterDevice.getDeviceType() != 0) {
            if (deviceConnectionHelper.isMazeConnected()) {
                if (Math.abs(deviceConnectionHelper.getRssi()) < 80) {
                    switchMaze(findsterDevice, false);
                }
            }
        }
    }

    /**
     * Handles both notifications and read results (onRead forwards here) and dispatches on the
     * characteristic UUID. The method is synchronized, so a waitFor inside a handler also holds
     * back the controller's other synchronized methods.
     */
    @Override
    public synchronized void onCharacteristicChanged(String address, BluetoothGattCharacteristic characteristic){
        UUID characteristicUuid = characteristic.getUuid();
        byte[] value = characteristic.getValue();

        log(UUIDUtils.lookup(characteristicUuid.toString(), ""), value, null, address);

        BluetoohFindsterDevice findsterDevice = bluetoothDevicesMap.get(address);
        DeviceConnectionHelper deviceConnectionHelper = deviceConnectionHelperList.get(address);

        if(findsterDevice != null && deviceConnectionHelper != null) {
            if(characteristicUuid.equals(SensorTrinity.COMM.getDataUUID())){
                processComm(address, value);
            } else if(characteristicUuid.equals(SensorTrinity.BRIDGE.getDataUUID())){
                processBridge(address, value);

                // A bridge packet also runs periodicOperation when the handler has not updated the
                // timestamp for over 10 s. This path does not update the timestamp itself.
                if(Math.abs(System.currentTimeMillis() - mLastRunOperationTs) > 10000){
                    periodicOperation();
                }
            } else if(characteristicUuid.equals(SensorTrinity.BATTERY.getDataUUID())){
                processBattery(SensorTrinity.BATTERY, address, value);
            } else if(characteristicUuid.equals(SensorTrinity.BATTERY_STATUS.getDataUUID())){
                processBattery(SensorTrinity.BATTERY_STATUS, address, value);
            } else if(characteristicUuid.equals(GattAttributesTrinity.DEVICE_SERIAL_NUMBER)){
                processSerialNumber(address, value);
            } else if(characteristicUuid.equals(GattAttributesTrinity.DEVICE_FIRMWARE_REVISION)){
                processFwVersion(address, value);
            } else if(characteristicUuid.equals(SensorTrinity.GNSS.getWriteUUID())){
                processGnssControl(address, value);
            } else if(characteristicUuid.equals(SensorTrinity.ACTIVITY.getWriteUUID())){
                processActivityControl(address, value);
            } else if(characteristicUuid.equals(GattAttributesTrinity.DEVICE_SOFTWARE_REVISION)){
                processFwBuildNumber(address, value);
            }
        } else {
            // For an unregistered device, only a COMM reply starting with 0x4E is acted on: it
            // disconnects the device. processComm logs the same byte as unpair success.
            if(characteristicUuid.equals(SensorTrinity.COMM.getDataUUID())){
                if(value.length > 0 && value[0] == 0x4E){
                    disconnect(address);
                }
            }
        }
    }

    /**
     * The first byte is the reply code. Many replies carry a 4-byte big-endian id at offset 2 (or
     * 1), read only when the array is long enough; otherwise -1 is logged. Assumes a registered
     * address, which onCharacteristicChanged checks before calling.
     */
    private void processComm(String address, byte[]value){
        BluetoohFindsterDevice findsterDevice = bluetoothDevicesMap.get(address);
        DeviceConnectionHelper deviceConnectionHelper = deviceConnectionHelperList.get(address);

        if(value == null || value.length == 0) return;

        switch (value[0]) {
            // Access granted: cancels the keep-alive timer armed at connect, marks the device
            // granted, then sets up the session. The 500 ms wait blocks the calling thread before
            // notifications are enabled.
            case 60: {
                Log.d(TAG, "Access success!!");
                startKeepAliveTimeout(address, 0);
                deviceConnectionHelper.setGranted(true);
                deviceHelper.setConnectivity(findsterDevice, 8);

                if(findsterDevice.getDeviceType() != 0) {
                    syncEpoch(findsterDevice);
                }

                waitFor(500);
                enableBridgeNotifications(findsterDevice);
                write(findsterDevice.getAddress(), new byte[]{ 0x65 });

                readBattery(findsterDevice.getAddress());
                readDeviceInfo(findsterDevice);
                readDeviceMode(findsterDevice);

                if(findsterDevice.getDeviceType() != 0) {
                    checkIfDeviceHasDataToSync(findsterDevice);
                    changeLedColor(findsterDevice);
                    setLowPower(findsterDevice);

                    // onDfuDeviceFound sets this flag when the device was seen in boot mode. The
                    // flag is cleared first, so the two writes run only after the next access.
                    if(deviceConnectionHelper.needResetConfigurations()) {
                        deviceConnectionHelper.setResetConfigurations(false);

                        write(address, new byte[]{(byte) 0x90});
                        write(address, new byte[]{(byte) 0xC4, (byte) 0xFB});
                    }
                }

                if(findsterDevice.getBatteryProfile() != null) {
                    write(address, new byte[]{(byte) 0xC5});
                }
                break;
            }
            case 61: {
                Log.e(TAG, "Access fail!!");
                deviceConnectionHelper.setGranted(false);

                // Below an access-timeout count of 3 the device is only disconnected; it stays
                // registered, so scanning connects it again. At 3 or more it is reported as an
                // invalid secret and removed from both maps, and it is ignored until it is created
                // again.
                if(deviceConnectionHelper.getAccessTimeout() < 3){
                    disconnect(address);
                    break;
                }

                EventBus.postEventSticky("trigger.event.error.guardian.invalid_secret", findsterDevice);
                reportException("Device Access Fail");

                AnalyticsBuilder analyticsBuilder = new AnalyticsBuilder("")
                        .setCategory( bluetoothDevicesMap.get(address).getDeviceType() == 0 ? "guardian" : "findster")
                        .setAction("invalid_secret")
                        .setProperty("device", findsterDevice);

                AnalyticsTrackers.getInstance().trackEvent(analyticsBuilder.get());

                synchronized (bluetoothDevicesMap) {
                    if (bluetoothDevicesMap.containsKey(address)) {
                        clearAllFindsterTasks(findsterDevice);
                        bluetoothDevicesMap.remove(address);
                        deviceConnectionHelperList.remove(address);
                        deviceHelper.setConnectivity(findsterDevice, 0);
                        disconnect(address);
                    }
                }
                break;
            }
            case 78: {
                Log.i(TAG, "Unpair Success");
                break;
            }
            case 79: {
                Log.e(TAG, "Unpair Fail");
                break;
            }
            case 105: {
                long networkId = -1;
                if(value.length > 5) {
                    networkId = ByteBuffer.wrap(value, 2, 4).getInt();
                }
                log("Network Set Success", new byte[0], "network id - " + networkId, findsterDevice.getAddress());
                break;
            }
            case 106: {
                long networkId = -1;
                if(value.length > 5) {
                    networkId = ByteBuffer.wrap(value, 2, 4).getInt();
                }
                log("Network Set Fail", new byte[0], "network id - " + networkId, findsterDevice.getAddress());
                break;
            }
            // Reads the network id from bytes 1-4, big-endian. A mismatch with the stored id
            // rebuilds the network; a match on a type-0 device is followed by a 0x66 write.
            case -122: {
                if(value.length < 5) break;
                int networkId = ByteBuffer.wrap(value, 1, 4).getInt();
                Log.i(TAG, "Network Id Device - " + networkId);
                Log.i(TAG, "Network Id Local - " + findsterDevice.getNetworkId());

                if(findsterDevice.getNetworkId() != networkId){
                    resetNetwork(findsterDevice);
                    break;
                }

                if(findsterDevice.getDeviceType() == 0){
                    write(findsterDevice.getAddress(), new byte[]{0x66});
                }
                break;
            }
            case 109: {
                Log.i(TAG, "Network get success");
                break;
            }
            case 110: {
                Log.e(TAG, "Network get failure");
                resetNetwork(findsterDevice);
                break;
            }
            case 111: {
                Log.i(TAG, "Network reset ACK");
                break;
            }
            case 112: {
                Log.e(TAG, "Network reset NOT ACK");
                break;
            }
            case 113: {
                Log.i(TAG, "Network reset success");
                break;
            }
            case 114: {
                Log.e(TAG, "Network reset fail");
                break;
            }
            // Node-get exchange: this ACK starts an empty list, each reply with code -125 adds one
            // id, and code 121 checks the result.
            case 119: {
                Log.i(TAG, "Node get ACK");
                nodes = new ArrayList<>();
                break;
            }
            case 120: {
                Log.e(TAG, "Node get NOT ACK");
                break;
            }
            case 121: {
                Log.i(TAG, "Node get success");

                if(nodes == null){
                    Log.e(TAG, "Node Get Error - No node list");
                    break;
                }

                List<BluetoohFindsterDevice> findsterDevices = new ArrayList<>(bluetoothDevicesMap.values());

                // The list must hold one id fewer than the number of registered devices; example:
                // three registered devices need two ids. A size mismatch or a missing type-3 id
                // resets the guardian's network.
                if(nodes.size() != (findsterDevices.size() - 1)){
                    Log.e(TAG, "Node Get Error - Different Size");
                    resetNetwork(findsterDevice);
                    break;
                }

                for(BluetoohFindsterDevice device : findsterDevices){
                    if(device.getDeviceType() == 3){
                        if(!nodes.contains(device.getNetworkId())){
                            Log.e(TAG, "Node Get Error - Not Contain: " + device.getNetworkId());
                            resetNetwork(findsterDevice);
                            break;
                        }
                    }
                }

                break;
            }
            case 122: {
                Log.e(TAG, "Node get failure");
                resetNetwork(findsterDevice);
                break;
            }
            case 117: {
                long nodeID = -1;
                if(value.length > 5) {
                    nodeID = ByteBuffer.wrap(value, 2, 4).getInt();
                }
                log("Node Add Success", new byte[0], "node - " + nodeID, findsterDevice.getAddress());
                // The id from the reply picks the device. With a short reply the id is -1, usually
                // no device matches, and switchMaze logs the null device.
                switchMaze(getDeviceFromNode(nodeID), true);
                break;
            }
            case 118: {
                long nodeID = -1;
                if(value.length > 5) {
                    nodeID = ByteBuffer.wrap(value, 2, 4).getInt();
                }
                log("Node Add Fail", new byte[0], "node - " + nodeID, findsterDevice.getAddress());
                break;
            }
            case -124: {
                long nodeID = -1;

                if(value.length > 5) {
                    nodeID = ByteBuffer.wrap(value, 2, 4).getInt();
                }
                log("Node Remove Success", new byte[0], "node - " + nodeID, findsterDevice.getAddress());
                break;
            }
            case -123: {
                long nodeID = -1;

                if(value.length > 5) {
                    nodeID = ByteBuffer.wrap(value, 2, 4).getInt();
                }
                log("Node Remove Fail", new byte[0], "node - " + nodeID, findsterDevice.getAddress());
                break;
            }
            case 125: {
                long nodeID = -1;
                if(value.length > 5) {
                    nodeID = ByteBuffer.wrap(value, 2, 4).getInt();
                }
                log("Node enable Success", new byte[0], "node - " + nodeID, findsterDevice.getAddress());
                break;
            }
            case 123: {
                Log.e(TAG, "Node enable ACK");
                break;
            }
            case 126: {
                long nodeID = -1;
                if(value.length > 5) {
                    nodeID = ByteBuffer.wrap(value, 2, 4).getInt();
                }
                log("Node enable Fail", new byte[0], "node - " + nodeID, findsterDevice.getAddress());
                break;
            }
            case 124: {
                Log.e(TAG, "Node enable NOT ACK");
                break;
            }
            case -127: {
                long nodeID = -1;
                if(value.length > 5) {
                    nodeID = ByteBuffer.wrap(value, 2, 4).getInt();
                }
                log("Node Disable Success", new byte[0], "node - " + nodeID, findsterDevice.getAddress());
                break;
            }
            case 127: {
                Log.e(TAG, "Node disable ACK");
                break;
            }
            case -128: {
                Log.e(TAG, "Node disable NOT ACK");
                break;
            }
            case -126: {
                long nodeID = -1;
                if(value.length > 5) {
                    nodeID = ByteBuffer.wrap(value, 2, 4).getInt();
                }
                log("Node Disable Fail", new byte[0], "node - " + nodeID, findsterDevice.getAddress());
                break;
            }
            case 43: {
                log("Device System Reset", new byte[0], null, address);
                break;
            }
            // Bytes 1-4 are logged as hex, and the text starts at byte 5; a 5-byte reply logs an
            // empty message.
            case -32: {
                String message = "";
                if(value.length > 4) {
                    message = new String(Arrays.copyOfRange(value, 5, value.length), StandardCharsets.UTF_8);
                    log("Device Error Log", new byte[]{value[1], value[2], value[3], value[4]}, message.trim(), address);
                }
                break;
            }
            case -31: {
                String message = "";
                if(value.length > 1) {
                    message = new String(Arrays.copyOfRange(value, 1, value.length), StandardCharsets.UTF_8);
                    log("Device Info Log", new byte[0], message.trim(), address);
                }
                break;
            }
            case -1: {
                Log.e(TAG, "Operation Timeout");
                break;
            }
            // Keep-alive answer: cancels the 30 s timer that sendKeepALive armed.
            case -103: {
                startKeepAliveTimeout(address, 0);
                break;
            }
            // Dropped when no node-get ACK has started a list.
            case -125: {
                if(value.length < 5 || nodes == null) break;
                long nodeID = ByteBuffer.wrap(value, 1, 4).getInt();
                nodes.add(nodeID);
                break;
            }
            // The mode replies map to states 0 (location and activity), 1, 3 and 2, and the helper
            // and the device record get the same value. In mode 0, a type-0 device turns the maze
            // node on for every other-type device without a BLE link; other types check the age of
            // their GNSS assist data.
            case -95: {
                log("Device Mode", new byte[0], "Location and Activity", address);
                deviceHelper.changeDeviceState(findsterDevice, 0);
                deviceConnectionHelperList.get(address).setDeviceMode(0);

                if(findsterDevice.getDeviceType() != 0) {
                    checkGnssLastUpdate(findsterDevice);
                } else {
                    BluetoohFindsterDevice tmpDevice;
                    DeviceConnectionHelper tmpDeviceHelper;

                    for (String tmpAddress : bluetoothDevicesMap.keySet()) {
                        tmpDevice = bluetoothDevicesMap.get(tmpAddress);
                        tmpDeviceHelper = deviceConnectionHelperList.get(tmpAddress);
                        if (tmpDevice.getDeviceType() != 0) {
                            if(!tmpDeviceHelper.isBleConnected()) {
                                switchMaze(tmpDevice, true);
                            }
                        }
                    }
                }

                break;
            }
            case -94: {
                log("Device Mode", new byte[0], "Activity only", address);
                deviceHelper.changeDeviceState(findsterDevice, 1);
                deviceConnectionHelperList.get(address).setDeviceMode(1);
                break;
            }
            case -93: {
                log("Device Mode", new byte[0], "Charging", address);
                deviceHelper.changeDeviceState(findsterDevice, 3);
                deviceConnectionHelperList.get(address).setDeviceMode(3);
                break;
            }
            case -92: {
                log("Device Mode", new byte[0], "Unknown", address);
                deviceHelper.changeDeviceState(findsterDevice, 2);
                deviceConnectionHelperList.get(address).setDeviceMode(2);
                break;
            }
            // The second byte picks the label, and values not listed keep the unknown label. The
            // whole reply is passed to the helper.
            case -79: {
                if(value.length > 1) {
                    String wakeupReason = "Wake up Unknown";

                    switch (value[1]) {
                        case 1: {
                            wakeupReason = "Wake up pin";
                            break;
                        }
                        case 2: {
                            wakeupReason = "Wake up wdt";
                            break;
                        }
                        case 3: {
                            wakeupReason = "Wake up soft";
                            break;
                        }
                        case 4: {
                            wakeupReason = "Wake up lockup";
                            break;
                        }
                        case 5: {
                            wakeupReason = "Wake up key";
                            break;
                        }
                        case 6: {
                            wakeupReason = "Wake up charger";
                            break;
                        }
                        case 7: {
                            wakeupReason = "Wake up debug";
                            break;
                        }
                    }

                    log(wakeupReason, new byte[0], null, address);
                    deviceConnectionHelperList.get(address).updateWakeUpInfo(value, wakeupReason);
                }
                break;
            }
            // Reply -57 reports the device's profile in byte 1 as an unsigned value. If it equals
            // the stored profile nothing is sent; otherwise control falls into -56, which writes
            // 0xC6 and the stored profile. Both do nothing when no profile is stored.
            case -57: {
                if(findsterDevice.getBatteryProfile() == null) break;
                if(value.length == 2){
                    int profile = value[1] & 0xFF;
                    if(findsterDevice.getBatteryProfile().intValue() == profile){
                        // All is fine
                        break;
                    }
                }
                // fall through: write the stored battery profile
            }
            case -56: {
                if(findsterDevice.getBatteryProfile() == null) break;
                write(findsterDevice.getAddress(), new byte[]{
                        (byte) 0xC6,
                        findsterDevice.getBatteryProfile().byteValue()
                });

                break;
            }
            // The shutdown reason comes from byte 1. Reason 3 also sets the battery to 999, a
            // value the 0-100 check in processBattery never passes.
            case -80: {
                if(value.length > 1) {
                    switch (value[1]) {
                        case 0: {
                            log("Shutdown Unknown", new byte[0], null, address);
                            break;
                        }
                        case 4: {
                            log("Shutdown Boot", new byte[0], null, address);
                            break;
                        }
                        case 1: {
                            log("Shutdown Remove from Charger", new byte[0], null, address);
                            break;
                        }
                        case 3: {
                            log("Shutdown No Battery", new byte[0], null, address);
                            deviceHelper.setBattery(bluetoothDevicesMap.get(address), 999);
                            break;
                        }
                        case 2: {
                            log("Shutdown User Request", new byte[0], null, address);
                            break;
                        }
                        default: {
                            log("Shutdown", new byte[0], null, address);
                            break;
                        }
                    }
                } else {
                    log("Shutdown", new byte[0], null, address);
                }

                // Cancels the disconnect timer. Two seconds later, on the controller thread,
                // connectivity is set to 9 rather than the 0 a disconnect timer sets.
                startConnectionTimeout(findsterDevice.getAddress(), 0);
                new Handler(mTrinityHandlerThread.getLooper()).postDelayed(() -> {
                    if(deviceHelper != null){
                        deviceHelper.setConnectivity(findsterDevice, 9);
                    }
                }, 2000);
                break;
            }
        }
    }

    /**
     * Parses a maze packet, finds the beacon by the packet's network id, and updates its
     * connectivity, location, history and activity. The address is the device that delivered the
     * packet; when it differs from the beacon's own address, the packet was relayed by another
     * device.
     */
    private void processBridge(String address, byte[]value){
        MazePacket packet = SensorTrinity.BRIDGE.parse(value);

        if(packet == null){
            Log.e(TAG, "BRIDGE Error: NULL packet");
            return;
        }

        Log.i(TAG, packet.toString());

        BeaconDataManager beaconDataManager = Injector.getDependency(mContext, BeaconDataManager.class);
        Beacon beacon = beaconDataManager.getBeaconByMazeID(packet.getNetwordId());

        if(beacon == null) {
            Log.e(TAG, "BRIDGE Error: NULL findster");
            return;
        }

        // A relayed packet for a beacon not in tracking mode turns its maze node off and is
        // otherwise dropped.
        if(!beacon.getAddress().equalsIgnoreCase(address)){ // Device Found in Maze
            if(!beacon.isTrackingMode()){
                switchMaze(bluetoothDevicesMap.get(beacon.getAddress()), false);
                return;
            }
        }

        // Any accepted packet for the beacon cancels its disconnect timer, here and again at the
        // end.
        startConnectionTimeout(beacon.getAddress(), 0);

        DeviceConnectionHelper deviceConnectionHelper = deviceConnectionHelperList.get(beacon.getAddress());

        deviceConnectionHelper.addBridge(packet);

        String logMessage = "BRIDGE - " + packet.getNetwordId() + " - " + deviceConnectionHelper.getStats();

        // A timeout packet only updates maze state. While BLE is down it also counts a timeout and
        // sets connectivity 5.
        if(packet.timeout()){
            deviceConnectionHelper.setMazeConnected(true);
            beacon.setConnectivityData(-1, packet.getSF(), packet.getPWR());

            if(!deviceConnectionHelper.isBleConnected()) {
                deviceConnectionHelper.incrementTimeoutCount();
                beacon.setConnectivity(5);
            }
        } else if(packet.poll()) {
            LocationData oldLocation = null;
            LocationData currentLocation = null;

            // Only packets with a positive paws count are scored: a fix with accuracy of 4 or less
            // counts as valid, anything else as invalid.
            if(packet.getPaws() > 0) {
                if (packet.hasFix() && packet.getAccuracy() <= 4) {
                    deviceConnectionHelper.incrementValidLocation();
                } else {
                    deviceConnectionHelper.incrementInvalidLocation();
                }
            }

            oldLocation = deviceConnectionHelper.getLastLocation();

            boolean bleConnected = beacon.getAddress().equalsIgnoreCase(address);

            // Over BLE the beacon shows connectivity 8 and may trigger pending GNSS and activity
            // checks. Relayed packets update battery, connectivity and location only while BLE is
            // down; with BLE up, currentLocation stays null.
            if(bleConnected){
                deviceConnectionHelper.incrementBleCount();
                beacon.setConnectivity(8);
                currentLocation = coordinateDecision(beacon, packet, deviceConnectionHelper, true);

                if(deviceConnectionHelper.needReadGnssInfo()) {
                    checkGnssLastUpdate(beacon);
                }
                if(deviceConnectionHelper.needReadActivityInfo()) {
                    checkIfDeviceHasDataToSync(beacon);
                }
            } else {
                deviceConnectionHelper.setMazeConnected(true);
                if(!deviceConnectionHelper.isBleConnected()) {
                    deviceConnectionHelper.incrementMazeCount();
                    beacon.setBattery(packet.getBattValue());
                    beacon.setConnectivity(packet.getConnectivityValue());
                    beacon.setConnectivityData(packet.getLqi(), packet.getSF(), packet.getPWR());
                    currentLocation = coordinateDecision(beacon, packet, deviceConnectionHelper, false);
                }
            }

            LL oldRoundedLatLng = null;
            if(oldLocation != null) {
                oldRoundedLatLng = oldLocation.getLocation();
            }
            LL newRoundedLatLng = null;
            boolean locationGuardianAssisted = false;

            if(currentLocation != null) {
                logMessage += ", " + currentLocation.toString();

                beacon.setLocation(
                        currentLocation.getLocation(),
                        currentLocation.getTimestamp(),
                        packet.getAccuracy(),
                        packet.getActivity(),
                        packet.getPaws(),
                        currentLocation.getFix());

                // An old location is still stored on the beacon but supplies no new point for
                // distance. Two locations at home in a row also supply none.
                if (!currentLocation.isOldLocation()) {
                    newRoundedLatLng = currentLocation.getLocation();
                    locationGuardianAssisted = currentLocation.isLocationAssisted();
                }

                if(oldLocation != null) {
                    if (oldLocation.isLocationAtHome() && currentLocation.isLocationAtHome()) {
                        newRoundedLatLng = null;
                        locationGuardianAssisted = false;
                    }
                }
            }

            PhoneController phoneController = PhoneController.instance();
            LL guardianLatLng = phoneController.getLastValidLocation();
            boolean guardianLocationValid = phoneController.isLastValidLocationRecent();

            // The guardian location and pet-phone distance are only logged; -1 means no fix or no
            // recent guardian location.
            if(MapUtils.isLLValid(guardianLatLng) && guardianLocationValid) {
                logMessage += ", Guardian " + guardianLatLng.toString() + ", Guardian hacc: " + phoneController.getLastValidLocationAccuracy();
                logMessage += ", Pet-Phone Distance: " + (packet.hasFix() ? (int) MapUtils.distanceBetween(guardianLatLng, packet.getLatLng()) : -1);
            } else {
                logMessage += ", Guardian : null" + ", Pet-Phone Distance: -1";
            }

            Context app = Injector.getApplicationContext();
            ActivityDataManager activityDataManager = Injector.getDependency(app, ActivityDataManager.class);
            HistoryEntryManager historyEntryManager = Injector.getDependency(app, HistoryEntryManager.class);
            WalkDataManager walkDataManager = Injector.getDependency(app, WalkDataManager.class);
            WalkData walk = walkDataManager.createOrUpdateSession(beacon);

            historyEntryManager.addEntry(beacon, newRoundedLatLng, packet.getActivity(), packet.getLatLng(),
                    packet.getAccuracy(), packet.getSF(), packet.getPWR(),
                    bleConnected ? (int) deviceConnectionHelper.getRssi() : packet.getLqi(),
                    locationGuardianAssisted,
                    guardianLatLng, phoneController.getLocationAccuracy(),
                    packet.getBattValue(), packet.getPaws(), bleConnected, walk);

            ActivityData activityData = activityDataManager.processActivity(beacon, oldRoundedLatLng, newRoundedLatLng, packet.getPaws());
            activityDataManager.update(activityDataManager.sumActivity(walk.getStats(), activityData));

            // The walk's location count rises only when a new point exists and the computed
            // distance exceeds 10.
            if (newRoundedLatLng != null && activityData.getDistance() > 10) {
                walk.incrementNumLocations();
                walkDataManager.update(walk);
            }

            ActivityData activity = activityDataManager.getActivityForToday(beacon);
            // From firmware 2.0.0 only the distance is added to today's record; older firmware
            // sums the whole activity record.
            if(VersionUtils.compareVersion(beacon.getFwVersion(), "2.0.0") >= 0){
                activity.setDistance(activity.getDistance() + activityData.getDistance());
            } else {
                activity = activityDataManager.sumActivity(activity, activityData);
            }
            activityDataManager.createOrUpdate(activity);

            HistoryManager historyManager = Injector.getDependency(app, HistoryManager.class);
            historyManager.createEntry(beacon, new Date());

            // A null currentLocation is stored too, and coordinateDecision then falls back to the
            // beacon's saved location next time.
            deviceConnectionHelper.setLastLocation(currentLocation);
        }

        startConnectionTimeout(beacon.getAddress(), 0);

        Log.i(TAG, logMessage);
    }

    /**
     * BATTERY carries a percentage, and values above 100 are ignored. BATTERY_STATUS packs four
     * 2-bit fields, low bits first (present, discharging, charging, level), each an index into its
     * enum. Example: 0x46 gives present 2, discharging 1, charging 0, level 1.
     */
    private void processBattery(SensorTrinity sensorTrinity, String address, byte[] value){
        if(value.length == 0) return;

        if(sensorTrinity == SensorTrinity.BATTERY){
            int batt = value[0] & (0xFF);
            Log.d(TAG, "Battery - " + batt + ", Device: " + address);

            if (batt <= 100) {
                deviceHelper.setBattery(bluetoothDevicesMap.get(address), batt);
            }
        } else if(sensorTrinity == SensorTrinity.BATTERY_STATUS){
            BattState.Present present = BattState.Present.values()[(value[0] & 0x03)];
            BattState.Discharging dischargeState = BattState.Discharging.values()[(value[0] & 0x0C) >> 2];
            BattState.Charging chargingState = BattState.Charging.values()[(value[0] & 0x30) >> 4];
            BattState.Level level = BattState.Level.values()[(value[0] & 0xC0) >> 6];

            Log.d(TAG, "Battery - Present: " + present + ", Discharge: " + dischargeState + ", Charge: " + chargingState + ", Level: " + level);
            deviceHelper.setBatteryStatus(bluetoothDevicesMap.get(address), present, dischargeState, chargingState, level);

            // While discharging, each status update is followed by a percentage read.
            if(dischargeState == BattState.Discharging.Discharging){
                read(address, SensorTrinity.BATTERY);
            }
        }
    }

    /**
     * The bytes are decoded as UTF-8 text.
     */
    private void processSerialNumber(String address, byte[] value){
        String serialNumber = new String(value, StandardCharsets.UTF_8);
        deviceHelper.setSerialNumber(bluetoothDevicesMap.get(address), serialNumber);
        log("Serial", value, serialNumber, address);
    }

    private void processFwVersion(String address, byte[] value){
        String fwVersion = new String(value, StandardCharsets.UTF_8);
        deviceHelper.setFWVersion(bluetoothDevicesMap.get(address), fwVersion);
        log("FW Version", value, fwVersion, address);
    }

    /**
     * A build string that is not a whole number stores null.
     */
    private void processFwBuildNumber(String address, byte[] value){
        String fBuild = new String(value, StandardCharsets.UTF_8);

        try {
            deviceHelper.setFWBuildNumber(bluetoothDevicesMap.get(address), Integer.parseInt(fBuild));
        } catch (NumberFormatException e){
            deviceHelper.setFWBuildNumber(bluetoothDevicesMap.get(address), null);
        }
        log("FW Build Number", value, fBuild, address);
    }

    /**
     * Only the four listed codes are handled; the low-power ACKs and unknown codes return before
     * analytics. In the report, a second byte of 1 labels the source offline, and anything else,
     * or no second byte, labels it online.
     */
    private void processGnssControl(String address, byte[] value){
        if(value == null || value.length == 0) return;

        GnssPreferences gnssPreferences = new GnssPreferences();

        String resultLabel = null;
        String errorMessage = null;
        switch (value[0]) {
            case -77: {
                resultLabel = "success";
                log("GNSS Assist Now", new byte[0], "Success", address);
                EventBus.postEvent("trigger.event.network.assist_now.device_updated", address);
                DeviceConnectionHelper deviceConnectionHelper = getDeviceHelper(address);
                deviceConnectionHelper.setOnlineAssistTs(new DateTime(DateTimeZone.UTC));
                deviceConnectionHelper.resetInvalidLocations();
                break;
            }
            // A failure raises the error count. If the helper allows a retry, the thread waits 2 s
            // and queues a new assist; because force is false, this is a plain AssistTask whatever
            // the second byte says.
            case -76: {
                resultLabel = "error";
                errorMessage = "device fail";
                log("GNSS Assist Now", new byte[0], "Fail", address);

                DeviceConnectionHelper deviceConnectionHelper = deviceConnectionHelperList.get(address);
                if(deviceConnectionHelper != null) {
                    deviceConnectionHelper.incrementAssistError();
                    if(deviceConnectionHelper.retryAssist()){
                        waitFor(2000);
                        log("GNSS Assist Now", new byte[0], "Retry", address);
                        updateGnss(bluetoothDevicesMap.get(address), value.length > 1 ?
                                value[1] == 0 : false, false);
                    }
                }
                break;
            }
            case -52: {
                log("GNSS Low Power", new byte[0], "Enable ACK", address);
                return;
            }
            case -51: {
                log("GNSS Low Power", new byte[0], "Disable ACK", address);
                return;
            }
            default:
                return;
        }

        String source = value.length > 1 && value[1] == 1 ? "offline" : "online";
        AnalyticsBuilder report = new AnalyticsBuilder("")
                .setCategory("assistNow")
                .setAction(source)
                .setLabel(resultLabel)
                .setProperty("device_mac", address);

        if(errorMessage != null) {
            report.setProperty("error", errorMessage);
        }

        AnalyticsTrackers.getInstance().trackEvent(report.get());
    }

    /**
     * Needs at least 6 bytes with byte 2 equal to 1. The packet count is 16-bit little-endian from
     * bytes 4 and 5; example: 0x10, 0x02 gives 16 + 512 = 528. A sync task is queued only when the
     * count is positive and no sync task is queued for this address.
     */
    private void processActivityControl(String address, byte[] value){
        if(value.length <= 5) return;
        if(value[2] != 1) return;

        Iterator<FindsterTask> iterator = mFindsterTaskQueue.iterator();
        FindsterTask task;
        while(iterator.hasNext()){
            task = iterator.next();
            if(task.getTaskType() == TaskType.ACTIVITY_SYNC){
                if(address.equals(task.getDevice().getAddress())){
                    //sync in progress
                    return;
                }
            }
        }

        int packetsToRead = (value[4] & 0xFF) + ((value[5] & 0xFF)<<8);

        if(packetsToRead > 0) {
            queueTask(new ActivityDataSyncv2Task(bluetoothDevicesMap.get(address), mGattManager, getBluetoothDevice(address)));
        }
    }

    /**
     * Enables notifications on the COMM data characteristic; every reply processComm handles
     * arrives through it.
     */
    private void enableCommNotifications(String address){
        BluetoothDevice bluetoothDevice = getBluetoothDevice(address);

        if(bluetoothDevice != null) {
            mGattManager.queue(new GattSetNotificationOperation(
                    bluetoothDevice,
                    SensorTrinity.COMM.getServiceUUID(),
                    SensorTrinity.COMM.getDataUUID(),
                    GattAttributesTrinity.CLIENT_CHARACTERISTIC_CONFIG,
                    true));
        }
    }

    /**
     * Every device gets BRIDGE, BATTERY and BATTERY_STATUS data notifications. Other types also
     * get ACTIVITY data plus the ACTIVITY and GNSS write-characteristic notifications, and those
     * two are queued first.
     */
    private void enableBridgeNotifications(BluetoohFindsterDevice findsterDevice){
        if(findsterDevice == null) return;

        List<SensorTrinity> sensorTrinityList = new ArrayList<>();

        sensorTrinityList.add(SensorTrinity.BRIDGE);
        sensorTrinityList.add(SensorTrinity.BATTERY);
        sensorTrinityList.add(SensorTrinity.BATTERY_STATUS);

        if(findsterDevice.getDeviceType() != 0) {
            sensorTrinityList.add(SensorTrinity.ACTIVITY);
            mGattManager.queue(new GattSetNotificationOperation(
                        getBluetoothDevice(findsterDevice.getAddress()),
                        SensorTrinity.ACTIVITY.getServiceUUID(),
                        SensorTrinity.ACTIVITY.getWriteUUID(),
                        GattAttributesTrinity.CLIENT_CHARACTERISTIC_CONFIG,
                        true));
            mGattManager.queue(new GattSetNotificationOperation(
                    getBluetoothDevice(findsterDevice.getAddress()),
                    SensorTrinity.GNSS.getServiceUUID(),
                    SensorTrinity.GNSS.getWriteUUID(),
                    GattAttributesTrinity.CLIENT_CHARACTERISTIC_CONFIG,
                    true));
        }

        for(SensorTrinity sensorTrinity : sensorTrinityList){
            mGattManager.queue(new GattSetNotificationOperation(
                    getBluetoothDevice(findsterDevice.getAddress()),
                    sensorTrinity.getServiceUUID(),
                    sensorTrinity.getDataUUID(),
                    GattAttributesTrinity.CLIENT_CHARACTERISTIC_CONFIG,
                    true));
        }
    }

    /**
     * The command is 0x30 followed by the stored secret's bytes in the platform default charset.
     * The reply, 60 or 61, arrives on COMM.
     */
    private void deviceAccessRequest(String address){
        BluetoohFindsterDevice findsterDevice = bluetoothDevicesMap.get(address);

        if(findsterDevice == null) return;

        byte[] secretArray = findsterDevice.getSecret().getBytes();
        byte[] value = new byte[1 + secretArray.length];

        value[0] = 0x30;

        System.arraycopy(secretArray, 0, value, 1, secretArray.length);

        write(findsterDevice.getAddress(), value);
    }

    /**
     * Turns a device's maze node on or off by sending 0x63 or 0x64 plus its 4-byte big-endian
     * network id to every type-0 device. On disable, the device itself also gets the command if
     * access was granted. The helper's maze flag is set even when no write goes out.
     */
    synchronized private void switchMaze(BluetoohFindsterDevice findsterDevice, boolean enabled){
        if(findsterDevice == null){
            Log.e(TAG, "switchMaze - null findsterDevice");
            return;
        }

        DeviceConnectionHelper deviceConnectionHelper = deviceConnectionHelperList.get(findsterDevice.getAddress());

        if(deviceConnectionHelper == null){
            Log.e(TAG, "switchMaze - null deviceConnectionHelper");
            return;
        }

        // A type-3 device whose beacon is not in tracking mode is not enabled; disabling is never
        // blocked here.
        if(findsterDevice.getDeviceType() == 3 && enabled){
            BeaconDataManager beaconDataManager = Injector.getDependency(mContext, BeaconDataManager.class);
            Beacon beacon = beaconDataManager.getBeaconByAddress(findsterDevice.getAddress());
            if(beacon != null && !beacon.isTrackingMode()){
                log("Enable Maze Error", new byte[0], "tracking mode off", findsterDevice.getAddress());
                return;
            }
        }

        log(enabled ? "Enable Node" : "Disable Node", new byte[0], "node - " + findsterDevice.getNetworkId(), findsterDevice.getAddress());

        byte[] nodeID = ByteBuffer.allocate(4).putInt((int) findsterDevice.getNetworkId()).array();

        byte command;
        byte[] value;

        command = enabled ? (byte) 0x63 : (byte) 0x64;

        value = new byte[]{command, nodeID[0], nodeID[1], nodeID[2], nodeID[3]};

        deviceConnectionHelper.setMazeConnected(enabled);

        if(!enabled) {
            if (!deviceConnectionHelper.isGranted()) {
                log("Disable Findster Node Error - Not Granted", new byte[0], "node - " + findsterDevice.getNetworkId(), findsterDevice.getAddress());
            } else {
                write(findsterDevice.getAddress(), value);
            }
        }

        for (BluetoohFindsterDevice device : bluetoothDevicesMap.values()) {
            if(device.getDeviceType() == 0) {
                write(device.getAddress(), value);
            }
        }
    }

    /**
     * Picks the location to record for a beacon. With BLE up and a recent, accurate guardian fix:
     * inside the home radius it returns a random point near home; with strong enough RSSI, a
     * random point near the guardian; otherwise a packet fix more than 50 from the guardian is
     * pulled back to 50 along the same heading. Failing those, an accurate packet fix is used,
     * capped by elapsed time. Example: absolute RSSI 75 with a packet not accurate to 3 gives the
     * guardian point.
     */
    private LocationData coordinateDecision(Beacon beacon, MazePacket packet, DeviceConnectionHelper deviceConnectionHelper, boolean bleConnected){
        LocationData finalLocation = null;
        LocationData oldLocation = deviceConnectionHelper.getLastLocation();

        // With no stored last location, the beacon's saved location, if valid, serves as the
        // previous one.
        if(oldLocation == null){
            if(MapUtils.isLLValid(beacon.getLocation())) {
                oldLocation = new LocationData(beacon.getLocation(), beacon.getHacc(), beacon.getLocationTime());
            }
        }

        PhoneController phoneController = PhoneController.instance();

        LL guardianLatLng = phoneController.getLastValidLocation();
        boolean guardianLocationValid = phoneController.isLastValidLocationRecent();
        boolean guardianLocationAccurate = phoneController.isLastValidLocationAccurate();

        if(bleConnected && guardianLocationValid && guardianLocationAccurate){

            Preferences preferences = new Preferences();
            LL homeLatLng = preferences.getHomeLocation();

            int rssi = (int) Math.abs(deviceConnectionHelper.getRssi());

            if(preferences.hasHomeLocationSet() && preferences.isHomeLocationEnable() && MapUtils.distanceBetween(homeLatLng, guardianLatLng) < preferences.getHomeRadius()){
                finalLocation = new LocationData(MapUtils.getRandomLocation(homeLatLng, 3), LocationData.Type.HOME_LOCATION);
            } else if(rssi < 70 ||
                 (rssi < 80 && !packet.isLocationAccurate(3)) ||
                 (rssi < 85 && oldLocation != null && oldLocation.isLocationGuardianAssisted())){

                finalLocation = new LocationData(MapUtils.getRandomLocation(guardianLatLng, 2), LocationData.Type.GUARDIAN_LOCATION);
            } else if(packet.hasFix()){
                double maxAccuracy = 50;
                if(MapUtils.distanceBetween(guardianLatLng, packet.getLatLng()) > maxAccuracy){
                    double heading = SphericalUtil.computeHeading(guardianLatLng, packet.getLatLng());
                    finalLocation = new LocationData(SphericalUtil.computeOffset(guardianLatLng, maxAccuracy, heading), LocationData.Type.COMPUTED_LOCATION);
                }
            }
        }

        // Example: two fixes 10 s apart allow 10 × 3.2 + 35.7 = 67.7, and a farther fix is moved
        // to 67.7 from the old point toward it. Only whole seconds count, since the millisecond
        // difference is divided as a long.
        if(finalLocation == null) {
            if(packet.isLocationAccurate(5)) {
                finalLocation = new LocationData(packet.getLatLng(), LocationData.Type.FINDSTER_LOCATION);

                if(oldLocation != null && oldLocation.isValid() && finalLocation.isValid()) {
                    // Limit the jump to the distance reachable since the previous location
                    double distance = MapUtils.distanceBetween(oldLocation.getLocation(), finalLocation.getLocation());
                    double maxDistance = Math.abs(oldLocation.getTimestamp().getTime() - finalLocation.getTimestamp().getTime()) / 1000 * 3.2 + 35.7;
                    if(distance > maxDistance){
                        double heading = SphericalUtil.computeHeading(oldLocation.getLocation(), finalLocation.getLocation());
                        finalLocation = new LocationData(SphericalUtil.computeOffset(oldLocation.getLocation(), maxDistance, heading), LocationData.Type.COMPUTED_LOCATION);
                    }
                }
            }
        }

        // A new location replaces the old one only if the packet shows activity or the two are
        // more than 900000 ms (15 min) apart; otherwise the old location is returned, retagged
        // OLD_LOCATION. With no old location, the new one is returned as is, possibly null.
        if(finalLocation != null){
            if(packet.getActivity() > 0){
                finalLocation.setFix(1);
                return finalLocation;
            }
            if(oldLocation != null && Math.abs(oldLocation.getTimestamp().getTime() - finalLocation.getTimestamp().getTime()) > 900000){
                finalLocation.setFix(1);
                return finalLocation;
            }
        }

        if(oldLocation != null) {
            oldLocation.setType(LocationData.Type.OLD_LOCATION);
            return oldLocation;
        }

        return finalLocation;
    }

    /**
     * The command is 0x60, then the 4-byte big-endian network id, then twelve fixed bytes as
     * written.
     */
    private void setNetwork(BluetoohFindsterDevice findsterDevice){
        byte[] nodeID = ByteBuffer.allocate(4).putInt((int) findsterDevice.getNetworkId()).array();

        byte[] value = new byte[17];

        // Command
        value[0] = 0x60;

        // Node Id
        value[1] = nodeID[0];
        value[2] = nodeID[1];
        value[3] = nodeID[2];
        value[4] = nodeID[3];

        value[5] = (byte) 0xFF;
        value[6] = (byte) 0xFF;
        value[7] = (byte) 0xFF;
        value[8] = (byte) 0x0;

        value[9] = (byte) 0x0;
        value[10] = (byte) 0x0;
        value[11] = (byte) 0x0;
        value[12] = (byte) 0xC0;

        value[13] = (byte) 0x0;
        value[14] = (byte) 0x0;
        value[15] = (byte) 0x0;
        value[16] = (byte) 0x3F;

        write(findsterDevice.getAddress(), value);
    }

    /**
     * Sends 0x61 with the device's network id to every type-0 device; nothing is sent when the
     * device itself is type 0.
     */
    private void addNodeToGuardian(BluetoohFindsterDevice findsterDevice){
        if(findsterDevice.getDeviceType() == 0) return;

        byte[] nodeID = ByteBuffer.allocate(4).putInt((int) findsterDevice.getNetworkId()).array();

        byte[] value = new byte[5];

        // Command
        value[0] = 0x61;

        // Node Id
        value[1] = nodeID[0];
        value[2] = nodeID[1];
        value[3] = nodeID[2];
        value[4] = nodeID[3];

        for(BluetoohFindsterDevice device : bluetoothDevicesMap.values()){
            if(device.getDeviceType() == 0){
                write(device.getAddress(), value);
            }
        }
    }

    /**
     * Same frame with 0x87, again sent only to type-0 devices.
     */
    private void removeNodeFromGuardian(BluetoohFindsterDevice findsterDevice){
        if(findsterDevice.getDeviceType() == 0) return;

        byte[] nodeID = ByteBuffer.allocate(4).putInt((int) findsterDevice.getNetworkId()).array();

        byte[] value = new byte[5];

        // Command
        value[0] = (byte) 0x87;

        // Node Id
        value[1] = nodeID[0];
        value[2] = nodeID[1];
        value[3] = nodeID[2];
        value[4] = nodeID[3];

        for(BluetoohFindsterDevice device : bluetoothDevicesMap.values()){
            if(device.getDeviceType() == 0){
                write(device.getAddress(), value);
            }
        }
    }

    /**
     * Epoch seconds in UTC, truncated to int, are written after 0xA9 least significant byte first;
     * example: 0x12345678 goes out as 78 56 34 12.
     */
    private void syncEpoch(BluetoohFindsterDevice findsterDevice){
        if(findsterDevice == null || findsterDevice.getDeviceType() == 0) return;

        int epoch = (int) (DateTime.now(DateTimeZone.UTC).getMillis()/1000);

        byte[] epochBytes = ByteBuffer.allocate(4).putInt(epoch).array();

        byte[] value = new byte[5];

        //Command
        value[0] = (byte) 0xA9;

        //Epoch
        value[1] = epochBytes[3];
        value[2] = epochBytes[2];
        value[3] = epochBytes[1];
        value[4] = epochBytes[0];

        write(findsterDevice.getAddress(), value);
    }

    /**
     * Unlike the public overload, this skips type-0 devices and always queues a plain AssistTask.
     */
    private void updateGnss(BluetoohFindsterDevice findsterDevice){
        if(findsterDevice == null || findsterDevice.getDeviceType() == 0) return;

        queueTask(new AssistTask(findsterDevice, this, mGattManager));
    }

    /**
     * Sends 0xA0; the mode arrives as one of the mode replies processComm handles.
     */
    private void readDeviceMode(BluetoohFindsterDevice findsterDevice){
        if(findsterDevice == null) return;

        byte[] value = new byte[1];
        value[0] = (byte) 0xA0;

        write(findsterDevice.getAddress(), value);
    }

    /**
     * Clear is queued before set, so the set lands on a cleared device. A type-0 device then gets
     * every type-3 node re-added.
     */
    private void resetNetwork(BluetoohFindsterDevice findsterDevice){
        if(findsterDevice == null) return;

        clearNetwork(findsterDevice);
        setNetwork(findsterDevice);

        if(findsterDevice.getDeviceType() == 0){
            for (BluetoohFindsterDevice device : bluetoothDevicesMap.values()) {
                if(device.getDeviceType() == 3){
                    addNodeToGuardian(device);
                }
            }
        }
    }

    private void clearNetwork(BluetoohFindsterDevice findsterDevice){
        if(findsterDevice == null) return;

        byte[] value = new byte[1];

        // Command
        value[0] = 0x62;

        write(findsterDevice.getAddress(), value);
    }

    /**
     * The three replies return through onRead and are dispatched to the firmware, build and serial
     * handlers.
     */
    private void readDeviceInfo(BluetoohFindsterDevice findsterDevice){
        if(findsterDevice == null) return;
        read(findsterDevice.getAddress(), GattAttributesTrinity.DEVICE_INFORMATION_SERV, GattAttributesTrinity.DEVICE_FIRMWARE_REVISION);
        read(findsterDevice.getAddress(), GattAttributesTrinity.DEVICE_INFORMATION_SERV, GattAttributesTrinity.DEVICE_SOFTWARE_REVISION);
        read(findsterDevice.getAddress(), GattAttributesTrinity.DEVICE_INFORMATION_SERV, GattAttributesTrinity.DEVICE_SERIAL_NUMBER);
    }

    private void readBattery(String address){
        if(TextUtils.isEmpty(address)) return;
        read(address, SensorTrinity.BATTERY);
        read(address, SensorTrinity.BATTERY_STATUS);
    }

    /**
     * Runs only for type-3 devices with a BLE link and reads the activity info characteristic. A
     * 4-byte reply is a little-endian entry count, and a positive count queues
     * ActivityDataSyncTask; any other length writes F1 05 00 to the ACTIVITY characteristic
     * instead. Example: 05 00 00 00 queues a sync of 5 entries.
     */
    private void checkIfDeviceHasDataToSync(BluetoohFindsterDevice findsterDevice){
        if(findsterDevice == null || findsterDevice.getDeviceType() != 3){
            Log.e(TAG, "Sync Data Error - NULL or Invalid Device Type");
            return;
        }

        if(!isBleConnected(findsterDevice.getAddress())){
            Log.e(TAG, "Sync Data Error - Device not connected");
            return;
        }

        deviceConnectionHelperList.get(findsterDevice.getAddress()).resetActivityInfoCounter();

        GattCharacteristicReadOperation readOperation = new GattCharacteristicReadOperation(
                getBluetoothDevice(findsterDevice.getAddress()),
                SensorTrinity.ACTIVITY.getServiceUUID(),
                GattAttributesTrinity.UUID_ACC_INFO,
                (operation, characteristic) -> {
                    byte[] value = characteristic.getValue();

                    if(value.length == 4){
                        int entryCount = 0;
                        entryCount += ((value[3] & 0xFF) << 24);
                        entryCount += ((value[2] & 0xFF) << 16);
                        entryCount += ((value[1] & 0xFF) << 8);
                        entryCount += (value[0] & 0xFF);

                        if(entryCount > 0) {
                            queueTask(new ActivityDataSyncTask(bluetoothDevicesMap.get(findsterDevice.getAddress()), mGattManager, entryCount));
                        }
                    } else {
                        write(
                                SensorTrinity.ACTIVITY,
                                findsterDevice.getAddress(),
                                new byte[]{ (byte) 0xF1, 5, 0});
                    }
                });

        mGattManager.queue(readOperation);
    }

    /**
     * Reads GNSS info: bytes 0-3 (little-endian) are the online assist time in epoch seconds, and
     * bytes 4-7 the offline one. An online update is queued when an unexpired online file is newer
     * than the device's online time, or when there is no valid file and the offline time is not
     * today's UTC date. With no offline bytes the offline time is taken as now, so only the first
     * condition can trigger.
     */
    private void checkGnssLastUpdate(BluetoohFindsterDevice findsterDevice){
        if(findsterDevice == null || findsterDevice.getDeviceType() != 3){
            return;
        }

        deviceConnectionHelperList.get(findsterDevice.getAddress()).resetGnssInfoCounter();

        read(findsterDevice.getAddress(), SensorTrinity.GNSS.getServiceUUID(), GattAttributesTrinity.GNSS_INFO, (operation, characteristic) -> {
            DateTime offlineDateTime, onlineDateTime, now;

            String address = findsterDevice.getAddress();
            byte[] value = characteristic.getValue();

            if(value.length > 3){
                long onlineEpoch = 0;

                onlineEpoch += ((value[3] & 0xFF) << 24);
                onlineEpoch += ((value[2] & 0xFF) << 16);
                onlineEpoch += ((value[1] & 0xFF) << 8);
                onlineEpoch += (value[0] & 0xFF);

                now = new DateTime(DateTimeZone.UTC);
                onlineDateTime = new DateTime(onlineEpoch *1000, DateTimeZone.UTC);

                if(value.length > 7){
                    long offlineEpoch = 0;

                    offlineEpoch += ((value[7] & 0xFF) << 24);
                    offlineEpoch += ((value[6] & 0xFF) << 16);
                    offlineEpoch += ((value[5] & 0xFF) << 8);
                    offlineEpoch += (value[4] & 0xFF);


                    offlineDateTime = new DateTime(offlineEpoch *1000, DateTimeZone.UTC);

                    Log.i(TAG, "GNSS - Device Online epoch: " + onlineDateTime.toString() + ", Device Offline Epoch: " + offlineDateTime.toString() + ", Now: " + now.toString());
                } else {
                    Log.i(TAG, "GNSS - Device Online epoch: " + onlineDateTime.toString() + ", Now: " + now.toString());
                    // No offline epoch in the value, use now
                    offlineDateTime = now;
                }

                DeviceConnectionHelper helper = deviceConnectionHelperList.get(address);

                // The device's own online time becomes the helper's assist timestamp.
                if(helper != null){
                    helper.setOnlineAssistTs(onlineDateTime);
                }

                AssistFile onlineAssistFile = new GnssPreferences().getOnlineAssistFileForDevice(findsterDevice);
                Log.i(TAG, onlineAssistFile.toString());

                boolean hasValidOnlineAssistFile = onlineAssistFile.getTimeToLive() > now.getMillis(); //has not expired yet
                boolean newerFile = onlineDateTime.getMillis() < onlineAssistFile.getTimestamp();
                boolean hasOfflineAssist = now.getDayOfMonth() == offlineDateTime.getDayOfMonth() && now.getMonthOfYear() == offlineDateTime.getMonthOfYear() && now.getYear() == offlineDateTime.getYear();

                boolean needsAssistOnlineUpdate = (hasValidOnlineAssistFile && newerFile) || (!hasValidOnlineAssistFile && !hasOfflineAssist);

                Log.i(TAG, String.format("GNSS - Need assist now %b - Valid Online Assist File = %b, New Assist File = %b, Has Offline Assist = %b", needsAssistOnlineUpdate, hasValidOnlineAssistFile, newerFile, hasOfflineAssist));

                if(needsAssistOnlineUpdate){
                    updateGnss(findsterDevice);
                }
            }
        });
    }

    /**
     * Each write needs a connected helper and a device, returns false otherwise, and only queues
     * the operation, with the result reported to onWrite. This overload targets the sensor's write
     * characteristic; the other two target COMM.
     */
    private boolean write(SensorTrinity sensorTrinity, String address, byte[] value){
        if(isBleConnected(address)) {
            BluetoothDevice device = getBluetoothDevice(address);
            if (device != null) {
                mGattManager.queue(new GattCharacteristicWriteOperation(
                        device, sensorTrinity.getServiceUUID(), sensorTrinity.getWriteUUID(), value, this));
                return true;
            }
        }
        return false;
    }

    /**
     * Same as the COMM write, but reports to the caller's callback instead of onWrite.
     */
    private boolean write(String address, byte[] value, GattCharacteristicWriteOperation.OnGattCharacteristicWrite callback){
        if(isBleConnected(address)) {
            BluetoothDevice device = getBluetoothDevice(address);
            if (device != null) {
                mGattManager.queue(new GattCharacteristicWriteOperation(
                        device, SensorTrinity.COMM.getServiceUUID(),
                        SensorTrinity.COMM.getWriteUUID(), value, callback));
                return true;
            }
        }
        return false;
    }

    /**
     * Writes 0xC6 and the value on COMM, the same frame processComm builds from the stored battery
     * profile.
     */
    public void batteryWrite(String address, byte value){
        write(address, new byte[]{(byte)0xC6, value});
    }

    private boolean write(String address, byte[] value){
        if(isBleConnected(address)) {
            BluetoothDevice device = getBluetoothDevice(address);
            if (device != null) {
                mGattManager.queue(new GattCharacteristicWriteOperation(
                        device, SensorTrinity.COMM.getServiceUUID(), SensorTrinity.COMM.getWriteUUID(), value, this));
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the sensor's data characteristic; the result returns through onRead into
     * onCharacteristicChanged.
     */
    private boolean read(String address, SensorTrinity sensorTrinity){
        return read(address, sensorTrinity.getServiceUUID(), sensorTrinity.getDataUUID(), this);
    }

    private boolean read(String address, UUID serviceUUID, UUID characteristicUUID){
        return read(address, serviceUUID, characteristicUUID, this);
    }

    /**
     * Queues only for a connected device and returns false otherwise.
     */
    public boolean read(String address, UUID serviceUUID, UUID characteristicUUID, GattCharacteristicReadOperation.GattCharacteristicReadCallback callback){
        if(isBleConnected(address)) {
            BluetoothDevice device = getBluetoothDevice(address);
            if (device != null) {
                mGattManager.queue(new GattCharacteristicReadOperation(device, serviceUUID, characteristicUUID, callback));
                return true;
            }
        }
        return false;
    }

    /**
     * Rejects tasks for devices other than model 4 and for devices without a link. An accepted
     * task is started by driveTask if its type is free.
     */
    synchronized private boolean queueTask(final FindsterTask task){
        if (task == null || task.getDevice().getModel() != 4){
            return false;
        }

        if(!isBleConnected(task.getDevice().getAddress())) {
            return false;
        }

        Log.i(TAG, "Queue " + task.toString());

        mFindsterTaskQueue.add(task);
        driveTask();

        return true;
    }

    /**
     * Never starts a task whose type already has a non-waiting task in the queue, and starts at
     * most one task per type per pass, across all devices. Example: a running ACTIVITY_SYNC for
     * one device holds back a waiting ACTIVITY_SYNC for another.
     */
    synchronized private void driveTask() {
        List<TaskType> executedTasks = new ArrayList<>(Arrays.asList(TaskType.values()));

        for (FindsterTask task : mFindsterTaskQueue) {
            if (task.getState() != TaskState.WAITING) {
                //Cannot execute two task of the same type at once
                executedTasks.remove(task.getTaskType());
            }
        }

        for (FindsterTask task : mFindsterTaskQueue) {
            if (task.getState() == TaskState.WAITING && executedTasks.contains(task.getTaskType())) {
                executedTasks.remove(task.getTaskType());
                Log.i(TAG, "Will Execute " + task.toString());
                task.start();
            }
        }
    }

    /**
     * Stops each of the device's tasks with a reason and removes it, then lets other waiting tasks
     * start. ConcurrentLinkedQueue allows the removal during iteration.
     */
    synchronized private void clearAllFindsterTasks(BluetoohFindsterDevice device){
        if(device == null) return;
        FindsterTask findsterTask;
        Iterator iterator = mFindsterTaskQueue.iterator();
        while (iterator.hasNext()) {
            findsterTask = (FindsterTask) iterator.next();
            if (findsterTask.getDevice().getAddress().equals(device.getAddress())) {
                findsterTask.stop("device disconnected");
                mFindsterTaskQueue.remove(findsterTask);
            }
        }
        driveTask();
    }

    /**
     * Always cancels the pending timer first; only a positive timeout starts a new one, so zero
     * just cancels.
     */
    synchronized private void startConnectionTimeout(String address, int timeout){
        if(TextUtils.isEmpty(address) || bluetoothDevicesTimeoutMap == null) return;
        DisconnectTimeoutTask old_task = bluetoothDevicesTimeoutMap.remove(address);
        if(old_task != null) {
            old_task.cancel(true);
        }
        if(timeout > 0) {
            bluetoothDevicesTimeoutMap.put(address, new DisconnectTimeoutTask(address, timeout));
        }
    }

    /**
     * Acts only for connected, granted helpers that report keep-alive support. Arms a 30 s timer
     * unless one is pending, then sends 0x99; the -103 reply cancels the timer.
     */
    synchronized private boolean sendKeepALive(String address){
        DeviceConnectionHelper deviceConnectionHelper = deviceConnectionHelperList.get(address);
        if(deviceConnectionHelper != null && deviceConnectionHelper.isBleConnected() && deviceConnectionHelper.isGranted() && deviceConnectionHelper.hasKeepAlive()){
            startKeepAliveTimeout(address, 30000);
            write(address, new byte[]{(byte)0x99});
            return true;
        }
        return false;
    }

    /**
     * A positive timeout is ignored while a timer is pending, so repeated keep-alives do not
     * extend it. Zero cancels and removes the timer.
     */
    synchronized private void startKeepAliveTimeout(String address, int timeout){
        if(TextUtils.isEmpty(address) || keepAliveTimeoutTaskHashMap == null) return;

        if(timeout > 0 && !keepAliveTimeoutTaskHashMap.containsKey(address)){
            keepAliveTimeoutTaskHashMap.put(address, new KeepAliveTimeoutTask(address, timeout));
        } else if(timeout == 0){
            KeepAliveTimeoutTask old_task = keepAliveTimeoutTaskHashMap.remove(address);
            if(old_task != null) {
                old_task.cancel(true);
            }
        }
    }

    /**
     * Type-0 devices are never matched; returns null when no other device has the id.
     */
    private BluetoohFindsterDevice getDeviceFromNode(long nodeId){
        for (BluetoohFindsterDevice device : bluetoothDevicesMap.values()) {
            if(device.getDeviceType() != 0 && device.getNetworkId() == nodeId){
                return device;
            }
        }

        return null;
    }

    private boolean isBleConnected(String address){
        DeviceConnectionHelper deviceConnectionHelper = deviceConnectionHelperList.get(address);
        return deviceConnectionHelper != null && deviceConnectionHelper.isBleConnected();
    }

    private boolean isGranted(String address){
        DeviceConnectionHelper deviceConnectionHelper = deviceConnectionHelperList.get(address);
        return deviceConnectionHelper != null && deviceConnectionHelper.isGranted();
    }

    private boolean setLowPower(BluetoohFindsterDevice findsterDevice){
        if(findsterDevice == null) return false;

        byte[] value = new byte[]{mPreferences.getLowPowerMode() == Preferences.LowPowerMode.ALWAYS_ENABLE ?
                (byte) 0xC3 : (byte) 0xC2};

        return write(SensorTrinity.GNSS, findsterDevice.getAddress(), value);
    }

    /**
     * Only status 0x0101 with an error code is handled, and only while the device is still
     * connected. Not-initialized and write errors wait 2 s and requeue the same operation until
     * its attempt limit is reached, then fall through to a disconnect, as timeouts and missing
     * characteristics do.
     */
    @Override
    public synchronized void onWrite(GattCharacteristicWriteOperation operation, int status, GattCharacteristicWriteOperation.ErrorCode errorCode){
        if(status == 0x0101){
            if(errorCode == null){
                return;
            }

            if(!isBleConnected(operation.getDevice().getAddress())){
                return;
            }

            switch (errorCode) {
                case WRITE_NOT_INITIALIZED:
                case WRITE_ERROR: {
                    if (!operation.maxAttemptsReached()) {
                        waitFor(2000);
                        mGattManager.queue(operation);
                        break;
                    }
                }
                case WRITE_TIMEOUT:
                case CHARACTERISTIC_NOT_FOUND: {
                    disconnect(operation.getDevice().getAddress());
                    break;
                }
            }
        }
    }
    /**
     * Read results with this controller as callback are handled exactly like notifications.
     */
    @Override
    public void onRead(GattCharacteristicReadOperation operation, BluetoothGattCharacteristic characteristic) {
        onCharacteristicChanged(operation.getDevice().getAddress(), characteristic);
    }

    /**
     * An id below 10 gets a new id, and so does a type-3 device whose id an earlier type-3 device
     * in the collection already holds. Example: of two type-3 devices with id 500, the first keeps
     * it and the second is given a new one.
     */
    private void validateDeviceNetworkId(Collection<BluetoohFindsterDevice> deviceCollection){
        List<Long> assignedNetworkIds = new ArrayList<>();
        for (BluetoohFindsterDevice fd : deviceCollection) {
            if(fd.getNetworkId() < 10 || (assignedNetworkIds.contains(fd.getNetworkId()) && fd.getDeviceType() == 3)){
                //Missing network id or potential conflict
                generateNetworkIdForDevice(fd);
            }
            if(fd.getDeviceType() == 3){
                assignedNetworkIds.add(fd.getNetworkId());
            }
        }
    }

    /**
     * The new id combines the low three bytes of the numeric user ID with the first slot from 0 to
     * 5 not taken by the low four bits of a beacon the user owns. Example: owned ids ending in 0
     * and 1 give slot 2. Devices of other types always get slot 0; with all six slots taken no id
     * is set. Integer.parseInt throws for a non-numeric user ID.
     */
    private void generateNetworkIdForDevice(BluetoohFindsterDevice device){
        Context context = Injector.getApplicationContext();
        AccountManager accountManager = Injector.getDependency(context, AccountManager.class);
        byte[] userID = ByteBuffer.allocate(4).putInt(Integer.parseInt(accountManager.getUserID())).array();
        List<Integer> assignedIDs = new ArrayList<>();

        if(device.getDeviceType() == 3) {
            BeaconDataManager beaconDataManager = Injector.getDependency(context, BeaconDataManager.class);
            List<Beacon> beacons = beaconDataManager.getBeaconsOwnedByMe();
            long nodeId;
            for (Beacon fd : beacons) {
                if(fd.getNetworkId() == -1) continue; //No network id provided yet

                nodeId = fd.getNetworkId();

                // Only the low four bits of each owned id are compared against the slots.
                nodeId &= 0x0000000F;

                assignedIDs.add((int) (nodeId));
            }
        }

        for(int i = 0; i < 6; i++){
            if(!assignedIDs.contains(i)){
                byte[] nodeIdBytes = new byte[4];
                nodeIdBytes[0] = userID[1];
                nodeIdBytes[1] = userID[2];
                nodeIdBytes[2] = userID[3];
                nodeIdBytes[3] = (byte) i;
                device.setNetworkId(ByteUtils.getIntFromByteArray(nodeIdBytes));

                log("New Maze Address", nodeIdBytes, "", device.getAddress());
                break;
            }
        }
    }

    /**
     * Tags the line by device type, with an empty tag for unknown addresses; the hex bytes and the
     * extra text are added only when present.
     */
    private synchronized void log(String message, byte[] value, String serverid, String address){
        String tag = "";

        if(bluetoothDevicesMap.containsKey(address)) {
            if (bluetoothDevicesMap.get(address).getDeviceType() == 0) {
                tag = "Guardian";
            } else {
                tag = "Findster";
            }
        }

        if(value.length > 0 && !TextUtils.isEmpty(serverid)) {
            Log.d(TAG, message + " (" + tag + "): " + ByteUtils.byteArrayToHexString(value) + ", " + serverid + ", Addr: " + address);
        } else if(value.length > 0) {
            Log.d(TAG, message + " (" + tag + "): " + ByteUtils.byteArrayToHexString(value) + ", Addr: " + address);
        } else if(!TextUtils.isEmpty(serverid)) {
            Log.d(TAG, message + " (" + tag + "): " + serverid + ", Addr: " + address);
        } else {
            Log.d(TAG, message + " (" + tag + "): " + "Addr: " + address);
        }
    }

    /**
     * Blocks the calling thread for the given time on a lock nothing notifies. An interrupt ends
     * the wait early and is only logged, and any locks the caller holds stay held.
     */
    private void waitFor(int millis){
        synchronized (mLock) {
            try {
                mLock.wait(millis);
            } catch (InterruptedException e) {
                Log.e(TAG, "Sleeping interrupted - " + e.getMessage());
            }
        }
    }

    /**
     * Waits the timeout on a pool thread, then, unless cancelled, marks the device disconnected
     * (connectivity 0), queues a disconnect and turns the maze node on for non-type-0 devices.
     * cancel(true) from startConnectionTimeout interrupts the wait, and the isCancelled check then
     * ends the task.
     */
    private class DisconnectTimeoutTask extends AsyncTask<String, Void, Void> {

        private int timeout;
        private String address;

        private DisconnectTimeoutTask(final String address, final int timeout){
            this.timeout = timeout;
            this.address = address;
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        @Override
        protected synchronized Void doInBackground(String... strings) {
            try {
                wait(timeout);
            } catch (InterruptedException e) {
            }

            if(isCancelled()) return null;

            // Uses the same lock as the device created or deleted event. A device removed while
            // the task waited is ignored.
            synchronized (bluetoothDevicesMap) {
                if(!bluetoothDevicesMap.containsKey(address)) return null;

                BluetoohFindsterDevice bleDevice = bluetoothDevicesMap.get(address);

                log("Set Disconnected", new byte[0], null, address);

                deviceHelper.setConnectivity(bleDevice, 0);
                disconnect(bleDevice.getAddress());

                if(bleDevice.getDeviceType() != 0) {
                    switchMaze(bleDevice, true);
                }
            }

            return null;
        }

        @Override
        protected synchronized void onCancelled() {
            super.onCancelled();
            notify();
        }
    }

    /**
     * Fires when neither access nor a keep-alive answer cancelled it in time. It logs which one
     * was missing, based on the granted flag, and disconnects a device that is still registered.
     */
    private class KeepAliveTimeoutTask extends AsyncTask<String, Void, Void> {

        private int timeout;
        private String address;

        private KeepAliveTimeoutTask(final String address, final int timeout){
            this.timeout = timeout;
            this.address = address;
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        @Override
        protected synchronized Void doInBackground(String... strings) {
            try {
                wait(timeout);
            } catch (InterruptedException e) {
            }

            if(isCancelled()) return null;

            if(!bluetoothDevicesMap.containsKey(address)) return null;

            DeviceConnectionHelper deviceConnectionHelper = deviceConnectionHelperList.get(address);
            if(deviceConnectionHelper == null) return null;

            if(!deviceConnectionHelper.isGranted()){
                log("Access not received. Disconnecting...", new byte[0], null, address);
            } else {
                log("Keep Alive not received. Disconnecting...", new byte[0], null, address);
            }

            disconnect(address);

            return null;
        }

        @Override
        protected synchronized void onCancelled() {
            super.onCancelled();
            notify();
        }
    }

    private void reportException(String msg){
        Exception ex = new Exception(msg);
        Log.e(TAG, ex);
    }

    /**
     * Starting a scan pass lets any registered device be connected again from this pass's results.
     */
    @Override
    public void onStartScanning() {
        devicesFound.clear();
    }

    /**
     * For error code 2, each registered device without a link gets a direct connect instead of
     * waiting for scan results.
     */
    @Override
    public void onScanNotInitialized(int errorCode) {
        if(errorCode == 2){
            for (BluetoohFindsterDevice findsterDevice : bluetoothDevicesMap.values()) {
                if(!deviceConnectionHelperList.get(findsterDevice.getAddress()).isBleConnected()) {
                    mGattManager.queue(new GattConnectOperation(getBluetoothDevice(findsterDevice.getAddress())));
                }
            }
        }
    }

    /**
     * A registered device not yet queued in this pass is connected when its absolute RSSI is below
     * 95 for type 0, or below 85 for other types, and its connectivity becomes 10 meanwhile.
     * Example: at -90 a type-0 device connects and a beacon does not.
     */
    @Override
    public void onDeviceFound(BluetoothDevice device, String deviceName, int deviceId, int build, boolean isSycate, int rssi) {
        if(bluetoothDevicesMap.containsKey(device.getAddress())) {
            if(!devicesFound.contains(device.getAddress())) {
                Log.d("BluetoothScan", "Found - " + device.getAddress() + ", Model Revision: " + deviceId + ", Type: " + build + ", Version: " + deviceName + ", Paired: " + isSycate + ", rssi: " + rssi);
                if(Math.abs(rssi) < 95) {
                    BluetoohFindsterDevice device1 = bluetoothDevicesMap.get(device.getAddress());

                    if(device1.getDeviceType() == 0 || Math.abs(rssi) < 85) {
                        devicesFound.add(device.getAddress());
                        deviceHelper.setConnectivity(device1, 10);
                        mGattManager.queue(new GattConnectOperation(device));
                    }
                }
            }
        }
    }

    /**
     * A scan hit on a registered device's boot address posts the boot-mode event once. It also
     * flags the helper so the configuration is resent after the next access.
     */
    @Override
    public void onDfuDeviceFound(BluetoothDevice device, int rssi) {
        for (BluetoohFindsterDevice findsterDevice : bluetoothDevicesMap.values()) {
            if(device.getAddress().equals(findsterDevice.getBootAddress()) && !bluetoohFindsterDevicesBootFound.contains(findsterDevice)) {
                Log.d("BluetoothScan", "Found DFU - " + device.getAddress() + ", rssi: " + rssi);
                bluetoohFindsterDevicesBootFound.add(findsterDevice);
                EventBus.postEventSticky("trigger.event.error.device.boot_mode", findsterDevice);

                DeviceConnectionHelper deviceConnectionHelper = deviceConnectionHelperList.get(findsterDevice.getAddress());
                if(deviceConnectionHelper != null) {
                    deviceConnectionHelper.setResetConfigurations(true);
                }
            }
        }
    }

    @Override
    public void onStopScanning(ScanError error) {

    }

    /**
     * A change to the low-power preference is resent to every non-type-0 device. If any of those
     * writes fails for lack of a link, the cannot_change event is posted.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if(key.equals("prefTrinityLowPower")){
            boolean result = true;

            for (BluetoohFindsterDevice findsterDevice : bluetoothDevicesMap.values()) {
                if(findsterDevice.getDeviceType() == 0) continue;

                if (!setLowPower(findsterDevice)) {
                    result = false;
                }
            }

            if (!result) {
                EventBus.postEventSticky("trigger.event.app.low_power.cannot_change");
            }
        }
    }
}
