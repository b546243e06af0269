/*
 * Represents a guardian device as a DroidParts entity in the hub table and implements the app's
 * Bluetooth device interface on top of it. Most setters skip unchanged input, stamp mUpdatedAt and
 * write the object back through update(), which looks up HubDataManager on each call and passes
 * true only for serial and firmware changes. setConnectivity and setBattery also report state
 * changes, posting EventBus events and sending analytics through trackEvent before the write. Two
 * hubs count as equal when their Bluetooth addresses match.
 */
package com.torsatia.android.findsterduo.data.local;

import android.text.TextUtils;

import com.torsatia.android.findsterduo.analytics.AnalyticsBuilder;
import com.torsatia.android.findsterduo.analytics.AnalyticsTrackers;
import com.torsatia.android.findsterduo.interfaces.BluetoohFindsterDevice;
import com.torsatia.android.findsterduo.manager.HubDataManager;
import com.torsatia.android.findsterduo.utils.ByteUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.droidparts.Injector;
import org.droidparts.annotation.sql.Column;
import org.droidparts.annotation.sql.Table;
import org.droidparts.bus.EventBus;
import org.droidparts.model.Entity;

/**
 * Object for a Hub device.
 */

@Table(name = "hub")
public class Hub extends Entity implements BluetoohFindsterDevice {

    /**
     * Event key for guardian notification
     */
    public static final String EVENT_HUB_CONNECTED = "trigger.event.notification.guardian_connected";

    /**
     * Event key for guardian notification
     */
    public static final String EVENT_HUB_DISCONNECTED = "trigger.event.notification.guardian_disconnected";

    /**
     * The remote id for the server
     */
    @Column(name = "remote_id")
    public long mRemoteID = -1;

    /**
     * The bluetooth address of the device
     */
    @Column(name = "address")
    public String mAddress = "";

    /**
     * The bluetooth key for the device
     */
    @Column(name = "key")
    public String mKey = "";

    /**
     * The date of the last update
     */
    @Column(name = "updated_at")
    public Date mUpdatedAt = new Date();


    /**
     * Set this to true to remove the hub
     */
    @Column(name = "deleted")
    public boolean deleted = false;

    /**
     * Unique ID
     */
    @Column(name = "uid")
    public String uid = UUID.randomUUID().toString();

    /**
     * The hardware battery_profile number
     */
    @Column(name = "battery_profile", nullable = true)
    private Integer mBatteryProfile;

    /**
     * The version of the firmware
     */
    @Column(name = "version")
    public String mFwVersion = "";


    /**
     * The build number of the firmware
     */
    @Column(name = "b_number", nullable = true)
    public Integer mFwBuildNumber = null;

    /**
     * The serial number of the hub
     */
    @Column(name = "serial", nullable = true)
    public String mSerial;

    /**
     * The model of the hub
     */
    @Column(name = "model")
    public int mModel = 0;


    /**
     * The network ID of the hub
     */
    @Column(name = "network")
    public long mNetworkId = -1;

    /**
     * The battery percent for the hub
     */
    @Column(name = "battery")
    public int mBattery = -1;

    /**
     * The RSSI signal for the hub
     */
    @Column(name = "rssi")
    public int mRSSI = -1;


    /**
     * The connectivity state of the hub
     */
    @Column(name = "connectivity")
    public int mConnectivity = 0;

    @Override
    public long getRemoteId() {
        return mRemoteID;
    }

    @Override
    public String getAddress() {
        return mAddress;
    }

    @Override
    public String getBootAddress() {
        // Only model 4 has a separate boot address, formed by adding one to the last byte of the
        // parsed address. Byte arithmetic wraps without carry, so a last byte of 0x1A becomes
        // 0x1B, and 0xFF becomes 0x00 with the byte before it unchanged. Every other model reuses
        // the normal address.
        if (mModel == 4) {
            byte[] macHex = ByteUtils.hexAddressFromString(mAddress);
            /* next bootloader address is +1 */
            macHex[macHex.length - 1] += 1;
            return ByteUtils.getMacFromByteArray(macHex);

        }
        return mAddress;
    }

    @Override
    public String getSecret() {
        return mKey;
    }

    @Override
    public String getFwVersion() {
        return mFwVersion;
    }

    @Override
    public Integer getFwBuildNumber() {
        return mFwBuildNumber;
    }

    @Override
    public String getFwFullVersion() {
        String ver = getFwVersion();
        Integer postfix = getFwBuildNumber();
        // Appends the build number after a dash when one is set: version A with build 45 gives
        // A-45, and a null build returns A alone.
        ver = postfix != null ? ver + "-" + postfix : ver;
        return ver;
    }

    /**
     * Unlike most other setters, this one writes even when the address is unchanged; setKey below
     * does the same.
     */
    public void setAddress(String address) {
        this.mAddress = address;
        mUpdatedAt = new Date();
        update(false);
    }

    public void setKey(String key) {
        this.mKey = key;
        mUpdatedAt = new Date();
        update(false);
    }

    @Override
    public String getSerialNumber() {
        return mSerial;
    }

    @Override
    public void setSerialNumber(String serial) {
        // Empty or null input and an unchanged serial are ignored, so only a real change stamps
        // mUpdatedAt and triggers a forced write.
        if (TextUtils.isEmpty(serial)) {
            return;
        }
        if (serial.equals(this.mSerial)) {
            return;
        }
        this.mSerial = serial;
        mUpdatedAt = new Date();
        update(true);
    }

    @Override
    public void setFwVersion(String version) {
        // Uses the same guard as setSerialNumber.
        if (TextUtils.isEmpty(version)) {
            return;
        }
        if (version.equals(this.mFwVersion)) {
            return;
        }

        this.mFwVersion = version;
        mUpdatedAt = new Date();
        update(true);
    }

    @Override
    public void setFwBuildNumber(Integer postfix) {

        // Only an equal non-null value is skipped, so passing null clears the build number and
        // writes every time, even when it was already null.
        if (postfix != null && postfix.equals(this.mFwBuildNumber)) {
            return;
        }
        this.mFwBuildNumber = postfix;
        mUpdatedAt = new Date();
        update(true);
    }

    @Override
    public void setBatteryProfile(Integer batteryProfile) {
        // Changes only memory: no timestamp and no write.
        this.mBatteryProfile = batteryProfile;
    }

    @Override
    public int getModel() {
        return mModel;
    }

    public void setModel(int model) {
        if (this.mModel == model) {
            return;
        }

        this.mModel = model;
        mUpdatedAt = new Date();
        update(false);
    }

    public int getBattery() {
        return mBattery;
    }

    public void setBattery(int battery) {
        // A repeated value and 0 are both ignored, so a reading of 0 never replaces the stored
        // level.
        if (mBattery == battery) {
            return;
        }
        if (battery == 0) {
            return;
        }
        mBattery = battery;
        // Posts the low-battery event only at 5, 10 and 15: the value must be above 0, below 20
        // and a multiple of 5, so 12 or 20 post nothing.
        if (mBattery > 0
                && mBattery < 20
                && mBattery % 5 == 0
                ) {
            EventBus.postEvent("trigger.event.notification.low_battery", this);
        }
        update(false);
    }


    public void setDisconnected() {
        // Only clears the in-memory state: unlike setConnectivity(0), it posts no event, sends no
        // analytics and does not write the row.
        mConnectivity = 0;

    }

    public void setConnectivity(int conn) {
        // mConnectivity is assigned before the switch, so even the early returns below keep the
        // new value in memory, only without a write.
        int prev = mConnectivity;
        if (prev == conn) {
            return;
        }

        mConnectivity = conn;
        String event = null;

        switch (conn) {
            // 7 and 8 are the values isConnected accepts; reaching either from any other state
            // counts as a connection.
            case 7:
            case 8:
                trackEvent("connected");
                event = EVENT_HUB_CONNECTED;
                break;
            case 9:
                /* clamp the battery reading while in charging mode */
                if (isChargingMode() && mBattery > 100) {
                    mBattery = 100;
                }
                /* continues with the disconnect handling */
            case 0:
                // Moving between 0 and 9 is not a new disconnect, so nothing is tracked, posted or
                // written. Going from 7 to 0 tracks disconnected, and from 8 to 9 tracks
                // turned_off; each is followed by the disconnected event.
                if (prev == 9 || prev == 0)
                    return;
                trackEvent(mConnectivity == 9 ?
                        "turned_off" : "disconnected");
                event = EVENT_HUB_DISCONNECTED;
                break;
            case 10:
                // 10 is the state isConnecting checks; it is kept in memory but neither posted nor
                // written.
                return;
            default:
                break;
        }

        // The event is posted before the write, so listeners run before the row is updated.
        if (event != null) {
            EventBus.postEvent(event, this);
        }
        update(false);
    }

    public int getConnectivity() {
        return mConnectivity;
    }

    public boolean isTurnedOff() {
        return mConnectivity == 9;
    }

    public boolean isConnected() {
        return mConnectivity == 7 ||
                mConnectivity == 8;
    }

    public boolean isConnecting() {
        return mConnectivity == 10;
    }

    public void setRssi(int rssi) {

        // A signal reading sets the state straight to 8 without going through setConnectivity, so
        // no connected event or analytics are sent.
        mRSSI = rssi;
        mConnectivity = 8;
        update(false);

    }

    public int getRssi() {
        return mRSSI;
    }

    public boolean isChargingMode() {
        return mBattery == 254 ||
                mBattery == 255;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
        mUpdatedAt = new Date();
    }

    @Override
    public Integer getBatteryProfile() {
        return mBatteryProfile;
    }

    @Override
    public long getNetworkId() {
        return mNetworkId;
    }

    @Override
    public void setNetworkId(int networkId) {
        if (mNetworkId == (long) networkId) {
            return;
        }

        mNetworkId = (long) networkId;
        update(false);

    }

    @Override
    public byte getDeviceType() {
        return 0;
    }

    @Override
    public Map<String, Object> getDeviceProperties(Map<String, Object> data) {

        // Fills the caller's map when one is given, overwriting these keys, and returns that same
        // map so several property calls can share it; a null argument gets a new HashMap.
        if (data == null) {
            data = new HashMap<>();
        }

        data.put("device_firmware_version", getFwFullVersion());
        data.put("device_serial", getSerialNumber());
        data.put("device_mac", getAddress());
        return data;
    }

    @Override
    public Map<String, Object> getDeviceStateProperties(Map<String, Object> data) {
        if (data == null) {
            data = new HashMap<>();
        }

        data.put("ble_rssi", (Integer) mRSSI);
        data.put("battery_level", (Integer) mBattery);
        // device_mode comes from the battery code through isChargingMode, not from connectivity.
        data.put("device_mode", isChargingMode() ? "charger" : "tracking");
        return data;
    }

    @Override
    public Map<String, Object> getDeviceConnectionProperties(Map<String, Object> data) {
        if (data == null) {
            data = new HashMap<>();
        }
        return data;
    }

    @Override
    public String getFullDescription() {
        return toString();
    }


    private void trackEvent(String action) {
        // Builds one analytics event with the guardian category and this hub as the device
        // property, then hands it to the shared AnalyticsTrackers instance.
        AnalyticsBuilder event = new AnalyticsBuilder("")
                .setCategory("guardian")
                .setAction(action)
                .setProperty("device", this);
        AnalyticsTrackers.getInstance().trackEvent(event.get());

    }

    /**
     * Writes this object to the database through HubDataManager
     *
     * @param forceUpdate passed on to HubDataManager.update
     * @return the result of HubDataManager.update
     */
    private boolean update(boolean forceUpdate) {
        HubDataManager manager = Injector.getDependency(Injector.getApplicationContext(),
                HubDataManager.class);
        return manager.update(this, forceUpdate);

    }

    /**
     * Hubs are equal when their addresses match, whatever their database ids; hashCode follows
     * the address to match.
     */
    @Override
    public boolean equals(Object other) {

        // null check
        if (other == null) {
            return false;
        }

        // reference check
        if (this == other) {
            return true;
        }

        // type check and cast
        if (!(other instanceof Hub)) {
            return false;
        }

        final Hub user = (Hub) other;
        return mAddress.equals(user.getAddress());
    }

    @Override
    public int hashCode() {
        return mAddress != null ? mAddress.hashCode() : 0;
    }

    @Override
    public String toString() {
        // The string leaves out the secret key.
        return "Guardian - Id: " + id + ", Addr: " + mAddress
                + ", Version: " + getFwFullVersion()

                + ", Rid: " + mRemoteID
                + ", Maze: " + mNetworkId
                + ", Serial: " + mSerial
                + ", Deleted: " + deleted
                + ", Uid: " + uid;
    }


    public void keyPressed(int keyType) {
    }


}
