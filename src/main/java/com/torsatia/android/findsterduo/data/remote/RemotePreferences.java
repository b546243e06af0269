/*
 * Holds user preference settings: energy and power saving, unit system, map type, two notification
 * groups, shake to feedback and a home location switch.
 */
package com.torsatia.android.findsterduo.data.remote;

public class RemotePreferences {

    public Integer energy_saving;

    public String unit_system;

    public String map_type;

    public RemoteGameNotifications game_notifications;

    public RemotePreferencesNotifications active_notifications;

    public Boolean shake_to_feedback;

    public Integer power_saving_mode;

    public Boolean home_location_active;

    public boolean isHomeLocationEnable() {
        // A missing flag reads as false, so home location stays off until it is set to true.
        return this.home_location_active == null ? false : this.home_location_active;
    }
}
