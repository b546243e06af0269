package com.torsatia.android.findsterduo.data.local;

import com.torsatia.android.findsterduo.utils.LL;
import com.torsatia.android.findsterduo.utils.MapUtils;
import com.torsatia.android.findsterduo.utils.Preferences;

import java.util.Date;
import java.util.UUID;

import org.droidparts.annotation.sql.Column;
import org.droidparts.annotation.sql.Table;
import org.droidparts.model.Entity;

/**
 * Database table for findster coordinates
 *
 */

@Table(name = "coordinates")
public class Coordinate extends Entity implements Comparable<Coordinate> {

    @Column(name = "latitude")
    public double latitude = 0;

    @Column(name = "longitude")
    public double longitude = 0;


    @Column(name = "activity")
    public int activity = 0;

    @Column(name = "timestamp")
    public Date timestamp = new Date();

    @Column(name = "sync")
    public boolean sync = false;

    @Column(name = "uid")
    public String uid = UUID.randomUUID().toString();

    @Column(name = "spreading_factor", nullable = true)
    public Integer spreading_factor; //spreading factor param

    @Column(name = "power", nullable = true)
    public Integer power; //power param

    @Column(name = "rssi", nullable = true)
    public Integer rssi; //rssi param

    @Column(name = "assisted_gps", nullable = true)
    public Boolean assisted_gps; //gps param

    @Column(name = "low_power", nullable = true)
    public Integer low_power; //low power param

    @Column(name = "guardian_latitude", nullable = true)
    public Double guardian_latitude; //guardian lantitude param

    @Column(name = "guardian_longitude", nullable = true)
    public Double guardian_longitude; //guardian longitude param

    @Column(name = "guardian_accuracy", nullable = true)
    public Integer guardian_accuracy; //guardian accuracy param

    @Column(name = "findster_latitude", nullable = true)
    public Double findster_latitude; //findster latitude param

    @Column(name = "findster_longitude", nullable = true)
    public Double findster_longitude; //findster longitude param

    @Column(name = "findster_accuracy", nullable = true)
    public Integer findster_accuracy; //findster accuracy param


    /**
     * Set coordinates
     * @param latLng result with coordinates
     */
    public void setCoordinate(LL latLng) {
        latitude = latLng.getLatitude();
        longitude = latLng.getLongitude();
    }

    /**
     * Set activity type data
     * @param activity level of activity
     */
    public void setActivity(int activity) {
        this.activity = activity;
    }

    /** Set gardian location
     * @param latLng location with latitude and longitude
     * @param accuracy location accuracy
     */
    public void setGuardianLocation(LL latLng, int accuracy) {
        // An invalid position leaves the previous guardian latitude and longitude as they were,
        // but the accuracy is still replaced.
        if (MapUtils.isLLValid(latLng)){
            this.guardian_latitude = latLng.getLatitude();
            this.guardian_longitude = latLng.getLongitude();
        }

        this.guardian_accuracy = accuracy;
    }

    /** Set findster location
     * @param latLng location with latitude and longitude
     * @param accuracy location accuracy
     */
    public void setFindsterLocation(LL latLng, int accuracy) {
        // An invalid position leaves the previous findster latitude and longitude as they were,
        // but the accuracy is still replaced.
        if (MapUtils.isLLValid(latLng)){
            this.findster_latitude = latLng.getLatitude();
            this.findster_longitude = latLng.getLongitude();
        }

        this.findster_accuracy = accuracy;
    }

    /**
     * Set all parameters
     * @param spreading_factor value
     * @param power value
     * @param rssi value
     * @param assisted_gps value
     */

    public void setData(int spreading_factor, int power, int rssi, boolean assisted_gps) {
        this.spreading_factor = spreading_factor;
        this.power = power;
        this.rssi = rssi;
        this.assisted_gps = assisted_gps;
        // low_power is derived from the map environment preference, not passed in: 0 when CROWDED,
        // otherwise 1.
        this.low_power = (new Preferences().getMapEnvironment() == Preferences.Environment.CROWDED) ? 0 : 1;
    }

    /**
     * Get activity type data
     * @return activity type
     */
    public int getActivity() {
        return activity;
    }

    /**
     * @return date timestamp
     */
    public Date getTimestamp() {
        return timestamp;
    }

    /**
     * @return position as latitude/longitude object
     */
    public LL getPosition() {
        return new LL(latitude, longitude);
    }

    @Override
    public boolean equals(Object object) {
        if (object == null)
            return false;
        if (this == object)
            return true;
        if (!(object instanceof Coordinate))
            return false;

        Coordinate coordinate = (Coordinate) object;
        // Equality uses the database id only, so two unsaved coordinates with the same id value
        // compare equal.
        return id == coordinate.id;
    }

    @Override
    public int compareTo(Coordinate coord) {
        // Orders by timestamp; a null timestamp on either side throws NullPointerException.
        return this.getTimestamp().compareTo(coord.getTimestamp());
    }

    @Override
    public String toString() {
        return "Coordinate - (" + latitude + ", " + longitude + "); TimeStamp: " + timestamp;
    }
}
