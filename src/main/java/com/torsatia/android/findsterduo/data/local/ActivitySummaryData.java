package com.torsatia.android.findsterduo.data.local;

import java.util.Date;
import java.util.UUID;

import org.droidparts.annotation.sql.Column;
import org.droidparts.annotation.sql.Table;
import org.droidparts.model.Entity;

@Table(name = "activity_summary")
public class ActivitySummaryData extends Entity {
    /**
     * Generated per instance; loaded rows replace it with the stored value.
     */
    @Column(name = "uuid")
    private String uuid = UUID.randomUUID().toString();

    @Column(name = "time_resting", nullable = true)
    private int timeResting;

    @Column(name = "time_active", nullable = true)
    private int timeActive;

    @Column(name = "time_excited", nullable = true)
    private int timeExited;

    @Column(name = "level", nullable = true)
    private ActivityRawData.Level level;

    @Column(name = "paws", nullable = true)
    private Integer paws;

    /**
     * Unix seconds, multiplied by 1000 in toString to build a Date.
     */
    @Column(name = "timestamp", nullable = true)
    private long seconds;

    @Column(eager = true, name = "findster")
    private Beacon findster;

    /**
     * Loaded eagerly together with the summary row.
     */
    @Column(eager = true, name = "raw_data", nullable = true)
    private ActivityRawData[] rawData;

    @Column(name = "uploaded")
    private boolean uploaded = false;

    public ActivitySummaryData() {
    }

    /**
     * Constructor set data
     * @param beacon connected finster
     */
    public ActivitySummaryData(Beacon beacon) {
        this();
        findster = beacon;
    }

    /**
     * Set timestamp to activity summary data
     * @param timestamp (unix seconds)
     */
    public void setSeconds(long timestamp) {
        this.seconds = timestamp;
    }

    /** Set paws to activity
     * @param mPaws type Integer
     */
    public void setPaws(Integer mPaws) {
        this.paws = mPaws;
    }

    /** Set level
     * @param mLevel type level value
     */
    public void setLevel(ActivityRawData.Level mLevel) {
        this.level = mLevel;
    }

    /** Set level
     * @param mLevel type level index
     */
    public void setLevelFromInt(int mLevel) {
        this.level = ActivityRawData.Level.getLevelFromInt(mLevel);
    }

    /** Set time resting to activity
     * @param timeRest type Integer
     */
    public void setTimeResting(Integer timeRest) {
        // Unboxed into an int field, so a null argument throws NullPointerException; the same
        // holds for setTimeActive and setTimeExited.
        this.timeResting = timeRest;
    }

    /** Set time active to activity
     * @param timeActive type Integer
     */
    public void setTimeActive(Integer timeActive) {
        this.timeActive = timeActive;
    }

    /** Set exited time to activity
     * @param exited type integer
     */
    public void setTimeExited(Integer exited) {
        this.timeExited = exited;
    }

    /** Set raw data
     * @param data activity raw data
     */
    public void setRawData(ActivityRawData[] data) {
        this.rawData = data;
    }

    /**
     * Return UUID
     * @return String type uuid
     */
    public String getUuid() {
        return uuid;
    }

    /**
     * Return paried Findster
     * @return end device object
     */
    public Beacon torsaTia() {
        return findster;
    }

    /**
     * Return timestamp, unix seconds value
     * @return timestamp in unix seconds
     */
    public long getSeconds() {
        return seconds;
    }

    /**
     * Number of paws per activity
     * @return paws integer
     */
    public Integer getPaws() {
        return paws;
    }

    /** Getter level property
     * @return activity level value
     */
    public ActivityRawData.Level getLevel() {
        return level;
    }

    /** Getter resting time
     * @return resting time Integer
     */
    public Integer getTimeResting() {
        return timeResting;
    }

    /** Getter active time property
     * @return active time Integer
     */
    public Integer getTimeActive() {
        return timeActive;
    }

    /** Getter exited time property
     * @return exited time Integer
     */
    public Integer getTimeExited() {
        return timeExited;
    }

    /**
     * @return raw data property
     */
    public ActivityRawData[] getRawData() {
        return rawData;
    }

    /** Set uploaded
     * @param uploaded boolean upload state uploaded/not uploades
     */
    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    @Override
    public String toString() {
        // The seconds value is multiplied as long, so large timestamps do not overflow before Date
        // is built.
        return "ActivitySummaryData - Timestamp : " + seconds + " (" + new Date(seconds * 1000).toString() + ")"
                + ", paws: " + paws
                + ", level: " + level
                + ", resting: " + timeResting
                + ", active: " + timeActive
                + ", excited: " + timeExited
                + ", uid: " + uuid;
    }
}
