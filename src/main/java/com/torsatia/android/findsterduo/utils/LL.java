/*
 * A LatLng with both coordinates rounded to seven decimal places, so values from different sources
 * compare equal once rounded; for example, 12.345678912 becomes 12.3456789.
 */
package com.torsatia.android.findsterduo.utils;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class LL extends LatLng {
    private static final double FACTOR = 1e7;

    public LL() {
        super();
    }

    public LL(double latitude, double longitude) {
        super(Math.round(latitude * FACTOR) / FACTOR, Math.round(longitude * FACTOR) / FACTOR);
    }

    public LL(LatLng latLng) {
        this(latLng.getLatitude(), latLng.getLongitude());
    }

    /**
     * Copies without rounding again, since an LL already holds rounded values.
     */
    public LL(LL latLng) { super(latLng.getLatitude(), latLng.getLongitude());}

    /**
     * Zero on either axis, not only on both, makes the point invalid.
     */
    public boolean isValid() {
        return getLatitude() != 0 && getLongitude() != 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;

        LL latLng;
        // Any LatLng is rounded into an LL before comparison, so a plain LatLng with extra digits
        // can equal this LL.
        if (o instanceof LatLng)
            latLng = new LL((LatLng) o);
        else {
            if (getClass() != o.getClass()) return false;
            latLng = (LL) o;
        }

        if (Double.compare(latLng.getLatitude(), getLatitude()) != 0) return false;
        if (Double.compare(latLng.getLongitude(), getLongitude()) != 0) return false;

        return true;
    }

    @Override
    public String toString() {
        return "LL (" + getLatitude() + ", " + getLongitude() + ")";
    }
}
