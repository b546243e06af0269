/*
 * Names the v1 hub's GATT services, characteristics and notification descriptor. Each constant
 * comes from add, which stores its string and name in the map and parses the string into a UUID,
 * so lookup can turn a UUID string back into a log name.
 */
package com.torsatia.android.findsterduo.bluetooth.gatt;

import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

/**
 * Services and characteristics of the v1 hub, with a name for each UUID (for logs).
 */
public class GattAttributes {
    /**
     * This must stay above the constants, because static fields initialize in textual order;
     * declared below them, it would still be null when add runs.
     */
    private static final HashMap<String, String> attributes = new HashMap<>();

    public static final UUID UUID_KEY_SERV = add("a1d00100-3c5e-4b7a-9f12-6d8e0c4b2a10", "Key Service");
    public static final UUID UUID_KEY_DATA = add("a1d00101-3c5e-4b7a-9f12-6d8e0c4b2a10", "Key Data");
    public static final UUID UUID_COMM_SERV = add("a1d00200-3c5e-4b7a-9f12-6d8e0c4b2a10", "Comm Service");
    public static final UUID UUID_COMM_READ = add("a1d00201-3c5e-4b7a-9f12-6d8e0c4b2a10", "Comm Read");
    public static final UUID UUID_COMM_WRITE = add("a1d00202-3c5e-4b7a-9f12-6d8e0c4b2a10", "Comm Write");
    public static final UUID UUID_ACC_SERV = add("a1d00300-3c5e-4b7a-9f12-6d8e0c4b2a10", "Accelerometer Service");
    public static final UUID UUID_ACC_DATA = add("a1d00301-3c5e-4b7a-9f12-6d8e0c4b2a10", "Accelerometer Data");
    public static final UUID UUID_GPS_SERV = add("a1d00400-3c5e-4b7a-9f12-6d8e0c4b2a10", "GPS Service");
    public static final UUID UUID_GPS_DATA = add("a1d00401-3c5e-4b7a-9f12-6d8e0c4b2a10", "GPS Data");
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = add("00002902-0000-1000-8000-00805f9b34fb", "Client Characteristic Configuration");

    /**
     * This is package-private so GattAttributesTrinity fills its own map with the same helper. The
     * key is the string as written, and UUID.fromString rejects a malformed one.
     */
    static UUID add(HashMap<String, String> map, String uuid, String name) {
        map.put(uuid, name);
        return UUID.fromString(uuid);
    }

    private static UUID add(String uuid, String name) {
        return add(attributes, uuid, name);
    }

    static String lookup(HashMap<String, String> map, String uuid, String defaultName) {
        // Every key above is a lowercase literal, so the query is lowercased in Locale.US; a null
        // or unknown uuid gives defaultName.
        String name = uuid == null ? null : map.get(uuid.toLowerCase(Locale.US));
        return name == null ? defaultName : name;
    }

    public static String lookup(String uuid, String defaultName) {
        return lookup(attributes, uuid, defaultName);
    }
}
