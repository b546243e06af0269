/*
 * Holds one on/off switch per local notification kind, each stored as a nullable Boolean. Every
 * getter passes its field through getValue, which turns null into true. A notification kind absent
 * from the stored data therefore counts as enabled, and only an explicit false turns it off. The
 * getters are typed Boolean but never return null. The all-enabled switch is read the same way as
 * the others, and this class does not combine it with the individual switches.
 */
package com.torsatia.android.findsterduo.data.remote;

public class RemotePreferencesNotifications {

    public Boolean local_notification_all_enabled;

    public Boolean local_notification_findster_low_battery_warning;

    public Boolean local_notification_guardian_low_battery;

    public Boolean local_notification_findster_entered_danger_zone;

    public Boolean local_notification_findster_connected;

    public Boolean local_notification_guardian_disconnected;

    public Boolean local_notification_findster_exited_danger_zone;

    public Boolean local_notification_findster_panic_trigged;

    public Boolean local_notification_guardian_connected;

    public Boolean local_notification_findster_disconnected;

    public Boolean local_notification_findster_entered_virtual_leash;

    public Boolean local_notification_findster_exited_safe_zone;

    public Boolean local_notification_gps_acquired;

    public Boolean local_notification_from_remote;

    public Boolean local_notification_findster_entered_safe_zone;

    public Boolean local_notification_findster_exited_virtual_leash;

    public Boolean getLocal_notification_all_enabled() {
        // The result can be unboxed straight into a boolean without a null check, because getValue
        // never returns null.
        return getValue(local_notification_all_enabled);
    }

    public Boolean getLocal_notification_findster_low_battery_warning() {
        return getValue(local_notification_findster_low_battery_warning);
    }

    public Boolean getLocal_notification_guardian_low_battery() {
        return getValue(local_notification_guardian_low_battery);
    }

    public Boolean getLocal_notification_findster_entered_danger_zone() {
        return getValue(local_notification_findster_entered_danger_zone);
    }

    public Boolean getLocal_notification_findster_connected() {
        return getValue(local_notification_findster_connected);
    }

    public Boolean getLocal_notification_guardian_disconnected() {
        return getValue(local_notification_guardian_disconnected);
    }

    public Boolean getLocal_notification_findster_exited_danger_zone() {
        return getValue(local_notification_findster_exited_danger_zone);
    }

    public Boolean getLocal_notification_findster_panic_trigged() {
        return getValue(local_notification_findster_panic_trigged);
    }

    public Boolean getLocal_notification_guardian_connected() {
        return getValue(local_notification_guardian_connected);
    }

    public Boolean getLocal_notification_findster_disconnected() {
        return getValue(local_notification_findster_disconnected);
    }

    public Boolean getLocal_notification_findster_entered_virtual_leash() {
        return getValue(local_notification_findster_entered_virtual_leash);
    }

    public Boolean getLocal_notification_findster_exited_safe_zone() {
        return getValue(local_notification_findster_exited_safe_zone);
    }

    public Boolean getLocal_notification_gps_acquired() {
        return getValue(local_notification_gps_acquired);
    }

    public Boolean getLocal_notification_from_remote() {
        return getValue(local_notification_from_remote);
    }

    public Boolean getLocal_notification_findster_entered_safe_zone() {
        return getValue(local_notification_findster_entered_safe_zone);
    }

    public Boolean getLocal_notification_findster_exited_virtual_leash() {
        return getValue(local_notification_findster_exited_virtual_leash);
    }

    /**
     * Null means enabled: getValue(null) gives true, getValue(Boolean.FALSE) gives false and
     * getValue(Boolean.TRUE) gives true. Unboxing happens only after the null check, so no
     * NullPointerException can occur here.
     */
    private boolean getValue(Boolean value){
        if(value == null) return true;
        return value;
    }
}
