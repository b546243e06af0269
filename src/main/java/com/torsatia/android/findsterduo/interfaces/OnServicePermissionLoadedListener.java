/*
 * Reports a nullable Boolean permission flag alongside its service key.
 */
package com.torsatia.android.findsterduo.interfaces;

public interface OnServicePermissionLoadedListener {

    void onServicePermissionLoaded(Boolean isPermissionGranted, String serviceKey);
}
