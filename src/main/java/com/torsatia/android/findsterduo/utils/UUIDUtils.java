/*
 * Maps full 128-bit Bluetooth UUID strings to readable names. A static table is built once from
 * 16-bit short ids and is only read afterwards, by lookup.
 */
package com.torsatia.android.findsterduo.utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Readable names of the standard Bluetooth services and characteristics, for logs.
 */
public final class UUIDUtils {

    private static final Map<String, String> NAMES = new HashMap<>();

    static {
        name("1800", "Generic Access");
        name("1801", "Generic Attribute");
        name("180a", "Device Information");
        name("180f", "Battery Service");
        name("2a00", "Device Name");
        name("2a05", "Service Changed");
        name("2a19", "Battery Level");
        name("2a1a", "Battery Power State");
        name("2a24", "Model Number");
        name("2a25", "Serial Number");
        name("2a26", "Firmware Revision");
        name("2a27", "Hardware Revision");
        name("2a28", "Software Revision");
        name("2a29", "Manufacturer Name");
        name("2902", "Client Characteristic Configuration");
    }

    private UUIDUtils() {
    }

    private static void name(String shortId, String name) {
        // Places the short id inside the Bluetooth base UUID, so "2a19" becomes the key
        // 00002a19-0000-1000-8000-00805f9b34fb; every key is stored in lower case.
        NAMES.put("0000" + shortId + "-0000-1000-8000-00805f9b34fb", name);
    }

    /**
     * @return the name of a known uuid (any case), else defaultName
     */
    public static String lookup(String uuid, String defaultName) {
        // Lower-casing with Locale.US keeps hex letters matching whatever the default locale is,
        // so "00002A19-0000-1000-8000-00805F9B34FB" finds "Battery Level". A null uuid goes
        // straight to defaultName.
        String name = uuid == null ? null : NAMES.get(uuid.toLowerCase(Locale.US));
        return name == null ? defaultName : name;
    }
}
