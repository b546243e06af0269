/*
 * Holds one timestamped sample for a beacon in the history_entry table: its own location, an
 * activity value, radio readings, and battery and location figures for the guardian and for a
 * second device. Each constructor records the timestamp, derives the yyyy-MM-dd date column from
 * it and sets the uid, which the column requires to be unique. Most setters skip null or -1
 * inputs, so a partly filled reading does not erase values already stored. The plain getters
 * return the raw nullable columns, while the Resolved variants and several boolean getters turn a
 * missing value into a fixed default.
 */
package com.torsatia.android.findsterduo.data.local;

import com.torsatia.android.findsterduo.utils.LL;
import com.torsatia.android.findsterduo.utils.MapUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.droidparts.annotation.sql.Column;
import org.droidparts.annotation.sql.Table;
import org.droidparts.model.Entity;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@Table(name = "history_entry")
public class HistoryEntry extends Entity {

    public HistoryEntry() { }

    public HistoryEntry(Beacon beacon) {
        this(beacon, new Date());
    }

    /**
     * Starts an unsynced entry with a random UUID as its uid. SimpleDateFormat uses the device's
     * default time zone, so the date column follows the local calendar day of the timestamp, not
     * the UTC day.
     */
    public HistoryEntry(Beacon beacon, Date timestamp) {
        this.beacon = beacon;
        this.timestamp = timestamp;
        this.date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(timestamp);
        this.sync = false;
        this.uid = UUID.randomUUID().toString();
    }


    /**
     * Rebuilds an entry from existing values and keeps the given uid instead of generating one; a
     * null synced counts as false.
     */
    public HistoryEntry(Beacon beacon, Date startTime, String uid, Boolean synced) {
        this.beacon = beacon;
        this.timestamp = startTime;
        this.date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(startTime);
        this.sync = synced != null && synced;
        this.uid = uid;
    }

    @Column(name = "beacon")
    private Beacon beacon;

    @Column(name = "activity", nullable = true)
    public Integer activity;

    @Column(name = "timestamp")
    public Date timestamp;


    @Column(name = "date")
    public String date;

    @Column(name = "latitude", nullable = true)
    public Double latitude;

    @Column(name = "longitude", nullable = true)
    public Double longitude;

    @Column(name = "from_offline", nullable = true)
    public Boolean from_offline;

    @Column(name = "sync")
    public Boolean sync;

    @Column(name = "uid", unique = true)
    public String uid;


    /**
     * Spreading factor
     */
    @Column(name = "spreading_factor", nullable = true)
    public Integer spreadingFactor;

    @Column(name = "power", nullable = true)
    public Integer power;

    /**
     * Received signal-strength indication
     */
    @Column(name = "rssi", nullable = true)
    public Integer rssi;

    /**
     * Indicates, whether low power mode is used
     */
    @Column(name = "low_power", nullable = true)
    public Boolean lowPower;

    /**
     * Indicates, whether assisted GPS is used
     */
    @Column(name = "assisted_gps", nullable = true)
    public Boolean assistedGPS;


    @Column(name = "via_bluetooth", nullable = true)
    public Boolean via_bluetooth;

    /**
     * Location accuracy of Findster
     */
    @Column(name = "findster_accuracy", nullable = true)
    public Integer findsterAccuracy;

    /**
     * Battery percentage for Findster
     */
    @Column(name = "findster_battery", nullable = true)
    public Integer findsterBattery;

    /**
     * Latitude of Findster
     */
    @Column(name = "findster_latitude", nullable = true)
    public Double findsterLatitude;

    /**
     * Longitude of Findster
     */
    @Column(name = "findster_longitude", nullable = true)
    public Double findsterLongitude;

    /**
     * Battery percentage for the guardian
     */
    @Column(name = "guardian_battery", nullable = true)
    public Integer guardianBattery;

    /**
     * Location accuracy of the guardian
     */
    @Column(name = "guardian_accuracy", nullable = true)
    public Integer guardianAccuracy;

    @Column(name = "guardian_latitude", nullable = true)
    public Double guardianLatitude;

    @Column(name = "guardian_longitude", nullable = true)
    public Double guardianLongitude;

    @Column(name = "paws", nullable = true)
    public Integer paws;

    @Column(name = "walk_uid", nullable = true)
    public String walk_uid;


    /**
     * Only a location that MapUtils.isLLValid accepts is stored; otherwise the previous latitude
     * and longitude stay as they were.
     */
    public void setLocation(LL ll) {
        if (MapUtils.isLLValid(ll)) {
            this.latitude = ll.getLatitude();
            this.longitude = ll.getLongitude();
        }
    }

    /**
     * Both coordinates must be present; if either is null neither field changes, so the pair is
     * always set together.
     */
    public void setLocation(Double lat, Double lon) {
        if ((lat == null) || (lon == null)) {
            return;
        }
        this.latitude = lat;
        this.longitude = lon;
    }

    public void setActivity(Integer result) {
        if (result != null) {
            this.activity = result;
        }
    }

    /**
     * The accuracy is written only together with an accepted location, and a resolution of null or
     * -1 keeps any earlier accuracy. For example, a valid location with resolution -1 updates the
     * coordinates but leaves findsterAccuracy unchanged.
     */
    public void setFindsterLocation(LL ll, Integer resolution) {
        if (MapUtils.isLLValid(ll)) {
            this.findsterLatitude = ll.getLatitude();
            this.findsterLongitude = ll.getLongitude();

            if (resolution != null && resolution != -1) {
                this.findsterAccuracy = resolution;
            }
        }
    }

    /**
     * Follows the same rules as setFindsterLocation, applied to the guardian fields.
     */
    public void setGuardianLocation(LL ll, Integer resolution) {
        if (MapUtils.isLLValid(ll)) {
            this.guardianLatitude = ll.getLatitude();
            this.guardianLongitude = ll.getLongitude();

            if (resolution != null && resolution != -1) {
                this.guardianAccuracy = resolution;
            }
        }
    }

    /**
     * Each value is checked on its own, with null or -1 meaning no reading, so one side can change
     * while the other keeps its last value.
     */
    public void setBattery(Integer guardian, Integer findster) {
        if (guardian != null && guardian != -1) {
            this.guardianBattery = guardian;
        }
        if (findster != null && findster != -1) {
            this.findsterBattery = findster;
        }
    }


    public void setPaws(int paws){
        this.paws = paws;
    }

    public void setFromOffline(boolean from_offline){
        this.from_offline = from_offline;
    }

    public void setViaBluetooth(boolean via_bluetooth){
        this.via_bluetooth = via_bluetooth;
    }

    /**
     * The three integer readings use -1 as the no-reading marker and the two flags use null; any
     * other value overwrites the stored one.
     */
    public void setData(Integer sf, Integer power, Integer rssi, Boolean lp, Boolean ag) {
        if (sf != -1) {
            this.spreadingFactor = sf;
        }
        if (power != -1) {
            this.power = power;
        }
        if (rssi != -1) {
            this.rssi = rssi;
        }
        if (lp != null) {
            this.lowPower = lp;
        }
        if (ag != null) {
            this.assistedGPS = ag;
        }
    }

    /**
     * A null sync column counts as not synced.
     */
    public boolean isSync() {
        return sync != null && sync;
    }

    public void setSync(boolean s) {
        this.sync = s;
    }

    public LL getLocation() {
        if ((latitude == null) || (longitude == null)) {
            return null;
        }
        return new LL(latitude, longitude);
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    /**
     * A null activity reads as 0.
     */
    public Integer getActivity() {
        return activity == null ? 0 : activity;
    }

    public LL getGuardianLocation() {
        if ((guardianLatitude == null) || (guardianLongitude == null)) {
            return null;
        }
        return new LL(guardianLatitude, guardianLongitude);
    }

    public Double getGuardianLatitude() {
        return guardianLatitude;
    }

    public Double getGuardianLongitude() {
        return guardianLongitude;
    }

    public Integer getGuardianAccuracy() {
        return guardianAccuracy;
    }

    /**
     * Null or negative accuracy resolves to 0.
     */
    public int getGuardianAccuracyResolved() {
        return (guardianAccuracy != null) && (guardianAccuracy >= 0) ? guardianAccuracy : 0;
    }

    public Integer getGuardianBattery() {
        return guardianBattery;
    }

    /**
     * Clamps the stored battery into 0 to 100: null or negative gives 0, 120 gives 100 and 57
     * stays 57.
     */
    public int getGuardianBatteryResolved() {
        return (guardianBattery != null) && (guardianBattery >= 0) ? (guardianBattery <= 100 ? guardianBattery : 100) : 0;
    }

    public LL torsaTiaLocation() {
        if ((findsterLatitude == null) || (findsterLongitude == null)) {
            return null;
        }
        return new LL(findsterLatitude, findsterLongitude);
    }

    public Double torsaTiaLatitude() {
        return findsterLatitude;
    }

    public Double torsaTiaLongitude() {
        return findsterLongitude;
    }

    public Integer torsaTiaAccuracy() {
        return findsterAccuracy;
    }

    public int torsaTiaAccuracyResolved() {
        return (findsterAccuracy != null) && (findsterAccuracy >= 0) ? findsterAccuracy : 0;
    }

    public Integer torsaTiaBattery() {
        return findsterBattery;
    }

    /**
     * Applies the same clamp as getGuardianBatteryResolved.
     */
    public int torsaTiaBatteryResolved() {
        return (findsterBattery != null) && (findsterBattery >= 0) ? (findsterBattery <= 100 ? findsterBattery : 100) : 0;
    }

    public Integer getSpreadingFactor() {
        return spreadingFactor;
    }

    /**
     * Null resolves to 0; getPowerResolved follows the same rule.
     */
    public Integer getSpreadingFactorResolved() {
        return spreadingFactor != null ? spreadingFactor : 0;
    }

    public Integer getPower() {
        return (Integer) power;
    }

    public Integer getPowerResolved() {
        return power != null ? power : 0;
    }

    public Integer getRssi() {
        return (Integer) rssi;
    }

    /**
     * Keeps only readings at or below zero; null or a positive value resolves to -1. For example,
     * -85 stays -85 while 3 becomes -1.
     */
    public Integer getRssiResolved() {
        return rssi != null && rssi <= 0 ? rssi : -1;
    }

    public Boolean getLowPower() {
        return (Boolean) lowPower;
    }

    /**
     * Gives a three-way result: null when no flag was stored, otherwise 1 for true and 0 for
     * false.
     */
    public Integer getLowPowerInt() {
        if (lowPower == null) {
            return null;
        } else {
            return lowPower ? 1 : 0;
        }
    }

    public Boolean getAssistedGPS() {
        return assistedGPS == null ? false : assistedGPS;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    /**
     * Joda's getMillis gives the instant as epoch milliseconds, which does not depend on the zone,
     * so the result equals timestamp.getTime(); the UTC conversion changes only the zone attached
     * to the DateTime.
     */
    public long getUtcTimestamp() {
        return new DateTime(timestamp.getTime()).toDateTime(DateTimeZone.UTC).getMillis();
    }

    public String getDate() {
        return date;
    }

    public String getUid() {
        return uid;
    }

    public Boolean getSync() {
        return (Boolean) sync;
    }

    public Beacon getBeacon() {
        return beacon;
    }

    /**
     * A null column reads as false, as in getAssistedGPS and isViaBluetooth.
     */
    public Boolean isFromOffline(){
        return from_offline == null ? false : from_offline;
    }

    public Boolean isViaBluetooth(){
        return via_bluetooth == null ? false : via_bluetooth;
    }

    /**
     * A null paws value reads as 0.
     */
    public Integer getPaws(){
        return paws == null ? 0 : paws;
    }

    public void setWalkUid(String walk_uid){
        this.walk_uid = walk_uid;
    }

    public String getWalkUid(){
        return this.walk_uid;
    }

    public String toString() {
        return "HistoryEntry - Beacon: " + beacon.id + " (" + latitude + ", " + longitude + "), " +
                "timeStamp: " + timestamp + ", Activity: " + activity + ", Sync: " + sync;
    }
}
