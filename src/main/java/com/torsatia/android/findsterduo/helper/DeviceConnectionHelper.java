/*
 * Keeps connection bookkeeping for one device: BLE and maze link flags, access grant state, packet
 * and timeout counters, a Kalman-smoothed RSSI, runs of valid and invalid locations, online assist
 * timing, and a list of bridged packets with drop and reset statistics. Callers report events
 * through the set and increment methods. They then poll the need and retry methods to decide when
 * to read GNSS or activity info and when to retry or trigger assistance. Counters grow until their
 * matching reset method clears them, and a BLE disconnect also resets the filter and the grant.
 * Switching the device mode to 0 from any other mode discards the bridge list and the reset
 * statistics.
 */
package com.torsatia.android.findsterduo.helper;

import com.torsatia.android.findsterduo.bluetooth.filter.KalmanFilter;
import com.torsatia.android.findsterduo.utils.MazePacket;
import com.torsatia.android.findsterduo.utils.VersionUtils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class DeviceConnectionHelper {

    private boolean bleConnected;
    private boolean mazeConnected;
    private boolean granted;
    private int access_timeout;
    private LocationData lastLocation;

    private int total_ble;
    private int count_to_read_gnss_info;
    private int count_to_read_activity_info;
    private int total_maze;
    private int total_tout;
    private int tout;
    private int assist_tries;

    private KalmanFilter filter;
    private int invalid_location;
    private int valid_location;
    private DateTime assist_ts;

    // ========================================
    private List<MazePacket> bridgeList = new ArrayList<>();
    private int currentDeviceMode = 1;
    private int ble_drop_count = 0;

    private int device_reset_count = 0;
    private String device_reset_reason = "";
    // ========================================

    private boolean has_keep_alive, reset_configurations;
    private byte[] last_reset_data = null;

    public DeviceConnectionHelper(String fwversion) {

        // has_keep_alive is set only here, from the firmware version given at construction, and
        // never changes afterwards.
        has_keep_alive = (VersionUtils.compareVersion(fwversion, "1.2") >= 0);
        reset_configurations = false;

        bleConnected = false;
        // The maze link starts as connected, so isDisconnected is false until both links are
        // reported down.
        mazeConnected = true; // we expect both to be open!
        granted = false;
        access_timeout = 0;

        total_ble = 0;
        count_to_read_gnss_info = 0;
        count_to_read_activity_info = 0;
        total_maze = 0;
        total_tout = 0;
        tout = 0;
        assist_tries = 0;

        filter = new KalmanFilter();
        // The filter is seeded with -120 so that the first estimate starts from a weak signal
        // rather than from zero.
        filter.applyFilter(-120d); // assume starting rssi value

        invalid_location = 0;
        valid_location = 0;
        // assist_ts starts at the epoch, so needOnlineAssist returns true until setOnlineAssistTs
        // records a real time.
        assist_ts = new DateTime(0L, DateTimeZone.UTC);
    }

    /**
     * The flags passed here overwrite the defaults set by the chained constructor.
     */
    public DeviceConnectionHelper(boolean bleConnected, boolean mazeConnected, boolean granted, String fwversion) {
        this(fwversion);
        this.bleConnected = bleConnected;
        this.mazeConnected = mazeConnected;
        this.granted = granted;
    }

    public void setBleConnected(boolean h) {
        // reset filter on disconnect
        if (!h) {
            // A disconnect also revokes the grant. assist_tries is cleared on both connect and
            // disconnect.
            filter.reset();
            this.granted = false;
        }
        assist_tries = 0;
        this.bleConnected = h;
    }

    public void setMazeConnected(boolean m) {
        this.mazeConnected = m;
    }

    public boolean isBleConnected() {
        return this.bleConnected;
    }

    public boolean isMazeConnected() {
        return this.mazeConnected;
    }

    public boolean isDisconnected() {
        return ( !this.bleConnected && !this.mazeConnected );
    }

    /**
     * The method returns the filtered estimate, not the raw value passed in.
     */
    public float setRssi(float rssi) {
        return (float) filter.applyFilter(rssi);
    }

    public float getRssi() {
        return (float) filter.getEstimatedRSSI();
    }

    public void setGranted(boolean g) {
        this.granted = g;
        // access_timeout counts consecutive denials. For example, false, false gives 2, and a
        // following true resets it to 0.
        if (g) access_timeout = 0; else access_timeout++;
    }

    public boolean isGranted() {
        return granted;
    }

    public int getAccessTimeout() {
        return access_timeout;
    }

    public void incrementBleCount() {
        total_ble++;
        count_to_read_gnss_info++;
        count_to_read_activity_info++;
        // Any BLE or maze packet ends the current timeout run (tout), while the total counters
        // keep growing.
        tout = 0;
    }

    public int getBleCount() {
        return total_ble;
    }

    public boolean needReadGnssInfo() {
        // This becomes true on the 31st BLE packet since the last resetGnssInfoCounter and stays
        // true until that reset is called.
        return count_to_read_gnss_info > 30;
    }

    public boolean needReadActivityInfo() {
        // This becomes true on the 61st BLE packet since the last resetActivityInfoCounter.
        return count_to_read_activity_info > 60;
    }

    public void incrementMazeCount() {
        total_maze++;
        tout = 0;
    }

    public int getMazeCount() {
        return total_maze;
    }

    public void incrementTimeoutCount() {
        total_tout++;
        tout++;
    }

    public int getTimeoutCount() {
        return total_tout;
    }

    public boolean hasKeepAlive() {
        return has_keep_alive;
    }

    public void incrementAssistError() {
        assist_tries++;
    }

    public boolean retryAssist() {
        // Three failures are allowed: after the third incrementAssistError this returns false
        // until setBleConnected clears the count.
        return assist_tries < 3;
    }

    public void incrementInvalidLocation() {
        // The valid and invalid runs exclude each other, since each increment zeroes the other
        // counter.
        invalid_location++;
        valid_location = 0;
    }

    public void incrementValidLocation() {
        valid_location++;
        invalid_location = 0;
    }

    public void resetGnssInfoCounter() {
        count_to_read_gnss_info = 0;
    }

    public void resetActivityInfoCounter() {
        count_to_read_activity_info = 0;
    }

    public void resetInvalidLocations() {
        invalid_location = 0;
    }

    public void resetValidLocations() {
        valid_location = 0;
    }

    public int getInvalidLocation() {
        return invalid_location;
    }

    public boolean needAutoAssist() {
        // This fires at 10, 20, 30 and so on consecutive invalid locations, never at 0.
        return (invalid_location > 0) && (invalid_location % 10 == 0);
    }

    public boolean needResetConfigurations() {
        return reset_configurations;
    }

    public void setResetConfigurations(boolean r) {
        this.reset_configurations = r;
    }

    public String getStats() {
        return "t_ble: " + total_ble + ", t_maze: " + total_maze + ", tout: " + tout + ", t_tout: " + total_tout;
    }

    public void setLastLocation(LocationData last) {
        this.lastLocation = last;
    }

    public LocationData getLastLocation() {
        return lastLocation;
    }

    public void setOnlineAssistTs(org.joda.time.DateTime ts) {
        this.assist_ts = ts;
    }

    public boolean needOnlineAssist() {
        org.joda.time.DateTime now = new org.joda.time.DateTime(org.joda.time.DateTimeZone.UTC);
        long diff = now.getMillis() - assist_ts.getMillis();
        // 90 * 60 * 1000 is 5,400,000 ms, so the result is true once the last assist is more than
        // 90 minutes old.
        return (diff > 90 * 60 * 1000);
    }

    public void addBridge(MazePacket packet) {
        // set rssi for this packet
        packet.setBleRssi( this.getRssi() );
        bridgeList.add( packet );
    }

    public List<MazePacket> getPacketList() {
        // This returns the live list. After a switch to mode 0 the field points to a new list, so
        // a reference taken earlier no longer sees new packets.
        return bridgeList;
    }

    public void setDeviceMode(int mode) {
        // Only a change into mode 0 clears the statistics. Setting 0 again while already in mode 0
        // keeps them, and since the mode starts at 1, the first setDeviceMode(0) does clear them.
        if ( (mode != this.currentDeviceMode) && (mode == 0) ) {
            // clear all recorded stats
            bridgeList = new ArrayList<>();
            ble_drop_count = 0;
            device_reset_count = 0;
            device_reset_reason = "";
            last_reset_data = null;
        }
        this.currentDeviceMode = mode;
    }

    public void incrementBleDropCount() {
        ble_drop_count++;
    }

    public void updateWakeUpInfo(byte[] bytes, String desc) {
        // On the first call the array is compared with itself, so no reset is counted.
        if (last_reset_data == null) last_reset_data = bytes;
        // check for actual reboot!
        if (bytes.length > 2 && last_reset_data.length > 2) {
            int latest_reset = bytes[2]&0xFF;
            int previous_reset = last_reset_data[2]&0xFF;
            if (latest_reset != previous_reset && latest_reset == 1) {
                // only recording reboot with given reason!
                device_reset_count++;
                device_reset_reason = desc;
            }
        }
        // The array reference is kept as it is, and the next update compares against it.
        last_reset_data = bytes;
    }

    public int getBleDropCount() {
        return ble_drop_count;
    }

    public int getDeviceResetCount() {
        return device_reset_count;
    }

    public String getDeviceResetReason() {
        return device_reset_reason;
    }
}
