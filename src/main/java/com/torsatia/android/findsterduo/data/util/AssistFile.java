/*
 * Describes a vendor's file with three time values. Every constructor and setter takes seconds and
 * stores milliseconds, so getters return milliseconds. toString renders each value as a UTC Joda
 * DateTime.
 */
package com.torsatia.android.findsterduo.data.util;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class AssistFile {

    private String filename;
    private String path;
    private String vendor;
    /**
     * Stored in milliseconds because inputs are multiplied by 1000; for example setTimestamp(5)
     * makes getTimestamp() return 5000.
     */
    private long timestamp;
    private long timeToLive;
    private long timeToRefresh;

    public AssistFile() {
        // All-null, zero-time instance; zeros stay zero after scaling.
        this(null, null, null, 0, 0, 0);
    }

    public AssistFile(String filename, String path, String vendor, long timestamp, long timeToLive, long timeToRefresh) {
        this.filename = filename;
        this.path = path;
        this.vendor = vendor;
        this.timestamp = (timestamp * 1000);
        this.timeToLive = (timeToLive * 1000);
        this.timeToRefresh = (timeToRefresh * 1000);
    }

    public String getFilename() {
        return filename;
    }

    public String getPath() {
        return path;
    }

    public String getVendor() {
        return vendor;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getTimeToLive() {
        return timeToLive;
    }

    public long getTimeToRefresh() {
        return timeToRefresh;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp * 1000;
    }

    /**
     * Follows the same seconds-in, milliseconds-stored rule. Passing a getter's value back in
     * scales it twice, so 5000 becomes 5000000.
     */
    public void setTimeToLive(long timeToLive) {
        this.timeToLive = timeToLive * 1000;
    }

    public void setTimeToRefresh(long timeToRefresh) {
        this.timeToRefresh = timeToRefresh * 1000;
    }

    @Override
    public String toString() {

        // Each stored millisecond count is read as an instant since the epoch in UTC, whatever the
        // field holds.
        DateTime ttr = new DateTime(timeToRefresh, DateTimeZone.UTC);
        DateTime ttl = new DateTime(timeToLive, DateTimeZone.UTC);
        DateTime ts = new DateTime(timestamp, DateTimeZone.UTC);

        return "Assist File - Vendor: " + vendor + ", File name: " + filename + ", TS: " + ts.toString() + ", TTR: " + ttr.toString() + ", TTL: " + ttl.toString();
    }
}
