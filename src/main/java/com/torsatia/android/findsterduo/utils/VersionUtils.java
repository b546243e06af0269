package com.torsatia.android.findsterduo.utils;

import android.os.Build;

public final class VersionUtils {

    private VersionUtils() {
    }

    public static boolean isAtLeastN() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean isAtLeastO() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isAtLeastQ() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * Compares dotted versions part by part as numbers, a missing part counting as 0, so "1.2" is
     * below "1.11" and "2.0" equals "2.0.0". A null or blank version is below any other.
     *
     * @return negative, zero or positive as a is below, equal to or above b
     */
    public static int compareVersion(String a, String b) {
        boolean noA = a == null || a.trim().isEmpty();
        boolean noB = b == null || b.trim().isEmpty();
        if (noA || noB) return Boolean.compare(!noA, !noB);
        String[] pa = a.trim().split("\\.");
        String[] pb = b.trim().split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int diff = Integer.compare(part(pa, i), part(pb, i));
            if (diff != 0) return diff;
        }
        return 0;
    }

    private static int part(String[] parts, int i) {
        if (i >= parts.length) return 0;
        String digits = parts[i].replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
