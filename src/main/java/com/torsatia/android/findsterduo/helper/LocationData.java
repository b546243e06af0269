/*
 * Holds one location with its timestamp, accuracy, source type and fix value. The shorter
 * constructors fill in the current time, zero accuracy or the FINDSTER_LOCATION type, and all of
 * them delegate to the full constructor. The type drives the assisted, home, guardian and old
 * checks, while equality compares only the coordinates.
 */
package com.torsatia.android.findsterduo.helper;

import com.torsatia.android.findsterduo.utils.LL;
import com.torsatia.android.findsterduo.utils.MapUtils;

import java.util.Date;

public class LocationData {

    public enum Type {
        HOME_LOCATION,
        GUARDIAN_LOCATION,
        FINDSTER_LOCATION,
        COMPUTED_LOCATION,
        OLD_LOCATION;
    }

    private LL location;
    private Date timestamp;
    private int accuracy;
    private Type type;
    /**
     * Always starts at 0 and changes only through setFix.
     */
    private int fix;

    public LocationData(LL location, Date timestamp, int accuracy, Type type) {
        this.location = location;
        this.timestamp = timestamp;
        this.accuracy = accuracy;
        this.type = type;
        fix = 0;
    }


    public LocationData(LL location, int accuracy) {
        this(location, new Date(), accuracy, Type.FINDSTER_LOCATION);
    }

    public LocationData(LL location, int accuracy, Date timestamp) {
        this(location, timestamp, accuracy, Type.FINDSTER_LOCATION);
    }

    public LocationData(LL location, int accuracy, Type type) {
        this(location, new Date(), accuracy, type);
    }

    public LocationData(LL location, Type type) {
        this(location, new Date(), 0, type);
    }

    public LL getLocation() {
        return this.location;
    }

    public Date getTimestamp() {
        return this.timestamp;
    }

    public int getAccuracy() {
        return this.accuracy;
    }

    public void setLocation(LL location) {
        this.location = location;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public void setTimestamp(Date t) {
        timestamp = t;
    }

    public void setAccuracy(int a) {
        accuracy = a;
    }

    /**
     * Home and guardian locations count as assisted; the findster, computed and old types do not.
     */
    public boolean isLocationAssisted(){
        return this.type == Type.HOME_LOCATION || this.type == Type.GUARDIAN_LOCATION;
    }

    public boolean isOldLocation() {
        return this.type == Type.OLD_LOCATION;
    }

    public boolean isLocationAtHome() {
        return this.type == Type.HOME_LOCATION;
    }

    public boolean isLocationGuardianAssisted() {
        return this.type == Type.GUARDIAN_LOCATION;
    }

    public void setFix(int fix){
        this.fix = fix;
    }

    public int getFix(){
        return fix;
    }

    public boolean isValid(){
        return MapUtils.isLLValid(location);
    }

    /**
     * Two instances with the same coordinates are equal whatever their time, accuracy or type. A
     * null location makes an instance unequal to every object except itself, since the
     * same-instance check runs first.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null)
            return false;

        if (this == o)
            return true;

        if (!(o instanceof LocationData))
            return false;

        if (location == null)
            return false;

        LocationData data = (LocationData) o;

        return location.equals(data.getLocation());
    }

    @Override
    public String toString(){
        // Prints the coordinates followed by the enum constant's name.
        return location.toString() + " " + type;
    }
}
