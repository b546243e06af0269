// The device stand-in's names for the GATT UUIDs it serves: the app's own bluetooth.gatt.GattAttributes (v1)
// and GattAttributesTrinity (model 4: hub and pet tracker).
package stubdevice;

import com.torsatia.android.findsterduo.bluetooth.gatt.GattAttributes;
import com.torsatia.android.findsterduo.bluetooth.gatt.GattAttributesTrinity;

import java.util.UUID;

public final class Uuids {
    public static final UUID COMM_SERV = GattAttributesTrinity.UUID_COMM_SERV, COMM_READ = GattAttributesTrinity.UUID_COMM_READ,
            COMM_WRITE = GattAttributesTrinity.UUID_COMM_WRITE;
    public static final UUID ACC_SERV = GattAttributesTrinity.UUID_ACC_SERV, ACC_DATA = GattAttributesTrinity.UUID_ACC_DATA,
            ACC_CONTROL = GattAttributesTrinity.UUID_ACC_CONTROL, ACC_INFO = GattAttributesTrinity.UUID_ACC_INFO;
    public static final UUID BRIDGE_SERV = GattAttributesTrinity.UUID_BRIDGE_SERV, BRIDGE_DATA = GattAttributesTrinity.UUID_BRIDGE_DATA;
    public static final UUID GNSS_SERV = GattAttributesTrinity.GNSS_SERV, GNSS_DATA = GattAttributesTrinity.GNSS_DATA,
            GNSS_CONTROL = GattAttributesTrinity.GNSS_CONTROL, GNSS_INFO = GattAttributesTrinity.GNSS_INFO;
    public static final UUID BATT_SERV = GattAttributesTrinity.UUID_BATT_SERV, BATT_DATA = GattAttributesTrinity.UUID_BATT_DATA,
            BATT_STATUS = GattAttributesTrinity.UUID_BATT_STATUS_DATA;
    public static final UUID DIS_SERV = GattAttributesTrinity.DEVICE_INFORMATION_SERV, SERIAL = GattAttributesTrinity.DEVICE_SERIAL_NUMBER,
            FIRMWARE = GattAttributesTrinity.DEVICE_FIRMWARE_REVISION, SOFTWARE = GattAttributesTrinity.DEVICE_SOFTWARE_REVISION;
    public static final UUID CCCD = GattAttributesTrinity.CLIENT_CHARACTERISTIC_CONFIG;

    public static final UUID V1_KEY_SERV = GattAttributes.UUID_KEY_SERV, V1_KEY_DATA = GattAttributes.UUID_KEY_DATA;
    public static final UUID V1_COMM_SERV = GattAttributes.UUID_COMM_SERV, V1_COMM_READ = GattAttributes.UUID_COMM_READ,
            V1_COMM_WRITE = GattAttributes.UUID_COMM_WRITE;
    public static final UUID V1_ACC_SERV = GattAttributes.UUID_ACC_SERV, V1_ACC_DATA = GattAttributes.UUID_ACC_DATA;
    public static final UUID V1_GPS_SERV = GattAttributes.UUID_GPS_SERV, V1_GPS_DATA = GattAttributes.UUID_GPS_DATA;

    private Uuids() {}
}
