/*
 * Requests fine location through BasePermission and adapts its two-argument callback to the
 * simpler one declared below.
 */
package com.torsatia.android.findsterduo.permissions;

import android.Manifest;
import android.app.Activity;

/**
 * Fine location, needed for BLE scans and the phone's GPS. Its callback carries no permission
 * name.
 */
public class LocationPermission extends BasePermission {

    public LocationPermission(Activity activity, final Callback callback) {
        // The adapter drops the permission string and forwards to the caller. Both paths reach the
        // caller: a grant reported at once, and an answer that comes back from the request
        // fragment.
        super(activity, new BasePermission.Callback() {
            @Override
            public void permissionGranted(String permission) {
                callback.permissionGranted();
            }

            @Override
            public void permissionDenied(String permission) {
                callback.permissionDenied();
            }
        });
    }

    @Override
    protected String getPermission() {
        return Manifest.permission.ACCESS_FINE_LOCATION;
    }

    /**
     * Unlike BasePermission.Callback, its methods take no permission name.
     */
    public interface Callback {
        void permissionGranted();

        void permissionDenied();
    }
}
