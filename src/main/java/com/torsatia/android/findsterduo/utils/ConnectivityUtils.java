/*
 * Checks whether Bluetooth, location and a data network are on. Each check reads its system
 * service afresh from the given context. Each check gives false when that service, the Bluetooth
 * adapter or the active network is absent.
 */
package com.torsatia.android.findsterduo.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class ConnectivityUtils {

    private ConnectivityUtils() {
    }

    /**
     * Null on a device without the Bluetooth service or without an adapter; both callers read that
     * as no Bluetooth.
     */
    private static BluetoothAdapter adapter(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    /**
     * @return whether the phone has Bluetooth at all
     */
    public static boolean isBluetoothAvailable(Context context) {
        return adapter(context) != null;
    }

    public static boolean isBluetoothOn(Context context) {
        BluetoothAdapter adapter = adapter(context);
        // Short-circuits on null, so a phone without Bluetooth reads as off.
        return adapter != null && adapter.isEnabled();
    }

    /**
     * @return whether GPS or network location is switched on
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either provider is enough: GPS off with network location on still gives true.
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * @return whether the active network is connected and can carry data
     */
    @SuppressWarnings("deprecation")
    public static boolean isInternetConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        // Stricter than isNetworkAvailable: while a link is still connecting, this gives false and
        // that gives true.
        return info != null && info.isConnected();
    }

    /**
     * @return whether there is an active network, connected or about to be
     */
    @SuppressWarnings("deprecation")
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnectedOrConnecting();
    }

    @SuppressWarnings("deprecation")
    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no connectivity service or no active network, which both callers
        // treat as offline.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
