/*
 * Names the model 4 devices' GATT services and characteristics, including the standard battery and
 * device information ones. They go into a map of this class's own, filled and read through
 * GattAttributes' package-private helpers, so lookup here only knows these names.
 */
package com.torsatia.android.findsterduo.bluetooth.gatt;

import java.util.HashMap;
import java.util.UUID;

/**
 * Services and characteristics of the model 4 devices, with a name for each UUID (for logs).
 * Battery, device information and the notification descriptor are the Bluetooth SIG ones.
 */
public class GattAttributesTrinity {
    /**
     * This map is separate from the v1 map, so a v1 UUID looked up here falls back to the default
     * name. As there, it must precede the constants that fill it.
     */
    private static final HashMap<String, String> attributes = new HashMap<>();

    public static final UUID UUID_COMM_SERV = add("b7e20100-5a91-4c3d-8e6f-1f0a2b3c4d50", "Comm Service");
    public static final UUID UUID_COMM_READ = add("b7e20101-5a91-4c3d-8e6f-1f0a2b3c4d50", "Comm Read");
    public static final UUID UUID_COMM_WRITE = add("b7e20102-5a91-4c3d-8e6f-1f0a2b3c4d50", "Comm Write");
    public static final UUID UUID_ACC_SERV = add("b7e20200-5a91-4c3d-8e6f-1f0a2b3c4d50", "Activity Service");
    public static final UUID UUID_ACC_DATA = add("b7e20201-5a91-4c3d-8e6f-1f0a2b3c4d50", "Activity Data");
    public static final UUID UUID_ACC_CONTROL = add("b7e20202-5a91-4c3d-8e6f-1f0a2b3c4d50", "Activity Control");
    public static final UUID UUID_ACC_INFO = add("b7e20203-5a91-4c3d-8e6f-1f0a2b3c4d50", "Activity Info");
    public static final UUID UUID_BRIDGE_SERV = add("b7e20300-5a91-4c3d-8e6f-1f0a2b3c4d50", "Bridge Service");
    public static final UUID UUID_BRIDGE_DATA = add("b7e20301-5a91-4c3d-8e6f-1f0a2b3c4d50", "Bridge Data");
    public static final UUID GNSS_SERV = add("b7e20400-5a91-4c3d-8e6f-1f0a2b3c4d50", "GNSS Service");
    public static final UUID GNSS_DATA = add("b7e20401-5a91-4c3d-8e6f-1f0a2b3c4d50", "GNSS Data");
    public static final UUID GNSS_CONTROL = add("b7e20402-5a91-4c3d-8e6f-1f0a2b3c4d50", "GNSS Control");
    public static final UUID GNSS_INFO = add("b7e20403-5a91-4c3d-8e6f-1f0a2b3c4d50", "GNSS Info");
    /**
     * The standard entries have the Bluetooth base UUID form 0000xxxx-0000-1000-8000-00805f9b34fb,
     * with the 16-bit number in place of xxxx.
     */
    public static final UUID UUID_BATT_SERV = add("0000180f-0000-1000-8000-00805f9b34fb", "Battery Service");
    public static final UUID UUID_BATT_DATA = add("00002a19-0000-1000-8000-00805f9b34fb", "Battery Level");
    public static final UUID UUID_BATT_STATUS_DATA = add("00002a1a-0000-1000-8000-00805f9b34fb", "Battery Power State");
    public static final UUID DEVICE_INFORMATION_SERV = add("0000180a-0000-1000-8000-00805f9b34fb", "Device Information");
    public static final UUID DEVICE_SERIAL_NUMBER = add("00002a25-0000-1000-8000-00805f9b34fb", "Serial Number");
    public static final UUID DEVICE_FIRMWARE_REVISION = add("00002a26-0000-1000-8000-00805f9b34fb", "Firmware Revision");
    public static final UUID DEVICE_SOFTWARE_REVISION = add("00002a28-0000-1000-8000-00805f9b34fb", "Software Revision");
    /**
     * The same descriptor string is also registered in GattAttributes, and each map holds its own
     * entry.
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = add("00002902-0000-1000-8000-00805f9b34fb", "Client Characteristic Configuration");

    private static UUID add(String uuid, String name) {
        // Calling a static method of GattAttributes initializes that class first, so loading this
        // class fills the v1 map as well.
        return GattAttributes.add(attributes, uuid, name);
    }

    public static String lookup(String uuid, String defaultName) {
        // This goes through the shared lowercasing lookup, so
        // "0000180F-0000-1000-8000-00805F9B34FB" gives "Battery Service", and null gives
        // defaultName.
        return GattAttributes.lookup(attributes, uuid, defaultName);
    }
}
