// The device stand-in's own table of the GATT UUIDs it serves, kept here in one place until the app's
// bluetooth.gatt.GattAttributes (v1) and GattAttributesTrinity (model 4: hub and pet tracker) enter the build: then each field
// should point at the app's constant of the same name. Values mirror those files as drafted.
package stubdevice;

import java.util.UUID;

public final class Uuids {
    public static final UUID COMM_SERV = m4(0x0100), COMM_READ = m4(0x0101), COMM_WRITE = m4(0x0102);
    public static final UUID ACC_SERV = m4(0x0200), ACC_DATA = m4(0x0201), ACC_CONTROL = m4(0x0202), ACC_INFO = m4(0x0203);
    public static final UUID BRIDGE_SERV = m4(0x0300), BRIDGE_DATA = m4(0x0301);
    public static final UUID GNSS_SERV = m4(0x0400), GNSS_DATA = m4(0x0401), GNSS_CONTROL = m4(0x0402), GNSS_INFO = m4(0x0403);
    public static final UUID BATT_SERV = sig(0x180F), BATT_DATA = sig(0x2A19), BATT_STATUS = sig(0x2A1A);
    public static final UUID DIS_SERV = sig(0x180A), SERIAL = sig(0x2A25), FIRMWARE = sig(0x2A26), SOFTWARE = sig(0x2A28);
    public static final UUID CCCD = sig(0x2902);

    public static final UUID V1_KEY_SERV = v1(0x0100), V1_KEY_DATA = v1(0x0101);
    public static final UUID V1_COMM_SERV = v1(0x0200), V1_COMM_READ = v1(0x0201), V1_COMM_WRITE = v1(0x0202);
    public static final UUID V1_ACC_SERV = v1(0x0300), V1_ACC_DATA = v1(0x0301);
    public static final UUID V1_GPS_SERV = v1(0x0400), V1_GPS_DATA = v1(0x0401);

    private static UUID m4(int n) { return UUID.fromString(String.format("b7e2%04x-5a91-4c3d-8e6f-1f0a2b3c4d50", n)); }

    private static UUID v1(int n) { return UUID.fromString(String.format("a1d0%04x-3c5e-4b7a-9f12-6d8e0c4b2a10", n)); }

    private static UUID sig(int n) { return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", n)); }

    private Uuids() {}
}
