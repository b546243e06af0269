/*
 * Holds one location fix for a findster, identified by id and mac, with its coordinates and
 * timestamp.
 */
package com.torsatia.android.findsterduo.data.remote;

import com.torsatia.android.findsterduo.utils.LL;

import java.util.Date;

public class RemoteLocation{

    public Long findster_id;

    public String findster_mac;

    public Double latitude;

    public Double longitude;

    public Date timestamp;

    public LL getLocation(){
        // Builds a new LL from latitude and longitude on each call.
        return new LL(latitude, longitude);
    }
}
