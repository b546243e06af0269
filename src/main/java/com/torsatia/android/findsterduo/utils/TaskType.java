package com.torsatia.android.findsterduo.utils;

/**
 * Kinds of device task; a device runs one task of each kind at a time.
 */
public enum TaskType {
    ACTIVITY_SYNC,
    GNSS_UPDATE,
    WRITE_TEST
}
