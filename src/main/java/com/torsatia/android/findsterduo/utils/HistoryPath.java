/*
 * Holds a walk history prepared for the map: location entries grouped into segments, a camera
 * update, the last location, an optional date and attached activity data. Each segment is a list
 * of consecutive entries that share a walk UID, built by appendLocation, and getLastHistoryEntry
 * reads back the tail of the last segment.
 */
package com.torsatia.android.findsterduo.utils;

import com.torsatia.android.findsterduo.data.local.ActivityData;
import com.torsatia.android.findsterduo.data.local.HistoryEntry;
import com.mapbox.mapboxsdk.camera.CameraUpdate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HistoryPath {
    private List<List<HistoryEntry>> segments;
    private CameraUpdate cameraUpdate;
    private LL last_location;
    private Date date;
    private ActivityData activityData;

    /**
     * This constructor leaves date null; the four-argument constructor sets it.
     */
    public HistoryPath(List<List<HistoryEntry>> segments, CameraUpdate cameraUpdate, LL last_location) {
        this.segments = segments;
        this.cameraUpdate = cameraUpdate;
        this.last_location = last_location;
    }

    public HistoryPath(List<List<HistoryEntry>> segments, CameraUpdate cameraUpdate, LL last_location, Date date) {
        this(segments, cameraUpdate, last_location);
        this.date = date;
    }

    public CameraUpdate getCameraUpdate() {
        return cameraUpdate;
    }

    public List<List<HistoryEntry>> getSegments() {
        return segments;
    }

    public LL getLastLocation() {
        return last_location;
    }

    public Date getDate() {
        return date;
    }

    /**
     * A new segment starts whenever the walk UID differs from the last entry's, and earlier
     * segments are never reopened. For example, UIDs A, A, B, A produce [[A, A], [B], [A]].
     */
    public void appendLocation(HistoryEntry entry) {
        if (segments == null) {
            segments = new ArrayList<>();
        }

        // An empty segment list gets one empty segment so that the tail lookup below has a list to
        // read.
        if (segments.isEmpty()) {
            segments.add(new ArrayList<HistoryEntry>());
        }

        List<HistoryEntry> lastList = segments.get(segments.size() - 1);

        if (lastList.isEmpty()) {
            lastList.add(entry);
            return;
        }

        HistoryEntry lastHistoryEntry = lastList.get(lastList.size() - 1);
        if (entry.getWalkUid().equals(lastHistoryEntry.getWalkUid())) {
            lastList.add(entry);

            return;
        }

        List<HistoryEntry> newList = new ArrayList<>();
        newList.add(entry);
        segments.add(newList);

    }

    /**
     * Only the very last entry is examined, so an earlier entry of the same walk is not returned
     * once another walk has been appended.
     */
    public HistoryEntry getLastHistoryEntry(String walkUid) {
        if (walkUid == null || segments.isEmpty()) {
            return null;
        }

        List<HistoryEntry> lastList = segments.get(segments.size() - 1);

        if (lastList.isEmpty()) {
            return null;
        }

        HistoryEntry historyEntry = lastList.get(lastList.size() - 1);
        if (walkUid.equals(historyEntry.getWalkUid())) {
            return historyEntry;
        }

        return null;
    }

    public void setActivityData(ActivityData activityData) {
        this.activityData = activityData;
    }

    public ActivityData getActivityData() {
        return this.activityData;
    }
}
