/*
 * Stores one dated record per beacon in the history table, with the day, month and year kept as
 * separate integer columns rather than as one date. The full constructor starts a record at one
 * entry, not yet updated, stamped with the current time and holding an empty location array. The
 * no-argument constructor leaves every field at its Java default. getDate rebuilds a calendar date
 * from the three integers, and the setters change only memory, so writing the row is left to the
 * caller.
 */
package com.torsatia.android.findsterduo.data.local;

import java.util.Date;
import java.util.Locale;

import org.droidparts.annotation.sql.Column;
import org.droidparts.annotation.sql.Table;
import org.droidparts.model.Entity;
import org.joda.time.LocalDate;

@Table(name = "history")
public class History extends Entity {


    public History(){

    }

    public History(Beacon beacon, int day, int month, int year) {
        this.mBeacon = beacon;
        this.mDay = day;
        this.mMonth = month;
        this.mYear = year;
        mUpdated = false;
        mNumEntries = 1;
        mLastUpdated = new Date();
        mLocations = new Coordinate[0];
    }

    @Column(name = "day")
    private int mDay;

    @Column(name = "month")
    private int mMonth;

    @Column(name = "year")
    private int mYear;

    @Column(name = "time")
    private Date mLastUpdated;

    @Column(name = "updated")
    private boolean mUpdated;

    @Column(name = "num_entries")
    private int mNumEntries;

    @Column(eager = true, name = "childpet")
    private Beacon mBeacon;

    @Column(eager = true, name = "locations")
    public Coordinate[] mLocations;

    public int getDay(){
        return mDay;
    }

    public int getMonth(){
        return mMonth;
    }

    public int getYear(){
        return mYear;
    }

    public Date getDate(){
        // Joda's LocalDate takes the month as 1 to 12, so mMonth must use that range; a day or
        // month out of range makes the constructor throw.
        return (new LocalDate(mYear, mMonth, mDay)).toDate();
    }

    public Date getLastUpdated(){
        return mLastUpdated;
    }

    public void setLastUpdated(Date lastUpdated){
        mLastUpdated = lastUpdated;
    }

    public boolean isUpdated(){
        return mUpdated;
    }

    public void setUpdated(boolean updated){
        mUpdated = updated;
    }

    public void setNumEntries(int numEntries){
        mNumEntries = numEntries;
    }

    public int getNumEntries(){
        return mNumEntries;
    }

    public String toString(){
        return String.format(Locale.US, "History - %s - (%d/%d/%d), Updated: %b", mBeacon.getName(), mDay, mMonth, mYear, mUpdated);
    }
}
