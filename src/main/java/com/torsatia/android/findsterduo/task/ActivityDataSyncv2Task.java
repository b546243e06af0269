/*
 * Runs one offline activity download from a tracker over Bluetooth LE. It listens on the activity
 * write and data characteristics and sends an opening command. It then reacts to device commands
 * that announce the total size, announce each chunk, close each chunk and end the sync. Notified
 * bytes collect in a chunk buffer and move into the total buffer only when a chunk-finished
 * command confirms the count, and an interrupted transfer is saved in ActivitySyncPrefs so a later
 * run can ask to resume from that offset. On completion the bytes are parsed in the background
 * into frames, stored as summaries, and folded into per-day history and today's activity totals,
 * while state changes go to the event bus and the result to analytics.
 */
package com.torsatia.android.findsterduo.task;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.AsyncTask;

import com.torsatia.android.findsterduo.analytics.AnalyticsBuilder;
import com.torsatia.android.findsterduo.analytics.AnalyticsTrackers;
import com.torsatia.android.findsterduo.bluetooth.SensorTrinity;
import com.torsatia.android.findsterduo.bluetooth.gatt.GattManager;
import com.torsatia.android.findsterduo.bluetooth.gatt.operation.GattCharacteristicWriteOperation;
import com.torsatia.android.findsterduo.data.local.ActivityData;
import com.torsatia.android.findsterduo.data.local.ActivityRawData;
import com.torsatia.android.findsterduo.data.local.ActivitySummaryData;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.data.local.HistoryEntry;
import com.torsatia.android.findsterduo.interfaces.BluetoohFindsterDevice;
import com.torsatia.android.findsterduo.logging.Log;
import com.torsatia.android.findsterduo.manager.ActivityDataManager;
import com.torsatia.android.findsterduo.manager.ActivitySummaryDataManager;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;
import com.torsatia.android.findsterduo.manager.HistoryEntryManager;
import com.torsatia.android.findsterduo.manager.HistoryManager;
import com.torsatia.android.findsterduo.task.util.ActivitySyncPrefs;
import com.torsatia.android.findsterduo.task.util.Frame;
import com.torsatia.android.findsterduo.task.util.FrameData;
import com.torsatia.android.findsterduo.task.util.FrameHeader;
import com.torsatia.android.findsterduo.utils.ByteUtils;
import com.torsatia.android.findsterduo.utils.TaskState;
import com.torsatia.android.findsterduo.utils.TaskType;
import com.torsatia.android.findsterduo.utils.UUIDUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.droidparts.Injector;
import org.droidparts.bus.EventBus;

public class ActivityDataSyncv2Task extends FindsterTask implements GattManager.CharacteristicChangeListener, GattCharacteristicWriteOperation.OnGattCharacteristicWrite {

    private final String TAG = getClass().getSimpleName();

    /**
     * Key used to group history entries by calendar day; SimpleDateFormat formats in the default
     * time zone, so days follow the phone's local clock.
     */
    private final DateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    private BluetoothDevice mBluetoothDevice;

    /**
     * Transfer-wide state set by the size command; totalBytesReceived is both the progress count
     * and the write offset into totalDataReceived, and it grows only by whole confirmed chunks.
     */
    private int dataType;
    private int totalBytesExpected;
    private int totalBytesReceived;
    private byte[] totalDataReceived;

    /**
     * State of the chunk now arriving; chunkBytesReceived counts every notified byte, including
     * bytes not copied because they would overrun the buffer.
     */
    private int chunkBytesExpected;
    private int chunkBytesReceived;
    private byte[] chunkDataReceived;

    private ActivitySummaryDataManager activitySummaryDataManager;

    /**
     * Moves from WAITING to STARTED, then to SYNCING at the first chunk announcement, and ends in
     * COMPLETED or ERROR.
     */
    private TaskState mState;

    /**
     * Holds partial data per device address and data type so a broken transfer can be resumed.
     */
    private ActivitySyncPrefs mSyncStatePrefs;


    /**
     * Only posts availability; nothing is sent to the device until start(), and bluetoothDevice is
     * the target of every queued write.
     */
    public ActivityDataSyncv2Task(BluetoohFindsterDevice mDevice, GattManager gattManager, BluetoothDevice bluetoothDevice) {
        super(mDevice, gattManager);

        mBluetoothDevice = bluetoothDevice;
        mSyncStatePrefs = new ActivitySyncPrefs();
        activitySummaryDataManager = Injector.getDependency(Injector.getApplicationContext(), ActivitySummaryDataManager.class);

        mState = TaskState.WAITING;
        EventBus.postEvent("trigger.event.findster.task.available", this);
    }

    @Override
    public void start() {
        // Commands and ack/nack replies from the device arrive on the write characteristic, and
        // raw bytes arrive on the data characteristic, so both are needed.
        mGattManager.addCharacteristicChangeListener(SensorTrinity.ACTIVITY.getWriteUUID(), this);
        mGattManager.addCharacteristicChangeListener(SensorTrinity.ACTIVITY.getDataUUID(), this);

        mState = TaskState.STARTED;
        EventBus.postEvent("trigger.event.findster.task.started", this);

        // Opening command; the device's reply is handled by processCmd, and each later step
        // re-arms the timer.
        write((byte) -15, (byte) 5, (byte) 0);
        startTimer(10000);
    }

    @Override
    public void stop(String reason) {
        // Saves progress only for a partial transfer: nothing received or everything received
        // leaves the saved state alone, while 300 of 1000 bytes stores the buffer with offset 300.
        if (totalBytesReceived > 0 && totalBytesReceived != totalBytesExpected) {
            mSyncStatePrefs.setResume(getDevice().getAddress(), dataType, totalDataReceived, totalBytesReceived);
        }
        setFailed(reason);
    }

    @Override
    public void onCharacteristicChanged(String deviceAddr, BluetoothGattCharacteristic characteristic) {

        // A GattManager can serve several devices, so notifications for other addresses are
        // dropped.
        if (!deviceAddr.equals(mDevice.getAddress())) {
            return;
        }

        UUID characteristicUuid = characteristic.getUuid();
        byte[] data = characteristic.getValue();

        if (characteristicUuid.equals(SensorTrinity.ACTIVITY.getDataUUID())) {

            Log.d(TAG, "Received (" + UUIDUtils.lookup(characteristicUuid.toString(), "") + "): "
                    + ByteUtils.byteArrayToHexString(data));

            // A packet is copied only if it fits. With a 40-byte chunk and 30 bytes already in, a
            // 20-byte packet is skipped but the count becomes 50, so the chunk fails its check at
            // close.
            if (chunkDataReceived != null && data.length <= chunkDataReceived.length - chunkBytesReceived) {
                System.arraycopy(data, 0, chunkDataReceived, chunkBytesReceived, data.length);
            }
            chunkBytesReceived += data.length;

        } else {

            // byte 0: source marker, byte 1: message type (5 = command, 1 = ack/nack)
            if (data[0] == -15) {
                switch (data[1]) {
                    case 5:
                        processCmd(data);
                        break;

                    case 1:
                        processAckNack(data);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public int getProgress() {
        if (totalBytesExpected != 0) {
            // Guarded by zero until the size is known; 250 of 1000 bytes gives 25, and the 16-bit
            // size keeps 100 times the count within int range.
            return (100 * totalBytesReceived) / totalBytesExpected;
        }
        return 0;
    }

    @Override
    public String getMessage() {
        // The device is cast to Beacon for its display name.
        return "Syncing " + ((Beacon) mDevice).getNameWithSufix() + " Data";
    }

    @Override
    public TaskState getState() {
        return mState;
    }

    @Override
    public TaskType getTaskType() {
        return TaskType.ACTIVITY_SYNC;
    }

    @Override
    public void onWrite(GattCharacteristicWriteOperation operation, int status, GattCharacteristicWriteOperation.ErrorCode error) {

    }

    /**
     * Activity data synchronization related processes
     */


    protected void processCmd(byte[] data) {
        // data[2] selects the command; replies echo 5 and the command number so the device can
        // match them.
        switch (data[2]) {

            // sync configuration: data type and total size
            case 1:
                byte dataType2Sync = (byte) (data[3] & 0xFF);
                // The size is 16-bit little endian: bytes 0x10 and 0x02 give 16 + 512 = 528, with
                // at most 65535.
                int totalBytesToReceive = (data[4] & 0xFF) + ((data[5] & 0xFF) << 8);

                dataType = dataType2Sync;
                totalBytesExpected = totalBytesToReceive;
                totalDataReceived = new byte[totalBytesToReceive];

                // On resume the fresh buffer and zero offset are replaced by the saved ones, and
                // the offset is sent low byte first, so 300 goes out as 0x2C then 0x01.
                if (mSyncStatePrefs.shouldResume(getDevice().getAddress(), dataType2Sync)) {

                    totalBytesReceived = mSyncStatePrefs.getBytesSynced(getDevice().getAddress(), dataType2Sync);
                    totalDataReceived = mSyncStatePrefs.getDataSynced(getDevice().getAddress(), dataType2Sync);

                    Log.d(TAG, "Will resume sync. Bytes synced: " + totalBytesReceived + ", Total: " + totalBytesExpected);
                    // resume request with the offset already received (little endian)
                    byte[] cmnd =
                            new byte[]{
                                    (byte) -15,
                                    (byte) 5,
                                    (byte) 3,
                                    (byte) (totalBytesReceived & 0xFF),
                                    (byte) ((totalBytesReceived & 0xFF00) >> 8)
                            };
                    write(cmnd);
                } else {

                    totalBytesReceived = 0;

                    Log.d(TAG, "Will start syncing: Bytes to sync: " + totalBytesExpected);
                    write((byte) -15, (byte) 5, (byte) 2, dataType2Sync);
                }

                // Saved state is cleared on both paths once the size is handled; stop() writes it
                // again if this run is cut short.
                mSyncStatePrefs.reset(getDevice().getAddress(), dataType);
                startTimer(10000);
                break;

            // a chunk of the announced size follows
            case 5:
                mState = TaskState.SYNCING;
                chunkBytesReceived = 0;
                // The chunk length is little endian like the total size, and the timer scales with
                // it at 100 per byte, so a 200-byte chunk gets 20000.
                chunkDataReceived = new byte[(data[3] & 0xFF) + ((data[4] & 0xFF) << 8)];

                chunkBytesExpected = chunkDataReceived.length;

                Log.d(TAG, "Chunk Bytes Expected: " + chunkBytesExpected);
                startTimer(chunkBytesExpected * 100);
                break;

            // chunk finished
            case 6:
                stopTimer();
                // A chunk is accepted only if its byte count matches the announcement, both
                // buffers exist and it fits in the space left in the total buffer.
                boolean successful = chunkBytesExpected == chunkBytesReceived
                        && chunkDataReceived != null
                        && totalDataReceived != null
                        && totalBytesReceived >= 0
                        && chunkBytesReceived <= totalDataReceived.length - totalBytesReceived;

                Log.d(TAG, "Chunk Bytes Received. Success: " + successful);

                if (successful) {
                    System.arraycopy(chunkDataReceived, 0, totalDataReceived, totalBytesReceived, chunkBytesReceived);
                    totalBytesReceived += chunkBytesReceived;
                    EventBus.postEvent("trigger.event.findster.task.updated", this);
                }

                // Reply of type 1 with status 0 for accepted or 1 for rejected; a rejected chunk
                // leaves totalBytesReceived unchanged.
                write((byte) -15, (byte) 1,
                        (byte) ((successful) ? 0 : 1),
                        (byte) 5, (byte) 6);

                break;

            // sync complete
            case 4:
                // Only a full transfer is parsed. Parsing, the final ack and the database work run
                // on the thread pool, while setCompleted runs at once, so COMPLETED is posted
                // before the data is stored.
                if (totalBytesExpected == totalBytesReceived) {
                    new AsyncTask() {
                        @Override
                        protected Object doInBackground(Object[] params) {
                            List<ActivitySummaryData> entriesList = parseDataAndStore(totalDataReceived);

                            write((byte) -15, (byte) 1,
                                    (byte) 0,
                                    (byte) 5, (byte) 4);

                            populateOndTable(entriesList);
                            return null;
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    setCompleted();
                } else {
                    // Data is missing, so the end command gets status 1.
                    setFailed("data is missing");
                    write((byte) -15, (byte) 1,
                            (byte) 1,
                            (byte) 5, (byte) 4);
                }
                break;

            default:
                break;
        }
    }

    protected void processAckNack(byte[] data) {
        // Status 1 marks a nack; acks with status 0 are ignored.
        if (data[2] == 1) {
            byte which = data[3];
            byte what = data[4];

            // a nack for the resume command falls back to a full sync
            if (which == 5 && what == 3) {
                logError("Resume failed. Will start a new sync");

                totalBytesReceived = 0;
                // Starts from an empty buffer of the announced size and asks again for the same
                // data type from offset zero.
                totalDataReceived = new byte[totalBytesExpected];

                write((byte) -15, (byte) 5, (byte) 2, (byte) dataType);
            } else {
                setFailed("fail from device");
            }
        }
    }

    /**
     * Walks the buffer frame by frame, moving the index by each frame's size; data frames use the
     * last header for their epoch. An unknown tag or a frame that throws ends the parse and
     * returns the still-empty list, so nothing is stored from a bad buffer.
     */
    public List<ActivitySummaryData> parseDataAndStore(byte[] data) {

        List<FrameData> framesData = new ArrayList<>();
        List<ActivitySummaryData> summary = new ArrayList<>();
        FrameHeader frameHeader = null;

        int index = 0;
        while (index < data.length) {
            Frame frame = null;
            switch (data[index]) {
                // header frame tag (0xAA)
                case -86:
                    try {
                        frame = frameHeader = new FrameHeader(data);
                    } catch (Exception e) {
                        Log.e(TAG, e);
                        return summary;
                    }
                    break;
                // data frame tag (0xCC)
                case -52:
                    try {
                        frame = new FrameData(data, index, frameHeader);
                        framesData.add((FrameData) frame);
                    } catch (Exception e) {
                        Log.e(TAG, e);
                        return summary;
                    }
                    break;
                default:
                    logError("invalid frame tag");
                    return summary;
            }
            index += frame.getSize();
            Log.d(TAG, frame.toString());
        }


        for (FrameData frameData : framesData) {
            ActivitySummaryData item = new ActivitySummaryData((Beacon) getDevice());
            // Start time in seconds is the header epoch plus the frame's offset.
            item.setSeconds(frameHeader.getEpoch() + frameData.getDiff());
            item.setPaws(frameData.getPaws());
            item.setLevelFromInt(frameData.getActivityResume());

            int[] rawActivity = frameData.getActivityRaw();
            ActivityRawData[] activityRawData = new ActivityRawData[rawActivity.length];

            int resting = 0;
            int active = 0;
            int excited = 0;

            // each raw sample covers 15 seconds
            for (int i = 0; i < rawActivity.length; i++) {
                // With an item at 1000 s, sample 2 is stamped 1030 s. Each sample adds 15 s to its
                // level's total, so four resting samples give 60 s resting, and other levels add
                // nothing.
                activityRawData[i] = new ActivityRawData(item.getSeconds() + i * 15, rawActivity[i]);
                switch (activityRawData[i].getLevel()) {
                    case RESTING:
                        resting += 15;
                        break;
                    case ACTIVE:
                        active += 15;
                        break;
                    case EXCITED:
                        excited +=15;
                        break;
                }
            }

            item.setTimeResting(resting);
            item.setTimeActive(active);
            item.setTimeExited(excited);
            item.setRawData(activityRawData);

            // Store the data to the database
            if(activitySummaryDataManager.create(item)) {
                summary.add(item);
            }

            Log.d(TAG, item.toString());
        }

        return summary;
    }

    /**
     * Adds one history entry per summary and groups the entries by day, creating a day record the
     * first time each day appears in this run. If the last summary falls on today, today's entries
     * are turned into an ActivityData, added to any stored total for today, and both records are
     * saved.
     */
    public void populateOndTable(List<ActivitySummaryData> summaryData) {

        HistoryManager historyManager = Injector.getDependency(Injector.getApplicationContext(), HistoryManager.class);
        HistoryEntryManager historyEntryManager = Injector.getDependency(Injector.getApplicationContext(), HistoryEntryManager.class);

        Map<String, List<HistoryEntry>> entriesCache = new HashMap<>();
        ActivitySummaryData lastSummary = null;
        for (ActivitySummaryData activitySummaryData : summaryData) {
            // Seconds are turned into milliseconds for Date, and the level is stored by ordinal.
            HistoryEntry historyEntry = historyEntryManager.addEntry(activitySummaryData.torsaTia(),
                    new Date(activitySummaryData.getSeconds() * 1000l), activitySummaryData.getPaws(), activitySummaryData.getLevel().ordinal(), true);
            lastSummary = activitySummaryData;

            if (historyEntry != null) {
                // The day key comes from the entry's own timestamp, so entries that addEntry
                // rejects are neither grouped nor given a day record.
                String day = dayFormat.format(historyEntry.getTimestamp());
                if (!entriesCache.containsKey(day)) {
                    entriesCache.put(day, new ArrayList<HistoryEntry>());
                    historyManager.createEntry(activitySummaryData.torsaTia(), historyEntry.getTimestamp());
                }

                entriesCache.get(day).add(historyEntry);
            }
        }

        if (lastSummary != null) {
            String lastDay = dayFormat.format(new Date(lastSummary.getSeconds() * 1000l));
            // The last summary in list order decides whether today's totals are updated, and it is
            // compared with the current date in the same format.
            if (lastDay.equals(dayFormat.format(new Date()))) {
                ActivityDataManager activityDataManager = Injector.getDependency(Injector.getApplicationContext(), ActivityDataManager.class);
                ActivityData data = activityDataManager.processEntries(lastSummary.torsaTia(), entriesCache.get(lastDay));
                if (data != null) {
                    Log.d(TAG, "Processed Data: " + data.toString());

                    data.setSource(ActivityData.Source.OFFLINE_DATA);
                    data.setPeriod(ActivityData.Period.UNDEFINED);

                    ActivityData todaysData = activityDataManager.getActivityForDay(lastSummary.torsaTia(), lastDay);
                    if (todaysData == null) {
                        // With no stored record for today, a new one spans the processed data's
                        // start and end.
                        todaysData = new ActivityData(lastSummary.torsaTia(), data.getStatTs(), data.getEndTs());
                    }

                    ActivityData total = activityDataManager.sumActivity(todaysData, data);

                    // Both the summed daily total and the offline-only record are saved.
                    activityDataManager.createOrUpdate(total);
                    activityDataManager.createOrUpdate(data);

                    Log.d(TAG, "Today's Data: " + total.toString());
                }
            }
        }
    }


    private void setCompleted() {
        Log.d(TAG, "Task completed");
        // Unregistering stops the device's later notifications from reaching this task.
        mGattManager.removeCharacteristicChangeListener(this);

        mState = TaskState.COMPLETED;
        EventBus.postEvent("trigger.event.findster.task.finished", this);
        trackEvent("success", null);
    }

    /**
     * Stops the timer, detaches from notifications, moves to ERROR and reports the reason to the
     * event bus and analytics.
     */
    protected void setFailed(String reason) {
        logError("Task failed: " + reason);
        stopTimer();

        mGattManager.removeCharacteristicChangeListener(this);

        mState = TaskState.ERROR;
        EventBus.postEvent("trigger.event.findster.task.error", this);
        trackEvent("failure", reason);
    }

    /**
     * Every command goes to the activity write characteristic through the GattManager queue, with
     * this task as the write callback.
     */
    protected void write(byte... data) {
        mGattManager.queue(new GattCharacteristicWriteOperation(mBluetoothDevice,
                SensorTrinity.ACTIVITY.getServiceUUID(),
                SensorTrinity.ACTIVITY.getWriteUUID(),
                data, this));
    }

    /**
     * Looks up the stored beacon by address to attach to the event, and adds an error property
     * only when a reason is given.
     */
    private void trackEvent(String result, String description) {
        Beacon device = Injector.getDependency(Injector.getApplicationContext(), BeaconDataManager.class)
                .getBeaconByAddress(getDevice().getAddress());

        AnalyticsBuilder builder = new AnalyticsBuilder("")
                .setCategory("offline_activity_sync")
                .setAction(result)
                .setProperty("version", "v2")
                .setProperty("device", device);

        if (description != null) {
            builder.setProperty("error", description);
        }

        AnalyticsTrackers.getInstance().trackEvent(builder.get());
    }

    private void logError(String error) {
        Log.e(TAG, "Error: " + error);
    }

}
