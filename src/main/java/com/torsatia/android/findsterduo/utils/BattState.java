package com.torsatia.android.findsterduo.utils;

/**
 * The four 2-bit fields of the battery power state byte, lowest bits first; each field's value is
 * the constant's ordinal.
 */
public final class BattState {

    private BattState() {
    }

    public enum Present { Unknown, Not_Supported, Not_Present, Present }

    public enum Discharging { Unknown, Not_Supported, Not_Discharging, Discharging }

    public enum Charging { Unknown, Not_Chargeable, Not_Charging, Charging }

    public enum Level { Unknown, Not_Supported, Good, Critically_Low }
}
