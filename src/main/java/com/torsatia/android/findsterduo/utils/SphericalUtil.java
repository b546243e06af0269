package com.torsatia.android.findsterduo.utils;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.torsatia.android.findsterduo.data.local.HistoryEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static java.lang.Math.asin;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;
import static java.lang.Math.toDegrees;
import static java.lang.Math.toRadians;

/**
 * Great-circle maths on a sphere of the earth's mean radius.
 */
public final class SphericalUtil {

    private static final double EARTH_RADIUS = 6371009;
    /**
     * A pet moves at most this fast (m/s), plus this much GPS error (m), between two fixes.
     */
    private static final double MAX_SPEED = 3.2;
    private static final double MAX_ERROR = 35.7;

    private SphericalUtil() {
    }

    /**
     * @return the point the given metres from {@code from} along the heading (degrees clockwise
     * from north)
     */
    public static LL computeOffset(LatLng from, double distance, double heading) {
        double d = distance / EARTH_RADIUS;
        double h = toRadians(heading);
        double lat = toRadians(from.getLatitude());
        double sinLat = cos(d) * sin(lat) + sin(d) * cos(lat) * cos(h);
        double dLng = atan2(sin(d) * cos(lat) * sin(h), cos(d) - sin(lat) * sinLat);
        return new LL(toDegrees(asin(sinLat)), wrap(from.getLongitude() + toDegrees(dLng)));
    }

    /**
     * @return the initial heading from one point to another, in degrees within [-180, 180)
     */
    public static double computeHeading(LatLng from, LatLng to) {
        double lat1 = toRadians(from.getLatitude());
        double lat2 = toRadians(to.getLatitude());
        double dLng = toRadians(to.getLongitude() - from.getLongitude());
        double heading = atan2(sin(dLng) * cos(lat2), cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLng));
        return wrap(toDegrees(heading));
    }

    /**
     * @return the distance between two points in metres (haversine)
     */
    public static double computeDistanceBetween(LatLng a, LatLng b) {
        double lat1 = toRadians(a.getLatitude());
        double lat2 = toRadians(b.getLatitude());
        double h = hav(lat2 - lat1) + cos(lat1) * cos(lat2) * hav(toRadians(b.getLongitude() - a.getLongitude()));
        return 2 * asin(sqrt(Math.min(1, h))) * EARTH_RADIUS;
    }

    /**
     * Keeps the entries that have a location and do not jump too far from the last kept entry of
     * the same walk.
     */
    public static List<HistoryEntry> filterEntries(List<HistoryEntry> entries) {
        List<HistoryEntry> result = new ArrayList<>();
        Map<String, HistoryEntry> lastOfWalk = new HashMap<>();
        for (HistoryEntry entry : entries) {
            if (entry.getLocation() == null) continue;
            HistoryEntry last = lastOfWalk.get(entry.getWalkUid());
            if (last != null && checkJump(last, entry)) continue;
            lastOfWalk.put(entry.getWalkUid(), entry);
            result.add(entry);
        }
        return result;
    }

    /**
     * @return true when next is farther from previous than a pet can go in the time between them
     */
    public static boolean checkJump(HistoryEntry previous, HistoryEntry next) {
        LL from = previous.getLocation();
        LL to = next.getLocation();
        if (from == null || to == null) return false;
        long seconds = Math.abs(next.getTimestamp().getTime() - previous.getTimestamp().getTime()) / 1000;
        return computeDistanceBetween(from, to) > seconds * MAX_SPEED + MAX_ERROR;
    }

    private static double hav(double x) {
        double s = sin(x / 2);
        return s * s;
    }

    /**
     * Brings degrees into [-180, 180).
     */
    private static double wrap(double degrees) {
        return ((degrees + 180) % 360 + 360) % 360 - 180;
    }
}
