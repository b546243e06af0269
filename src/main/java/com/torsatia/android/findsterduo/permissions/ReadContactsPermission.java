/*
 * Requests the contacts read permission through BasePermission's flow, and the caller's callback
 * receives the permission name unchanged.
 */
package com.torsatia.android.findsterduo.permissions;

import android.Manifest;
import android.app.Activity;

public class ReadContactsPermission extends BasePermission {

    public ReadContactsPermission(Activity activity, Callback callback) {
        super(activity, callback);
    }

    @Override
    protected String getPermission() {
        return Manifest.permission.READ_CONTACTS;
    }
}
