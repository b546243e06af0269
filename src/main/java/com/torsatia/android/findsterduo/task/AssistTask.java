/*
 * Uploads a GNSS assistance file to one tracker over GATT and reports progress and outcome as task
 * events. start checks the last known device state. startUpload then builds a queue of writes: a
 * start command, 20-byte file chunks and a stop command. The start command is queued at once, and
 * the first chunk follows after the device answers -78 or after 2.5 s; each later write is queued
 * from onWrite when the previous one reports. If the online file is stale it is downloaded first
 * and the upload resumes in downloadFinished; if the online path fails, readOfflineAssistTs checks
 * the device's offline assist date and may upload today's offline file instead. Device-state
 * notifications arrive through the GATT listener, are kept in mDeviceState and can abort the
 * upload at the next write callback.
 */
package com.torsatia.android.findsterduo.task;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.text.TextUtils;

import com.torsatia.android.findsterduo.analytics.AnalyticsBuilder;
import com.torsatia.android.findsterduo.analytics.AnalyticsTrackers;
import com.torsatia.android.findsterduo.bluetooth.SensorTrinity;
import com.torsatia.android.findsterduo.bluetooth.gatt.GattAttributesTrinity;
import com.torsatia.android.findsterduo.bluetooth.gatt.GattManager;
import com.torsatia.android.findsterduo.bluetooth.gatt.operation.GattCharacteristicWriteOperation;
import com.torsatia.android.findsterduo.controller.BluetoothMainController;
import com.torsatia.android.findsterduo.controller.TrinityController;
import com.torsatia.android.findsterduo.interfaces.BluetoohFindsterDevice;
import com.torsatia.android.findsterduo.interfaces.onDownloadFileStatusChanged;
import com.torsatia.android.findsterduo.logging.Log;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;
import com.torsatia.android.findsterduo.network.RestClient;
import com.torsatia.android.findsterduo.utils.FileUtils;
import com.torsatia.android.findsterduo.utils.GnssPreferences;
import com.torsatia.android.findsterduo.utils.TaskState;
import com.torsatia.android.findsterduo.utils.TaskType;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.droidparts.Injector;
import org.droidparts.bus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class AssistTask extends FindsterTask implements GattCharacteristicWriteOperation.OnGattCharacteristicWrite,
        onDownloadFileStatusChanged, GattManager.CharacteristicChangeListener {

    /**
     * Total operations in the queue when it was built, including the start command; it is the
     * denominator of getProgress.
     */
    private int numWrites = 0;
    /**
     * Platform device looked up from the controller by address; every queued write targets it.
     */
    private BluetoothDevice bluetoothDevice;
    private TrinityController mTrinityController;
    private GnssPreferences mGnssPreferences;

    // -95: ready, -94: in activity, -93: charging
    private volatile int mDeviceState = -95;

    /**
     * True while the online file is in use and false for offline uploads; it also picks the second
     * byte of the start command and the analytics action.
     */
    protected boolean mPerformingOnlineAssist;

    /**
     * Fallback timer that sends the first chunk if the device never answers -78; it is guarded by
     * the task's monitor and set to null once it fires or is cancelled.
     */
    private Timer mStartOperationTimer;

    /**
     * Writes not yet handed to the GATT manager, in send order; each startUpload rebuilds it, and
     * completion or error empties it.
     */
    private ConcurrentLinkedQueue<GattCharacteristicWriteOperation> mOperationList;

    /**
     * Moves from WAITING to STARTED to SYNCING and ends in COMPLETED or ERROR; onWrite acts only
     * while SYNCING.
     */
    private TaskState mState;

    public AssistTask(BluetoohFindsterDevice device, TrinityController mTrinityController,
                      GattManager gattManager) {
        super(device, gattManager);

        this.mTrinityController = mTrinityController;
        this.mGnssPreferences = new GnssPreferences();
        mPerformingOnlineAssist = true;

        // The beacon's stored state seeds mDeviceState so start can refuse before any notification
        // arrives: state 1 maps to -94 (activity), 3 maps to -93 (charging), and any other value
        // keeps -95 (ready).
        int beaconState = Injector.getDependency(Injector.getApplicationContext(), BeaconDataManager.class)
                .getBeaconByAddress(mDevice.getAddress()).getState();

        if(beaconState == 1) {
            mDeviceState = -94;
        } else if (beaconState == 3) {
            mDeviceState = -93;
        }

        mOperationList = new ConcurrentLinkedQueue<>();

        bluetoothDevice = BluetoothMainController.instance().getTrinityController().getBluetoothDevice(device.getAddress());

        // Both subscriptions feed onCharacteristicChanged: COMM data carries device-state codes
        // and the GNSS write characteristic carries the -78 reply to the start command.
        // setCompleted and setCompletedWithError remove them again.
        mGattManager.addCharacteristicChangeListener(SensorTrinity.COMM.getDataUUID(), this);
        mGattManager.addCharacteristicChangeListener(SensorTrinity.GNSS.getWriteUUID(), this);

        mState = TaskState.WAITING;

        EventBus.postEvent("trigger.event.findster.task.available", this);
    }

    @Override
    public void start() {
        // Both refusal branches below go through setCompletedWithError, so a refused task still
        // moves from STARTED to ERROR and posts its error event.
        mState = TaskState.STARTED;

        EventBus.postEvent("trigger.event.findster.task.started", this);

        //check device state before update
        if(mDeviceState == -94) {
            setCompletedWithError("device activity", null);
        } else if(mDeviceState == -93) {
            setCompletedWithError("device charging", null);
        } else {
            // The online file is always tried first; the switch to offline happens inside
            // startUpload or readOfflineAssistTs.
            startUpload(mGnssPreferences.getOnlineAssistFileForDevice(getDevice()).getPath(), true);
        }
    }

    @Override
    public void stop(String reason) {
        // A null or empty reason is reported as "error"; stopping always ends in the error state.
        setCompletedWithError(!TextUtils.isEmpty(reason) ? reason : "error", null);
    }

    @Override
    public void onCharacteristicChanged(String address, BluetoothGattCharacteristic characteristic) {
        // Notifications from other trackers arrive through the shared GATT manager, so anything
        // not from this task's device is ignored.
        if (!address.equals(mDevice.getAddress()))
            return;

        UUID uuid = characteristic.getUuid();
        byte[] data = characteristic.getValue();

        if (uuid.equals(SensorTrinity.COMM.getDataUUID())) {
            /**
             * Device state notification:
             * -95 - ready
             * -94 - device is in activity
             * -93 - device is charging
             */
            switch (data[0]) {
                // Only the three known codes are stored and any other first byte leaves
                // mDeviceState unchanged; onWrite acts on the new value, not this method.
                case -95:
                case -94:
                case -93:
                    mDeviceState = data[0];
                    break;
            }

        } else if (uuid.equals(SensorTrinity.GNSS.getWriteUUID())) {
            /**
             * Device answers the file transfer start command with -78,
             * after which the assist file chunks are sent
             */
            if (data.length > 0 && data[0] == -78) {
                // The first chunk is sent only once, by whichever of this or the timer comes
                // first.
                sendFirstChunk();
            }
        }
    }

    @Override
    public void onWrite(GattCharacteristicWriteOperation operation, int status, GattCharacteristicWriteOperation.ErrorCode error) {
        // Callbacks that arrive before the upload begins or after completion or error are dropped,
        // so a finished task does not chain further writes.
        if (mState != TaskState.SYNCING)
            return;

        // A state change reported in the middle of a transfer aborts at the next write callback,
        // not at once.
        switch (mDeviceState) {
            case -94:
                setCompletedWithError("device activity", null);
                return;
            case -93:
                setCompletedWithError("device charging", null);
                return;
        }

        // Only GATT_FAILURE aborts; any other status counts as success and the chain continues.
        if (status == BluetoothGatt.GATT_FAILURE) {
            setCompletedWithError("write error", error + "");
        } else {
            // Example: with 2 writes left, each callback waits 50 ms, queues the next write and
            // posts an update; the stop command's callback then finds the queue empty and
            // completes the task.
            if (mOperationList.size() > 0) {
                waitFor(50);
                mGattManager.queue(mOperationList.poll());
                EventBus.postEvent("trigger.event.findster.task.updated", this);
            } else {
                setCompleted();
            }
        }
    }

    //Upload GNSS Assist file to device
    protected void startUpload(String fileName, boolean online) {
        // Entered from start, from downloadFinished and from the offline fallback; SYNCING is set
        // first so that onWrite acts once writes begin.
        mState = TaskState.SYNCING;
        mPerformingOnlineAssist = online;

        //check if we have a valid online assist file
        if (mPerformingOnlineAssist && !mGnssPreferences.isOnlineAssistFileValid()) {
            //download the assist file first
            RestClient.instance().getAssistFile(false, this);
            // The download reports back to this task: downloadFinished enters startUpload again
            // and downloadFinishedWithError goes to the offline fallback.
            return;
        }

        //check if file exists
        if (fileName == null) {
            Log.e(TAG, "Error - File does not exist");
            // A failure with the online file falls back to checking the device's offline data, and
            // this title and text become the error if that also fails; a failure with an offline
            // file ends the task.
            if (mPerformingOnlineAssist) {
                readOfflineAssistTs("file error", "file does not exist");
            } else {
                setCompletedWithError("file error", "file does not exist");
            }
            return;
        }

        File assistFileJson = new File(fileName);

        int fileSize;
        byte[] file;
        try {
            file = FileUtils.readFile(assistFileJson);
        } catch (IOException e) {
            Log.e(TAG, "Error reading assist file - " + e.getMessage());

            if (mPerformingOnlineAssist) {
                readOfflineAssistTs("file error", "invalid file content");
            } else {
                setCompletedWithError("file error", "invalid file content");
            }
            return;
        }
        fileSize = file.length;

        // Replaces any queue from an earlier call, for example when the offline fallback enters
        // again after the online attempt.
        mOperationList = new ConcurrentLinkedQueue<>();

        /**
         * 1st byte: Type - 0xB0 : FILE TRANSFER
         * 2nd byte: 0x00 : ONLINE ASSIST / 0x01 : OFFLINE ASSIST
         */
        byte[] typeByteArray = new byte[2];
        typeByteArray[0] = (byte)0xB0; //command id
        typeByteArray[1] = mPerformingOnlineAssist ? (byte)0x00 : (byte)0x01;
        // The start command is built with a null listener instead of this task, so the first chunk
        // is released by sendFirstChunk and not by onWrite.
        mOperationList.add(new GattCharacteristicWriteOperation(bluetoothDevice, SensorTrinity.GNSS.getServiceUUID(),
                SensorTrinity.GNSS.getWriteUUID(), typeByteArray, null));

        //split file in chunks of 20 bytes and create write operation for each chunk
        for (int position = 0; position < fileSize; position += 20) {
            // Example: a 45-byte file gives positions 0, 20 and 40 and chunks of 20, 20 and 5
            // bytes, so the queue holds 1 + 3 + 1 = 5 writes; an empty file gives only the start
            // and stop commands.
            int count = Math.min(20, fileSize - position);
            byte[] chunk = new byte[count];
            System.arraycopy(file, position, chunk, 0, count);
            // Chunks go to the GNSS data characteristic, while both commands go to the GNSS write
            // characteristic.
            GattCharacteristicWriteOperation operation = new GattCharacteristicWriteOperation(bluetoothDevice, SensorTrinity.GNSS.getServiceUUID(),
                    SensorTrinity.GNSS.getDataUUID(), chunk, this);
            mOperationList.add(operation);
        }

        /**
         * After sending upload data the stop command (0xB1) is written
         */
        byte stopCommand = (byte)0xB1;
        mOperationList.add(new GattCharacteristicWriteOperation(bluetoothDevice, SensorTrinity.GNSS.getServiceUUID(),
                SensorTrinity.GNSS.getWriteUUID(), new byte[]{stopCommand}, this));

        // Counted before the first poll, so in the 45-byte example numWrites is 5.
        numWrites = mOperationList.size();

        // The timer is created and the start command queued under the task's monitor, so a -78
        // reply cannot reach sendFirstChunk before mStartOperationTimer exists. Without this, an
        // early reply would see a null timer and be ignored, and the chunk would wait for the 2.5
        // s timer.
        synchronized (this) {
            mStartOperationTimer = new Timer();
            mStartOperationTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    sendFirstChunk();
                }
            }, 2500);

            mGattManager.queue(mOperationList.poll());
        }
    }

    /**
     * Being synchronized around the null check makes the reply and the timer mutually exclusive;
     * after an error the timer is already null, so a late reply sends nothing.
     */
    private synchronized void sendFirstChunk() {
        if (mStartOperationTimer == null)
            return;
        mStartOperationTimer.cancel();
        mStartOperationTimer = null;
        mGattManager.queue(mOperationList.poll());
    }

    /**
     * Reached after the stop command's write or when the device's offline data is already from
     * today; the queue is cleared, so getProgress reads 0 afterwards and a late callback has
     * nothing to chain.
     */
    private void setCompleted() {
        mState = TaskState.COMPLETED;

        mOperationList.clear();

        mGattManager.removeCharacteristicChangeListener(this);

        EventBus.postEvent("trigger.event.findster.task.finished", this);
    }

    protected void setCompletedWithError(String error, String description) {
        Log.e(TAG, "GNSS Update Error: " + error + ", " + description);

        mState = TaskState.ERROR;

        // Cancelled under the same monitor as sendFirstChunk, so the timer cannot send a chunk
        // after the task has failed.
        synchronized (this) {
            if (mStartOperationTimer != null) {
                mStartOperationTimer.cancel();
                mStartOperationTimer = null;
            }
        }

        // After this, a pending write callback is ignored because the task is no longer syncing.
        mOperationList.clear();

        mGattManager.removeCharacteristicChangeListener(this);

        EventBus.postEvent("trigger.event.findster.task.error", this);
        // Only errors are sent to analytics; setCompleted reports nothing there.
        trackEvent("error", error, description);
    }

    /**
     * Object.wait releases the task's monitor during the pause, so sendFirstChunk and the error
     * path can still take it in the 50 ms gap; an interrupt is only logged and the chain
     * continues.
     */
    private void waitFor(int millis) {
        synchronized (this) {
            try {
                wait(millis);
            } catch (InterruptedException e) {
                Log.e(TAG, "Sleeping interrupted - " + e.getMessage());
            }
        }
    }

    private void trackEvent(String label, String error, String description) {
        // The action reflects which file was in use at that moment, "online" or "offline"; an
        // empty error or description is left out of the event.
        AnalyticsBuilder analyticsBuilder = new AnalyticsBuilder("").setCategory("assistNow")
                .setAction(mPerformingOnlineAssist ? "online" : "offline")
                .setLabel(label)
                .setProperty("device_mac", mDevice.getAddress());
        if (!TextUtils.isEmpty(error))
            analyticsBuilder.setProperty("error", error);
        if (!TextUtils.isEmpty(description))
            analyticsBuilder.setProperty("error_description", description);

        AnalyticsTrackers.getInstance().trackEvent(analyticsBuilder.get());
    }

    /**
     * Get GNSS_INFO characteristic value
     */
    protected void readOfflineAssistTs(String errorTitle, String errorValue) {
        // If the read cannot be queued (read returns false), the task fails at once with the
        // caller's error; otherwise the callback decides the outcome.
        if (!mTrinityController.read(mDevice.getAddress(), SensorTrinity.GNSS.getServiceUUID(),
                GattAttributesTrinity.GNSS_INFO, (operation, characteristic) -> {
                    // bytes 4..7 hold the offline assist epoch in seconds, little endian
                    byte[] timestamp = characteristic.getValue();
                    // At least 8 bytes are needed to reach bytes 4..7; a shorter value fails with
                    // the caller's error.
                    if (timestamp.length > 7) {
                        // Example: bytes 4..7 of 0x10, 0x0E, 0x00, 0x00 give 0x00000E10 = 3600
                        // seconds, which is 1970-01-01T01:00Z.
                        long utc_epoch = ((timestamp[7] & 0xff) << 24) |
                                ((timestamp[6] & 0xff) << 16) |
                                ((timestamp[5] & 0xff) << 8) |
                                (timestamp[4] & 0xff);

                        // Both times are in UTC, so the same-day check below compares UTC calendar
                        // dates, not the phone's local date; an epoch from 23:59 UTC yesterday
                        // counts as out of date.
                        DateTime now = new DateTime(DateTimeZone.UTC);
                        DateTime deviceOfflineAssistEpochTs = new DateTime((long) utc_epoch * 1000, DateTimeZone.UTC);

                        Log.d(TAG, "GNSS - Device Offline Epoch: " + deviceOfflineAssistEpochTs.toString()
                                + ", Now: " + now.toString());

                        //check if device time has date of today
                        if (now.getDayOfMonth() == deviceOfflineAssistEpochTs.getDayOfMonth()
                                && now.getMonthOfYear() == deviceOfflineAssistEpochTs.getMonthOfYear()
                                && now.getYear() == deviceOfflineAssistEpochTs.getYear()) {
                            Log.d(TAG, "GNSS - Device already has Offline Assist Up to Date");

                            setCompleted();
                        } else {
                            //find offline assist ubx file for today and upload it to device
                            File offlineAssistFile = mGnssPreferences.getOfflineAssistForDay(now);
                            // The offline upload uses the file for the current UTC day; if none is
                            // stored, the original online error is reported.
                            if (offlineAssistFile != null) {
                                startUpload(offlineAssistFile.getAbsolutePath(), false);
                            } else {
                                setCompletedWithError(errorTitle, errorValue);
                            }
                        }
                    } else {
                        setCompletedWithError(errorTitle, errorValue);
                    }
                })) {
            setCompletedWithError(errorTitle, errorValue);
        }
    }

    @Override
    public int getProgress() {
        // Once the queue is emptied by completion or error, progress reads 0, not 100.
        if (mOperationList == null || mOperationList.size() == 0) {
            return 0;
        } else {
            // Example: numWrites 5 with 3 writes still queued gives (5 - 3) * 100 / 5 = 40;
            // integer division truncates.
            return (numWrites - mOperationList.size()) * 100 / numWrites;
        }
    }

    @Override
    public String getMessage() {
        switch (mState) {
            case SYNCING:
                return "Updating GPS Data";
            case COMPLETED:
                return "GPS Data Updated";
            case ERROR:
                return "Update GPS Data Error";
            default:
                // Covers WAITING and STARTED.
                return "Waiting for device";
        }
    }

    @Override
    public TaskState getState() {
        return mState;
    }

    @Override
    public TaskType getTaskType() {
        return TaskType.GNSS_UPDATE;
    }

    @Override
    public void downloadFinished(final String fileName) {
        // The fileName argument is not used; the path is looked up again from preferences, and
        // startUpload checks the file's validity again before reading it.
        startUpload(mGnssPreferences.getOnlineAssistFileForDevice(getDevice()).getPath(), true);
    }

    @Override
    public void downloadStarted() { }

    /**
     * The download error text becomes the error description if the offline fallback also fails.
     */
    @Override
    public void downloadFinishedWithError(String error) {
        //read Offline Assist Ts from device GNSS_INFO characteristics
        readOfflineAssistTs("download file", error);
    }

    @Override
    public void downloadProgressUpdate(int percent) { }
}
