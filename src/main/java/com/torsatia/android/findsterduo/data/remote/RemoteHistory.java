/*
 * Groups a list of history location entries with one device header object.
 */
package com.torsatia.android.findsterduo.data.remote;

import java.util.List;

public class RemoteHistory {

    public List<RemoteHistoryLocation> locations;

    public RemoteDeviceHeader device_info;
}
