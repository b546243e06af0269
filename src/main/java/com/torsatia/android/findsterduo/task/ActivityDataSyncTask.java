/*
 * Downloads stored activity samples from a Bluetooth device over GATT and saves them as history
 * entries and a daily activity total. start registers characteristic listeners, checks the stored
 * beacon and writes an upload request. onCharacteristicChanged then handles the device's replies:
 * an ACK header sets the start time and sample length, data chunks fill a fixed buffer, and DONE
 * triggers setCompleted, which confirms to the device and runs processData in the background.
 * processData splits the buffer into six-byte segments, stores the in-range ones grouped by day
 * and sums the last day into ActivityData. Failure paths go through setFailed, and state changes
 * are posted on the event bus.
 */
package com.torsatia.android.findsterduo.task;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.analytics.AnalyticsBuilder;
import com.torsatia.android.findsterduo.analytics.AnalyticsTrackers;
import com.torsatia.android.findsterduo.bluetooth.SensorTrinity;
import com.torsatia.android.findsterduo.bluetooth.gatt.GattManager;
import com.torsatia.android.findsterduo.bluetooth.gatt.operation.GattCharacteristicWriteOperation;
import com.torsatia.android.findsterduo.controller.BluetoothMainController;
import com.torsatia.android.findsterduo.data.local.ActivityData;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.data.local.HistoryEntry;
import com.torsatia.android.findsterduo.interfaces.BluetoohFindsterDevice;
import com.torsatia.android.findsterduo.logging.Log;
import com.torsatia.android.findsterduo.manager.ActivityDataManager;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;
import com.torsatia.android.findsterduo.manager.HistoryEntryManager;
import com.torsatia.android.findsterduo.manager.HistoryManager;
import com.torsatia.android.findsterduo.utils.ByteUtils;
import com.torsatia.android.findsterduo.utils.ResourceUtils;
import com.torsatia.android.findsterduo.utils.TaskState;
import com.torsatia.android.findsterduo.utils.TaskType;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.droidparts.Injector;
import org.droidparts.bus.EventBus;

public class ActivityDataSyncTask extends FindsterTask implements GattManager.CharacteristicChangeListener {

    /**
     * Each record is six bytes: a 16-bit delta, a 16-bit paw count, a level byte and a reserved
     * byte, read by ActivityDataSegment.
     */
    private static final int BYTES_PER_SEGMENT = 6;

    /**
     * Fixed pattern and US locale, so day keys have the same form whatever the device locale.
     */
    private final DateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    private TaskState mState;
    private byte[] mData;
    /**
     * numBytesReceived never exceeds mData.length, which processData relies on when it reads whole
     * segments.
     */
    private int numBytesReceived, numBytesExpected;
    private boolean syncComplete;
    /**
     * Both stay null until an ACK header is parsed; setCompleted refuses to process data without
     * them.
     */
    private Long mStartTimestamp = null;
    private Integer mMinutesSample = null;

    private List<ActivityDataSegment> mSegments;

    public ActivityDataSyncTask(BluetoohFindsterDevice device, GattManager gattManager, int numberOfEntries) {
        super(device, gattManager);
        // Integer division runs first: 80 entries give 80 / 8 = 10 segments, or 60 bytes; fewer
        // than 8 entries give a zero-length buffer, and getProgress then reports 0.
        this.numBytesExpected = numberOfEntries / 8 * BYTES_PER_SEGMENT;
        this.mData = new byte[numBytesExpected];
        this.numBytesReceived = 0;
        this.syncComplete = false;

        mSegments = new ArrayList<>();
        mState = TaskState.WAITING;

        // Announced at construction, before start, while the state is WAITING.
        EventBus.postEvent("trigger.event.findster.task.available", this);
    }

    @Override
    public void start() {
        Log.d(TAG, "Sync Start - Device: " + mDevice.getAddress());
        mState = TaskState.STARTED;

        EventBus.postEvent("trigger.event.findster.task.started", this);
        // Listeners are registered before the request is written, so the device's replies on these
        // characteristics reach this task.
        mGattManager.addCharacteristicChangeListener(SensorTrinity.COMM.getDataUUID(), this);
        mGattManager.addCharacteristicChangeListener(SensorTrinity.ACTIVITY.getWriteUUID(), this);
        mGattManager.addCharacteristicChangeListener(SensorTrinity.ACTIVITY.getDataUUID(), this);

        Context c = Injector.getApplicationContext();
        BeaconDataManager beaconDataManager = Injector.getDependency(c, BeaconDataManager.class);
        Beacon beacon = beaconDataManager.getBeaconByAddress(mDevice.getAddress());

        // A missing beacon record fails at once; skipacknack is false, so setFailed still writes
        // the error byte to the device.
        if(beacon == null) {
            setFailed("Findster null", false);
        }else if(beacon.isChargingMode()) {
            // In charging mode no request is sent; the task fails after 3000 ms instead, and the
            // one-shot Timer cancels itself to end its thread.
            final Timer chargingTimer = new Timer();
            chargingTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    chargingTimer.cancel();
                    setFailed(ResourceUtils.getString(R.string.assist_now_device_charging_mode), false);
                }
            }, 3000);
        }else {
            // The request goes to the ACTIVITY write characteristic, and the device's control
            // replies arrive on that same characteristic in onCharacteristicChanged.
            mGattManager.queue(new GattCharacteristicWriteOperation(BluetoothMainController.instance().getTrinityController().getBluetoothDevice(mDevice.getAddress()), SensorTrinity.ACTIVITY.getServiceUUID(), SensorTrinity.ACTIVITY.getWriteUUID(), new byte[]{ACTIVITY_DATA_UPLOAD_REQUEST, 2}, null));
            startTimer(10000);
        }
    }

    @Override
    public void stop(String message) {
        // skipacknack is true, so an external stop writes nothing to the device.
        setFailed(message, true);
    }

    @Override
    public synchronized void onCharacteristicChanged(String device, BluetoothGattCharacteristic characteristic) {
        // The GattManager may serve several devices, so notifications from any other address are
        // ignored.
        if (!device.equals(mDevice.getAddress())) {
            return;
        }
        final UUID uuid = characteristic.getUuid();
        final byte[] data = characteristic.getValue();

        if (uuid.equals(SensorTrinity.ACTIVITY.getWriteUUID())) {
            Log.d(TAG, "Activity Control - " + ByteUtils.byteArrayToHexString(data) + ", Device: " + device);
            // Control replies are keyed on their first byte; codes without a case are ignored.
            switch (data[0]) {
                case ACTIVITY_DATA_UPLOAD_REQUEST_ACK:
                    Log.d(TAG, "Activity Upload Request ACK");
                    // The ACK carries the header that initialize reads from bytes 1 to 5, so it
                    // must come before DONE for setCompleted to succeed.
                    initialize(data);
                    startTimer(10000);
                    break;

                case ACTIVITY_DATA_UPLOAD_REQUEST_NOT_ACK:
                    Log.d(TAG, "Activity Upload Request NOT ACK");
                    setFailed("Not Ack", false);
                    break;

                case ACTIVITY_DATA_UPLOAD_REQUEST_DONE:
                    Log.d(TAG, "Activity Upload DONE");
                    setCompleted();
                    break;

                case ACTIVITY_DATA_UPLOAD_REQUEST_INTERRUPT:
                    Log.d(TAG, "Activity Interrupt");
                    // The interrupt comes from the device, so no error byte is written back.
                    setFailed("Activity Interrupt", true);
                    break;
            }
        } else if (uuid.equals(SensorTrinity.ACTIVITY.getDataUUID())) {
            mState = TaskState.SYNCING;
            Log.d(TAG, "Activity Data - Index: " + numBytesReceived);
            Log.d(TAG, "Activity Data - " + ByteUtils.byteArrayToHexString(data) + ", Device: " + device);
            // Copies at most the space left and drops any extra bytes: with 54 of 60 bytes filled,
            // a 20-byte chunk copies only 6.
            int bytesProcessed = Math.min(data.length, mData.length - numBytesReceived);
            System.arraycopy(data, 0, mData, numBytesReceived, bytesProcessed);
            numBytesReceived += bytesProcessed;
            startTimer(10000);

            // Each chunk posts an update, which SyncActivityService turns into a progress
            // notification.
            EventBus.postEvent("trigger.event.findster.task.updated", this);
        } else if (uuid.equals(SensorTrinity.COMM.getDataUUID())) {
            // A charging notice on the COMM characteristic ends the sync, even in the middle of a
            // transfer.
            if(data[0] == SENSOR_CHARGING_MODE_PAYLOAD) {
                setFailed(ResourceUtils.getString(R.string.assist_now_device_charging_mode), false);
            }
        }
    }

    @Override
    public int getProgress() {
        if (this.numBytesExpected == 0) {
            return 0;
        } else {
            // Integer percent: 54 received of 60 expected gives 5400 / 60 = 90.
            return this.numBytesReceived * 100 / this.numBytesExpected;
        }
    }

    @Override
    public String getMessage() {
        // States without a case, such as WAITING and STARTED, fall through to the last return;
        // SyncActivityService shows this text in its notification.
        switch (mState) {
            case SYNCING:
                return "Syncing " + ((Beacon) mDevice).getNameWithSufix() + " Data";
            case COMPLETED:
                return "Syncing complete";
            case ERROR:
                return "";
        }

        return "Waiting for device";
    }

    @Override
    public TaskState getState() {
        return mState;
    }

    @Override
    public TaskType getTaskType() {
        return TaskType.ACTIVITY_SYNC;
    }

    private void initialize(byte[] data) {

        // Bytes 1 to 4 form a big-endian unsigned 32-bit count of seconds; masking with 0xFFL
        // prevents sign extension, so a byte 0x80 in data[1] adds 128 << 24 instead of a negative
        // value.
        long ts = (data[1] & 0xFFL) << 24 | (data[2] & 0xFFL) << 16 | (data[3] & 0xFFL) << 8 | (data[4] & 0xFFL);

        this.mStartTimestamp = ts * 1000;
        // Byte 5 gives the minutes per sample, 0 to 255.
        this.mMinutesSample = data[5] & 0xFF;

        Log.d(TAG, "Start Timestamp: " + new Date(mStartTimestamp) + " (" + mStartTimestamp + "), Time sample: " + mMinutesSample + ", Total Bytes: " + mData.length + ", Segments Expected: " + mData.length / BYTES_PER_SEGMENT);
    }

    private void setCompleted() {
        // The listener is removed first, so no further data or control bytes change the buffer
        // after DONE.
        mGattManager.removeCharacteristicChangeListener(this);

        startTimer(0);
        // Guards ActivityDataSegment, which unboxes both fields; only an ACK sets them.
        if (mStartTimestamp == null || mMinutesSample == null) {
            setFailed("Start Timestamp or Min Sample can't be null", false);
            return;
        }
        // Confirms the download to the device. Processing starts only if that write reports
        // success, and it runs on the thread pool, off the thread that delivers the write result.
        mGattManager.queue(new GattCharacteristicWriteOperation(BluetoothMainController.instance().getTrinityController().getBluetoothDevice(mDevice.getAddress()), SensorTrinity.ACTIVITY.getServiceUUID(), SensorTrinity.ACTIVITY.getWriteUUID(), new byte[]{ACTIVITY_DATA_UPLOAD_REQUEST_DONE2}, (operation, status, code) -> {
            // 0 is the GATT success status
            if (status == 0) {
                new AsyncTask() {
                    @Override
                    protected Object doInBackground(Object[] params) {
                        processData();
                        return null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                setFailed("Can't confirm download", false);
            }
        }));
    }

    final void processData() {
        // Set first, so a setFailed call that arrives during processing, such as from stop,
        // returns after startTimer(0) without posting an error.
        syncComplete = true;
        // Steps by six bytes. mData.length is a multiple of 6 and caps numBytesReceived, so a
        // partial last chunk still reads a full segment: with 50 bytes received, i = 48 reads
        // bytes 48 to 53, the last four still zero.
        for (int i = 0; i < this.numBytesReceived; i += 6) {
            ActivityDataSegment segment = new ActivityDataSegment(mData, i);
            mSegments.add(segment);
        }

        Context c = Injector.getApplicationContext();
        BeaconDataManager beaconDataManager = Injector.getDependency(c, BeaconDataManager.class);
        HistoryManager historyManager = Injector.getDependency(c, HistoryManager.class);
        HistoryEntryManager historyEntryManager = Injector.getDependency(c, HistoryEntryManager.class);

        Beacon beacon = beaconDataManager.getBeaconByAddress(mDevice.getAddress());
        List<ActivityDataSegment> segments = mSegments;


        int invalid = 0;
        Map<String, List<HistoryEntry>> entriesPerDay = new HashMap<>();

        Date startDate = new Date(mStartTimestamp);
        Date today = new Date();

        ActivityDataSegment lastSegment = null;

        for (ActivityDataSegment segment : segments) {
            // Segments dated before the device's start timestamp or after the current time are
            // counted as invalid and stored nowhere.
            if (startDate.compareTo(segment.getTime()) > 0 || today.compareTo(segment.getTime()) < 0) {
                invalid++;
                continue;
            }

            // addEntry may return null; such a segment is left out of the day groups but still
            // becomes lastSegment.
            HistoryEntry historyEntry = historyEntryManager.addEntry(beacon, segment.getTime(), segment.getPaws(), segment.getLevel(), false);

            if (historyEntry != null) {
                // historyManager.createEntry runs once per day, at that day's first stored entry.
                if (!entriesPerDay.containsKey(segment.getDay())) {
                    entriesPerDay.put(segment.getDay(), new ArrayList<>());
                    historyManager.createEntry(beacon, segment.getTime());
                }

                entriesPerDay.get(segment.getDay()).add(historyEntry);
            }

            lastSegment = segment;
        }

        Log.d(TAG, "Bytes: " + numBytesReceived + "/" + mData.length + ", Segments: " + mSegments.size() + ", Invalid: " + invalid);

        // Earlier days keep only their history entries; the aggregate is built from the day of the
        // last in-range segment.
        if (lastSegment != null) {
            ActivityDataManager dataManager = Injector.getDependency(c, ActivityDataManager.class);
            // Only process last day
            ActivityData data = dataManager.processEntries(beacon, entriesPerDay.get(lastSegment.getDay()));

            if (data != null) {
                Log.d(TAG, "Processed Data: " + data.toString());

                data.setSource(ActivityData.Source.OFFLINE_DATA);
                data.setPeriod(ActivityData.Period.UNDEFINED);

                // The stored day record, or a new one spanning the fresh result's start and end,
                // is summed with the fresh result; both the sum and the fresh result are saved.
                ActivityData activityData = dataManager.getActivityForDay(beacon, lastSegment.getDay());

                if (activityData == null) {
                    activityData = new ActivityData(beacon, data.getStatTs(), data.getEndTs());
                }

                ActivityData finalData = dataManager.sumActivity(activityData, data);

                dataManager.createOrUpdate(finalData);
                dataManager.createOrUpdate(data);

                Log.d(TAG, "Final Data: " + finalData.toString());
            }
        }

        // entriesPerDay.size() counts the days that have at least one stored entry.
        trackEvent("success", invalid, null, entriesPerDay.size());

        // State and events come last, so listeners see COMPLETED only after all database writes.
        mState = TaskState.COMPLETED;
        EventBus.postEvent("trigger.event.findster.task.finished", this);
        EventBus.postEvent("trigger.event.findster.statistics_updated", beacon);
    }

    private void setFailed(String error, boolean skipacknack) {
        // startTimer(0) runs before the syncComplete check, so it happens even when the failure is
        // otherwise ignored once processing has begun.
        startTimer(0);
        if (syncComplete) {
            return;
        }
        // Writes the ERROR byte to the device unless the failure came from the device's interrupt
        // or from an external stop.
        if (!skipacknack) {
            mGattManager.queue(new GattCharacteristicWriteOperation(BluetoothMainController.instance().getTrinityController().getBluetoothDevice(mDevice.getAddress()), SensorTrinity.ACTIVITY.getServiceUUID(), SensorTrinity.ACTIVITY.getWriteUUID(), new byte[]{ACTIVITY_DATA_UPLOAD_REQUEST_ERROR}, null));
        }
        mGattManager.removeCharacteristicChangeListener(this);

        Log.e(TAG, "Failed: " + error + ", Device: " + mDevice.getAddress());

        mState = TaskState.ERROR;
        EventBus.postEvent("trigger.event.findster.task.error", this);
        // Failure analytics pass -1 for counts that don't apply; only the error text is added to
        // the event.
        trackEvent("failure", -1, error, -1);
    }

    private void trackEvent(String action, int invalidSegments, String error, int numberOfDays) {
        // Count properties are added only for success; error is added whenever it is non-empty.
        AnalyticsBuilder b = new AnalyticsBuilder("").setCategory("offline_activity_sync").setAction(action);
        if (action.equals("success")) {
            b.setProperty("invalid_segments", invalidSegments);
            b.setProperty("num_days", numberOfDays);
            b.setProperty("num_segments", mSegments.size());
            b.setProperty("bytes_received", numBytesReceived);
            b.setProperty("bytes_expected", numBytesExpected);
        }
        if (!TextUtils.isEmpty(error)) {
            b.setProperty("error", error);
        }

        AnalyticsTrackers.getInstance().trackEvent(b.get());
    }

    static final byte ACTIVITY_DATA_UPLOAD_REQUEST = (byte) 0x9A;
    static final byte ACTIVITY_DATA_UPLOAD_REQUEST_ACK = (byte) 0x9B;
    static final byte ACTIVITY_DATA_UPLOAD_REQUEST_NOT_ACK = (byte) 0x9C;
    static final byte ACTIVITY_DATA_UPLOAD_REQUEST_DONE = (byte) 0x9D;
    static final byte ACTIVITY_DATA_UPLOAD_REQUEST_DONE2 = (byte) 0x91;
    static final byte ACTIVITY_DATA_UPLOAD_REQUEST_ERROR = (byte) 0x92;
    static final byte ACTIVITY_DATA_UPLOAD_REQUEST_INTERRUPT = (byte) 0x9E;
    static final byte SENSOR_CHARGING_MODE_PAYLOAD = (byte) 0xA3;


    private class ActivityDataSegment {
        long delta;
        int paws, level, reserved;
        Date time;

        String day;

        private ActivityDataSegment(byte[] data, int index) {
            // Delta and paws are little-endian, low byte first: bytes 0C 00 give delta 12.
            this.delta = ((data[index + 1] & 0xFF) << 8) | (data[index] & 0xFF);
            this.paws = ((data[index + 3] & 0xFF) << 8) | (data[index + 2] & 0xFF);
            this.level = data[index + 4] & 0xFF;
            this.reserved = data[index + 5] & 0xFF;

            // Cap implausibly high paw counts for the sample window
            if (paws > 300 * mMinutesSample) {
                // With 5-minute samples the limit is 1500, so a count of 1600 paws becomes 1.
                paws = 1;
            }

            // The level byte read above is replaced: any paws give level 1, none give 0.
            this.level = this.paws > 0 ? 1 : 0;

            // delta counts sample periods after the start: delta 12 with 5-minute samples is 12 *
            // 60000 * 5 = 3,600,000 ms, one hour after mStartTimestamp. delta is a long, so the
            // product is computed without int overflow.
            time = new Date(
                    mStartTimestamp + (delta * 60000 * mMinutesSample));

            // The day key is formatted in the default time zone and groups entries in processData.
            day = dayFormat.format(time);

            String bytes = ByteUtils.byteArrayToHexString(new byte[]{data[index],
                    data[index + 1],
                    data[index + 2],
                    data[index + 3],
                    data[index + 4],
                    data[index + 5]});

            Log.d(TAG, bytes + " - " + toString());
        }

        public int getPaws() {
            return paws;
        }

        public int getLevel() {
            return level;
        }

        public Date getTime() {
            return time;
        }

        public String getDay() {
            return day;
        }

        @Override
        public String toString() {
            return "Delta: " + delta + " (" + getTime() + ")" +
                    ", Paws: " + paws +
                    ", Level: " + level +
                    ", Reserved: " + reserved;
        }
    }

}
