// Stand-in for the Mapbox Maps SDK, whose native GL renderer can't load here.
package com.mapbox.mapboxsdk.geometry;

import com.mapbox.mapboxsdk.exceptions.InvalidLatLngBoundsException;

import java.util.ArrayList;
import java.util.List;

/** A latitude/longitude box (no antimeridian wrap). */
public class LatLngBounds {
    private final double latNorth, lonEast, latSouth, lonWest;

    private LatLngBounds(double latNorth, double lonEast, double latSouth, double lonWest) {
        this.latNorth = latNorth;
        this.lonEast = lonEast;
        this.latSouth = latSouth;
        this.lonWest = lonWest;
    }

    /**
     * No range or order checks here. The SDK's from rejects out-of-range latitudes and a north
     * edge below the south edge.
     */
    public static LatLngBounds from(double latNorth, double lonEast, double latSouth, double lonWest) {
        return new LatLngBounds(latNorth, lonEast, latSouth, lonWest);
    }

    public double getLatNorth() { return latNorth; }

    public double getLonEast() { return lonEast; }

    public double getLatSouth() { return latSouth; }

    public double getLonWest() { return lonWest; }

    public LatLng getCenter() {
        return new LatLng((latNorth + latSouth) / 2, (lonEast + lonWest) / 2);
    }


    public LatLngBounds including(LatLng p) {
        return from(Math.max(latNorth, p.getLatitude()), Math.max(lonEast, p.getLongitude()),
                Math.min(latSouth, p.getLatitude()), Math.min(lonWest, p.getLongitude()));
    }


    @Override
    public String toString() {
        return "N:" + latNorth + "; E:" + lonEast + "; S:" + latSouth + "; W:" + lonWest;
    }

    public static final class Builder {
        private final List<LatLng> points = new ArrayList<>();

        public Builder include(LatLng point) {
            points.add(point);
            return this;
        }

        /** Needs at least two points. */
        public LatLngBounds build() {
            if (points.size() < 2) throw new InvalidLatLngBoundsException(points.size());
            LatLng first = points.get(0);
            LatLngBounds b = from(first.getLatitude(), first.getLongitude(), first.getLatitude(), first.getLongitude());
            for (LatLng p : points) b = b.including(p);
            return b;
        }
    }
}
