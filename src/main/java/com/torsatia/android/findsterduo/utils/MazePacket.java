package com.torsatia.android.findsterduo.utils;

import com.torsatia.android.findsterduo.TrinityConstants;
import com.torsatia.android.findsterduo.bluetooth.SensorTrinity;
import com.torsatia.android.findsterduo.controller.PhoneController;

import java.util.Date;

/**
 * One BRIDGE record of a collar, heard directly or relayed over the mesh ("maze"). Layout, as
 * SensorTrinity reads it: [0..3] network id (big-endian), [4] type (TrinityConstants
 * APP_MAZE_MSG_TYPE_*), [5] spreading factor, [6] accuracy, [7] low nibble battery (0..15 for
 * 0..100 %), high nibble GPS time left; a POLL (type 0) adds [8..11] latitude and [12..15]
 * longitude (little-endian, 1e-7 degrees; 0 or out of range for no fix), [16] low nibble paws / 10,
 * high nibble activity (0 = resting), [17] radio power.
 */
public class MazePacket {

    private final SensorTrinity sensor;
    private final int networkId;
    private final int type;
    private final LL latLng;
    private final boolean gpsValid;
    private final int activity;
    private final int sf;
    private final int accuracy;
    private final int battery;
    private final int gpsLeft;
    private final int paws;
    private final int power;
    private final Date date = new Date();
    private final LL phoneLL;
    private float bleRssi;

    /**
     * A POLL packet, with position and activity.
     */
    public MazePacket(SensorTrinity sensor, int networkId, LL latLng, boolean gpsValid, int activity, byte sf,
                      int accuracy, int battery, int gpsLeft, int paws, int power) {
        this.sensor = sensor;
        this.networkId = networkId;
        this.type = TrinityConstants.APP_MAZE_MSG_TYPE_POLL;
        this.latLng = latLng;
        this.gpsValid = gpsValid;
        this.activity = activity;
        this.sf = sf;
        this.accuracy = accuracy;
        this.battery = battery;
        this.gpsLeft = gpsLeft;
        this.paws = paws;
        this.power = power;
        PhoneController phone = PhoneController.instance();
        this.phoneLL = phone.isLastValidLocationRecent() ? phone.getLastValidLocation() : null;
    }

    /**
     * A header-only packet (CONF, TELEMETRY, TIMEOUT, BADCHANNEL or CRC): no position, activity,
     * paws or power.
     */
    public MazePacket(SensorTrinity sensor, int networkId, byte type, byte sf, int accuracy, int battery, int gpsLeft) {
        this.sensor = sensor;
        this.networkId = networkId;
        this.type = type;
        this.latLng = null;
        this.gpsValid = false;
        this.activity = 0;
        this.sf = sf;
        this.accuracy = accuracy;
        this.battery = battery;
        this.gpsLeft = gpsLeft;
        this.paws = 0;
        this.power = -1;
        this.phoneLL = null;
    }

    /**
     * The collar's mesh id, as stored on the Beacon (its int value, sign-extended).
     */
    public long getNetwordId() { return networkId; }

    public boolean poll() { return type == TrinityConstants.APP_MAZE_MSG_TYPE_POLL; }

    public boolean timeout() { return type == TrinityConstants.APP_MAZE_MSG_TYPE_TIMEOUT; }

    public boolean crc() { return type == TrinityConstants.APP_MAZE_MSG_TYPE_CRC; }

    /**
     * Whether the packet came over a usable direct Bluetooth link (RSSI between -100 and 0 dBm).
     */
    public boolean ble() { return bleRssi < 0 && bleRssi > -100; }

    public boolean hasFix() { return gpsValid; }

    /**
     * The collar's position accuracy figure; lower is better.
     */
    public int getAccuracy() { return accuracy; }

    public boolean isLocationAccurate(int max) { return gpsValid && accuracy <= max; }

    /**
     * The position; an empty LL when the collar had no fix, null when the packet carries none.
     */
    public LL getLatLng() { return latLng; }

    public int getPaws() { return paws; }

    public int getActivity() { return activity; }

    public int getSF() { return sf; }

    public int getPWR() { return power; }

    /**
     * The packet does not carry the mesh link quality: always -1.
     */
    public int getLqi() { return -1; }

    /**
     * Battery in percent, from the 0..15 nibble.
     */
    public int getBattValue() { return battery * 100 / 15; }

    /**
     * The Beacon connectivity a relayed packet shows: 1 (connected over the mesh) for a POLL.
     */
    public int getConnectivityValue() { return poll() ? 1 : 0; }

    public void setBleRssi(float bleRssi) { this.bleRssi = bleRssi; }

    public float getBleRssi() { return bleRssi; }

    /**
     * The phone's last valid position when the packet arrived, if recent; else null.
     */
    public LL getPhoneLL() { return phoneLL; }

    /**
     * When the packet arrived.
     */
    public Date getDate() { return date; }

    @Override
    public String toString() {
        return "MAZE - " + sensor + " - ID: " + networkId + ", Type: " + type
                + ", LL: " + latLng + ", Fix: " + gpsValid + ", Acc: " + accuracy
                + ", Activity: " + activity + ", Paws: " + paws + ", Batt: " + getBattValue()
                + ", GPS left: " + gpsLeft + ", SF: " + sf + ", PWR: " + power + ", BLE RSSI: " + bleRssi;
    }
}
