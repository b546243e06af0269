package com.torsatia.android.findsterduo.data.local;

import java.util.UUID;

import org.droidparts.annotation.sql.Column;
import org.droidparts.annotation.sql.Table;
import org.droidparts.model.Entity;

/**
 * Activity raw data, sent by BLE
 * - timestamp
 * - activity level (0-2)
 */

@Table(name = "activity_raw")
public class ActivityRawData extends Entity {

    @Column(name = "timestamp")
    private long seconds;

    @Column(name = "level", nullable = true)
    private Level level;

    /**
     * Each instance gets a fresh random UUID; a row loaded from the database overwrites it with
     * the stored value.
     */
    @Column(name = "uuid")
    private String uuid = UUID.randomUUID().toString();

    public ActivityRawData() {
    }

    /** Construktor
     * @param timestamp unix seconds timestamp
     * @param mLevel level resting/active/excites
     */
    public ActivityRawData(long timestamp, Level mLevel) {
        this();
        this.seconds = timestamp;
        this.level = mLevel;
    }

    /** Constructor
     * @param timestamp unix seconds timestamp
     * @param mLevel level index, resting/active/excited
     */
    public ActivityRawData(long timestamp, int mLevel) {
        this();
        this.seconds = timestamp;
        this.level = Level.getLevelFromInt(mLevel);
    }

    /**
     * Return UUID
     * @return String type uuid
     */
    public String getUuid() {
        return uuid;
    }

    /**
     * @return unix seconds timestamp
     */
    public long getSeconds() {
        return seconds;
    }

    /**
     * Set unix seconds timestamp
     * @param timestamp unix seconds timestamp
     */
    public void setTimestamp(long timestamp) {
        this.seconds = timestamp;
    }

    /**
     * Set activity level
     * @param level type level
     */
    public void setLevel(Level level) {
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    @Override
    public String toString() {
        return "ActivityRawData - Timestamp: " + seconds + ", level: " + level;
    }

    public enum Level {
        /**
         * Ordinal order matters: getLevelFromInt maps 0, 1 and 2 to these by position.
         */
        RESTING, ACTIVE, EXCITED;

        public static Level getLevelFromInt(int level) {
            // Any index outside 0 to 2 falls back to ACTIVE rather than throwing.
            if ((level >= 0) && (level <= 2)) return Level.values()[level];
            else
                return ACTIVE;
        }
    }
}
