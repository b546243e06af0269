/*
 * Strategies for computing the point a given fraction of the way from a to b. Each strategy builds
 * a new rounded LL, except that Spherical hands back a itself when the points are nearly
 * coincident or antipodal.
 */
package com.torsatia.android.findsterduo.utils;

import static java.lang.Math.asin;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.pow;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;
import static java.lang.Math.toDegrees;
import static java.lang.Math.toRadians;

public interface LatLngInterpolator {

    LL interpolate(float fraction, LL a, LL b);

    /**
     * Spherical linear interpolation (slerp) between 2 points
     */
    class Spherical implements LatLngInterpolator {
        @Override
        public LL interpolate(float fraction, LL a, LL b) {
            double fromLat = toRadians(a.getLatitude());
            double fromLng = toRadians(a.getLongitude());
            double toLat = toRadians(b.getLatitude());
            double toLng = toRadians(b.getLongitude());
            double cosFromLat = cos(fromLat);
            double cosToLat = cos(toLat);

            // When the sine of the central angle falls below 1E-6, the points are nearly
            // coincident or nearly antipodal and the slerp weights would divide by almost zero, so
            // a is returned unchanged.
            double angle = computeAngleBetween(fromLat, fromLng, toLat, toLng);
            double sinAngle = sin(angle);
            if (sinAngle < 1E-6) {
                return a;
            }
            double a1 = sin((1 - fraction) * angle) / sinAngle;
            double b1 = sin(fraction * angle) / sinAngle;

            // Both endpoints are turned into unit vectors, blended with the slerp weights, and
            // converted back to latitude and longitude.
            double x = a1 * cosFromLat * cos(fromLng) + b1 * cosToLat * cos(toLng);
            double y = a1 * cosFromLat * sin(fromLng) + b1 * cosToLat * sin(toLng);
            double z = a1 * sin(fromLat) + b1 * sin(toLat);

            double lat = atan2(z, sqrt(x * x + y * y));
            double lng = atan2(y, x);
            return new LL(toDegrees(lat), toDegrees(lng));
        }

        private double computeAngleBetween(double fromLat, double fromLng, double toLat, double toLng) {
            // Haversine's formula
            double dLat = fromLat - toLat;
            double dLng = fromLng - toLng;
            return 2 * asin(sqrt(pow(sin(dLat / 2), 2) +
                    cos(fromLat) * cos(toLat) * pow(sin(dLng / 2), 2)));
        }
    }

    /**
     * Interpolator based on linear blend between 2 points
     */
    class Linear implements LatLngInterpolator {
        @Override
        public LL interpolate(float fraction, LL a, LL b) {
            // This is a plain blend in degrees, so across the antimeridian it takes the long way:
            // from 170 to -170 at fraction 0.5 it gives 0.
            double lat = (b.getLatitude() - a.getLatitude()) * fraction + a.getLatitude();
            double lng = (b.getLongitude() - a.getLongitude()) * fraction + a.getLongitude();
            return new LL(lat, lng);
        }
    }

    /**
     * First checks, if there is crossing 180deg, which should be avoided
     */
    public class LinearFixed implements LatLngInterpolator {
        @Override
        public LL interpolate(float fraction, LL a, LL b) {
            double lat = (b.getLatitude() - a.getLatitude()) * fraction + a.getLatitude();
            double lngDelta = b.getLongitude() - a.getLongitude();
            // Take the shortest path across the 180th meridian.
            if (Math.abs(lngDelta) > 180) {
                // Example: from 170 to -170 the delta is -340, corrected to 20. At fraction 0.75
                // the result is 185, which is not wrapped back into the range -180 to 180.
                lngDelta -= Math.signum(lngDelta) * 360;
            }
            double lng = lngDelta * fraction + a.getLongitude();
            return new LL(lat, lng);
        }
    }
}
