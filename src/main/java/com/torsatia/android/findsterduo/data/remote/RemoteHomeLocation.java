/*
 * Holds a home location with coordinates, Wi-Fi SSID, radius and update time.
 */
package com.torsatia.android.findsterduo.data.remote;

import java.util.Date;

public class RemoteHomeLocation{

    public Double latitude;

    public Double longitude;

    public String wifi_ssid;

    public Integer radius;

    public Date updated_at;

    public Date getUpdated_at() {
        // A missing time becomes new Date(0), the epoch, so this getter never returns null.
        return (updated_at!=null)?updated_at:new Date(0);
    }
}
