/*
 * Static checks on whether the app holds particular runtime permissions, all run against the
 * application context supplied by Injector. Each check is true only when the platform reports
 * PERMISSION_GRANTED.
 */
package com.torsatia.android.findsterduo.utils;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import org.droidparts.Injector;

public class PermissionUtils {

    /**
     * Blocks instantiation, because all members are static.
     */
    private PermissionUtils() {
        // Private constructor
    }

    public static boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(Injector.getApplicationContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasLocationPermission() {
        return hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * On Q and later, background location counts as granted only when fine location and background
     * location are both held. On older versions, fine location alone is enough.
     */
    public static boolean hasBackgroundLocationPermission() {
        if (VersionUtils.isAtLeastQ()) {
            return hasLocationPermission() && hasPermission("android.permission.ACCESS_BACKGROUND_LOCATION");
        }

        return hasLocationPermission();
    }

    public static boolean hasCameraPermission() {
        return hasPermission(Manifest.permission.CAMERA);
    }

    public static boolean hasStoragePermission() {
        return hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

}
