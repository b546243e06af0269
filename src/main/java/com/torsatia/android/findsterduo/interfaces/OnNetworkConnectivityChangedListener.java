/*
 * Single callback reporting whether the network is now connected.
 */
package com.torsatia.android.findsterduo.interfaces;

public interface OnNetworkConnectivityChangedListener {
    void onNetworkConnectivityChanged(boolean isConnected);
}
