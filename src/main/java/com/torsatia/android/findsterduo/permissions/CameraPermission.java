/*
 * Requests the camera permission through BasePermission's flow and passes the caller's callback
 * through unchanged.
 */
package com.torsatia.android.findsterduo.permissions;

import android.Manifest;
import android.app.Activity;

public class CameraPermission extends BasePermission {

    public CameraPermission(Activity activity, Callback callback) {
        super(activity, callback);
    }

    @Override
    protected String getPermission() {
        return Manifest.permission.CAMERA;
    }
}
