package com.torsatia.android.findsterduo.utils;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Random;

/**
 * Location checks and distance text in the user's unit (metres/kilometres or yards/miles).
 */
public final class MapUtils {

    private static final float METERS_PER_MILE = 1609.344f;
    private static final Random RANDOM = new Random();

    private MapUtils() {
    }

    /**
     * @return false for null and for a 0 latitude or longitude, which mean "no position"
     */
    public static boolean isLLValid(LatLng latLng) {
        return latLng != null && latLng.getLatitude() != 0 && latLng.getLongitude() != 0;
    }

    /**
     * @return metres between two points
     */
    public static double distanceBetween(LatLng a, LatLng b) {
        return SphericalUtil.computeDistanceBetween(a, b);
    }

    /**
     * @return a point spread evenly over the disc of the given radius (metres) around center
     */
    public static LL getRandomLocation(LatLng center, int radius) {
        return SphericalUtil.computeOffset(center, radius * Math.sqrt(RANDOM.nextDouble()), RANDOM.nextDouble() * 360);
    }

    /**
     * Reads "ddmm.mmmm,N,dddmm.mmmm,E" (degrees and decimal minutes; S and W are negative).
     */
    public static LL nmeaStringToLatLng(String nmea) throws IOException {
        String[] parts = nmea.split(",");
        if (parts.length != 4) throw new IOException("Bad NMEA position: " + nmea);
        return new LL(nmeaDegrees(parts[0], 2, parts[1], "N", "S"), nmeaDegrees(parts[2], 3, parts[3], "E", "W"));
    }

    private static double nmeaDegrees(String value, int degreeDigits, String hemisphere, String plus, String minus) throws IOException {
        double degrees;
        try {
            degrees = Integer.parseInt(value.substring(0, degreeDigits)) + Double.parseDouble(value.substring(degreeDigits)) / 60;
        } catch (RuntimeException e) {
            throw new IOException("Bad NMEA value: " + value, e);
        }
        if (plus.equals(hemisphere)) return degrees;
        if (minus.equals(hemisphere)) return -degrees;
        throw new IOException("Bad NMEA hemisphere: " + hemisphere);
    }

    private static boolean metric() {
        return new Preferences().getDistanceUnit() == Preferences.DistanceUnit.METER;
    }

    /**
     * The number only: whole metres or yards below a kilometre or mile, else kilometres or miles
     * with one decimal, e.g. 850 m gives "850" (metric) or "929" (yards); 1500 m gives "1.5".
     */
    public static String formatDistance(double meters) {
        if (metric()) {
            return meters < 1000 ? String.valueOf((int) meters) : String.format(Locale.US, "%.1f", meters / 1000);
        }
        return meters < METERS_PER_MILE ? String.valueOf((int) (meters * Preferences.DistanceUnit.YARD.getDistanceFactor()))
                : String.format(Locale.US, "%.1f", meters / METERS_PER_MILE);
    }

    /**
     * The unit of {@link #formatDistance(double)}: "Meters", "Kilometers", "Yards" or "Miles".
     */
    public static String formatDistanceUnit(double meters) {
        if (metric()) return meters < 1000 ? "Meters" : "Kilometers";
        return meters < METERS_PER_MILE ? "Yards" : "Miles";
    }

    /**
     * The short unit of {@link #formatDistance(double)}: "M", "KM", "YD" or "MI".
     */
    public static String formatDistanceSampleUnit(double meters) {
        if (metric()) return meters < 1000 ? "M" : "KM";
        return meters < METERS_PER_MILE ? "YD" : "MI";
    }

    /**
     * E.g. "850 m", "1.5 km", "929 yd", "2.0 mi".
     */
    public static String formatDistanceWithUnit(double meters) {
        return formatDistance(meters) + " " + formatDistanceSampleUnit(meters).toLowerCase(Locale.US);
    }

    /**
     * @return the metre values in kilometres (METER) or miles (YARD)
     */
    public static float[] convertToKmOrMiles(float[] meters, Preferences.DistanceUnit unit) {
        float divisor = unit == Preferences.DistanceUnit.METER ? 1000 : METERS_PER_MILE;
        float[] result = new float[meters.length];
        for (int i = 0; i < meters.length; i++) {
            result[i] = meters[i] / divisor;
        }
        return result;
    }

    /**
     * Orders polygon corners by their angle around the corners' centre, so the outline does not
     * cross itself.
     */
    public static ArrayList<LL> sort(ArrayList<LL> points) {
        double lat = 0;
        double lng = 0;
        for (LL p : points) {
            lat += p.getLatitude();
            lng += p.getLongitude();
        }
        final double cLat = lat / points.size();
        final double cLng = lng / points.size();
        ArrayList<LL> sorted = new ArrayList<>(points);
        Collections.sort(sorted, Comparator.comparingDouble(p -> Math.atan2(p.getLatitude() - cLat, p.getLongitude() - cLng)));
        return sorted;
    }
}
