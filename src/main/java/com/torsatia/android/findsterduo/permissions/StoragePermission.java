/*
 * Requests the external storage write permission through BasePermission's flow, and the caller's
 * callback receives the permission name unchanged.
 */
package com.torsatia.android.findsterduo.permissions;

import android.Manifest;
import android.app.Activity;

public class StoragePermission extends BasePermission {

    public StoragePermission(Activity activity, Callback callback) {
        super(activity, callback);
    }

    @Override
    protected String getPermission() {
        return Manifest.permission.WRITE_EXTERNAL_STORAGE;
    }
}
