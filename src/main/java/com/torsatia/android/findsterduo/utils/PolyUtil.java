package com.torsatia.android.findsterduo.utils;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

import static java.lang.Math.PI;
import static java.lang.Math.cos;
import static java.lang.Math.log;
import static java.lang.Math.sin;
import static java.lang.Math.tan;
import static java.lang.Math.toRadians;

/**
 * Polygon and polyline maths on the sphere.
 */
public final class PolyUtil {

    private static final double EARTH_RADIUS = 6371009;

    private PolyUtil() {
    }

    /**
     * Whether the point is inside the closed polygon (a vertex counts as inside). Edges are great
     * circles when geodesic, else rhumb lines. Counts the edges crossed by a ray going south from
     * the point.
     */
    public static boolean containsLocation(LatLng point, List<? extends LatLng> polygon, boolean geodesic) {
        int size = polygon.size();
        if (size == 0) return false;
        double lat3 = toRadians(point.getLatitude());
        double lng3 = toRadians(point.getLongitude());
        LatLng prev = polygon.get(size - 1);
        double lat1 = toRadians(prev.getLatitude());
        double lng1 = toRadians(prev.getLongitude());
        int crossings = 0;
        for (LatLng vertex : polygon) {
            double dLng3 = wrap(lng3 - lng1);
            if (lat3 == lat1 && dLng3 == 0) return true;
            double lat2 = toRadians(vertex.getLatitude());
            double lng2 = toRadians(vertex.getLongitude());
            if (intersects(lat1, lat2, wrap(lng2 - lng1), lat3, dLng3, geodesic)) crossings++;
            lat1 = lat2;
            lng1 = lng2;
        }
        return (crossings & 1) != 0;
    }

    /**
     * Whether the edge from (lat1, 0) to (lat2, lng2) passes south of (lat3, lng3); longitudes are
     * relative to the edge's start and within [-PI, PI).
     */
    private static boolean intersects(double lat1, double lat2, double lng2, double lat3, double lng3, boolean geodesic) {
        if ((lng3 >= 0 && lng3 >= lng2) || (lng3 < 0 && lng3 < lng2)) return false;
        if (lat3 <= -PI / 2) return false;
        if (lat1 <= -PI / 2 || lat2 <= -PI / 2 || lat1 >= PI / 2 || lat2 >= PI / 2) return false;
        if (lng2 <= -PI) return false;
        double linearLat = (lat1 * (lng2 - lng3) + lat2 * lng3) / lng2;
        if (lat1 >= 0 && lat2 >= 0 && lat3 < linearLat) return false;
        if (lat1 <= 0 && lat2 <= 0 && lat3 >= linearLat) return true;
        if (lat3 >= PI / 2) return true;
        return geodesic
                ? tan(lat3) >= (tan(lat1) * sin(lng2 - lng3) + tan(lat2) * sin(lng3)) / sin(lng2)
                : mercator(lat3) >= (mercator(lat1) * (lng2 - lng3) + mercator(lat2) * lng3) / lng2;
    }

    private static double mercator(double lat) {
        return log(tan(lat * 0.5 + PI / 4));
    }

    private static double wrap(double radians) {
        return ((radians + PI) % (2 * PI) + 2 * PI) % (2 * PI) - PI;
    }

    /**
     * Douglas-Peucker: drops the points that lie within tolerance metres of the line kept around
     * them. The first and last points are always kept.
     */
    public static List<LatLng> simplify(List<LatLng> poly, double tolerance) {
        int n = poly.size();
        if (n < 3) return new ArrayList<>(poly);
        boolean[] keep = new boolean[n];
        keep[0] = true;
        keep[n - 1] = true;
        simplify(poly, 0, n - 1, tolerance, keep);
        List<LatLng> result = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            if (keep[i]) result.add(poly.get(i));
        }
        return result;
    }

    private static void simplify(List<LatLng> poly, int first, int last, double tolerance, boolean[] keep) {
        double max = 0;
        int index = -1;
        for (int i = first + 1; i < last; i++) {
            double d = distanceToLine(poly.get(i), poly.get(first), poly.get(last));
            if (d > max) {
                max = d;
                index = i;
            }
        }
        if (index < 0 || max <= tolerance) return;
        keep[index] = true;
        simplify(poly, first, index, tolerance, keep);
        simplify(poly, index, last, tolerance, keep);
    }

    /**
     * Metres from p to the segment start-end, on a flat map around start (fine for short segments).
     */
    private static double distanceToLine(LatLng p, LatLng start, LatLng end) {
        double k = toRadians(1) * EARTH_RADIUS;
        double kx = k * cos(toRadians(start.getLatitude()));
        double px = (p.getLongitude() - start.getLongitude()) * kx;
        double py = (p.getLatitude() - start.getLatitude()) * k;
        double ex = (end.getLongitude() - start.getLongitude()) * kx;
        double ey = (end.getLatitude() - start.getLatitude()) * k;
        double len2 = ex * ex + ey * ey;
        double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, (px * ex + py * ey) / len2));
        return Math.hypot(px - t * ex, py - t * ey);
    }
}
