/*
 * Maps a second family of Bluetooth sensors to GATT service and characteristic UUIDs and decodes
 * their notification bytes into MazePacket objects. Only BRIDGE decodes anything; every other
 * constant's parse returns null. BRIDGE reads a shared 8-byte header, then branches on the type
 * byte to build either a location packet or a short packet. SENSOR_LIST holds four of the six
 * constants.
 */
package com.torsatia.android.findsterduo.bluetooth;

import com.torsatia.android.findsterduo.bluetooth.gatt.GattAttributesTrinity;
import com.torsatia.android.findsterduo.utils.LL;
import com.torsatia.android.findsterduo.utils.MazePacket;

import java.util.UUID;

public enum SensorTrinity {

    COMM(GattAttributesTrinity.UUID_COMM_SERV, GattAttributesTrinity.UUID_COMM_READ, GattAttributesTrinity.UUID_COMM_WRITE) {
        @Override
        public MazePacket parse(byte[] value) {
            return null;
        }
    },
    ACTIVITY(GattAttributesTrinity.UUID_ACC_SERV, GattAttributesTrinity.UUID_ACC_DATA, GattAttributesTrinity.UUID_ACC_CONTROL) {
        @Override
        public MazePacket parse(byte[] value) {

            return null;
        }
    },
    BRIDGE(GattAttributesTrinity.UUID_BRIDGE_SERV, GattAttributesTrinity.UUID_BRIDGE_DATA) {
        @Override
        public MazePacket parse(byte[] value) {

            //SYSTEM BITS
            int timestamp = ((value[0] & 0xff) << 24)
                    + ((value[1] & 0xff) << 16)
                    + ((value[2] & 0xff) << 8)
                    + (value[3] & 0xff);

            byte sampling = value[5];
            int precision = value[6] & 0xFF;

            // Byte 7 packs two 4-bit values, battery in the low nibble and gps_left in the high
            // one; 0x5A gives 10 and 5.
            int battery_nibble = value[7] & 0x0F;
            int gps_left_nibble = (value[7] & 0xF0) >> 4;

            byte type_nibble = value[4];

            switch (type_nibble) {
                case 0://LOCATION
                    // Coordinates are little-endian signed 32-bit integers in bytes 8 to 11 and 12
                    // to 15; shifting the top byte into bit 31 lets negative values come through.
                    int latitude = ((value[11] & 0xff) << 24)
                            + ((value[10] & 0xff) << 16)
                            + ((value[9] & 0xff) << 8)
                            + (value[8] & 0xff);
                    int longitude = ((value[15] & 0xff) << 24)
                            + ((value[14] & 0xff) << 16)
                            + ((value[13] & 0xff) << 8)
                            + (value[12] & 0xff);
                    int satellites_nibble = value[16] & 0x0F;
                    int satellite_tracking_nibble = (value[16] & 0xF0) >> 4;

                    // Byte 17 is the last one read, so a location payload needs at least 18 bytes.
                    int power_nibble = value[17] & 0xFF;

                    // Scaling by 1e-7 turns 515000000 into 51.5 degrees.
                    double finalLatitude = (latitude * 1.0e-7);
                    double finalLongitude = (longitude * 1.0e-7);

                    boolean gps_valid = true;
                    LL latlng = null;

                    // Out-of-range values, or either coordinate exactly 0, give an empty LL and
                    // gps_valid false instead of a position.
                    if (finalLatitude < -90 || finalLatitude > 90 || finalLongitude < -180 || finalLongitude > 180 || (finalLatitude == 0 || finalLongitude == 0)) {
                        latlng = new LL();
                        gps_valid = false;
                    } else {
                        latlng = new LL(finalLatitude, finalLongitude);
                    }


                    // The satellite nibble is multiplied by 10 when passed on, so a nibble of 3
                    // becomes 30.
                    return new MazePacket(this, timestamp, latlng, gps_valid, satellite_tracking_nibble, sampling, precision, battery_nibble, gps_left_nibble, satellites_nibble * 10, power_nibble);


                // Types 1 to 5 skip the location bytes, so these payloads need only 8 bytes; the
                // raw type byte is passed along.
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    return new MazePacket(this, timestamp, value[4], sampling, precision, battery_nibble, gps_left_nibble);


            }

            // Any other type value, including a negative byte, returns null.
            return null;
        }
    },
    GNSS(GattAttributesTrinity.GNSS_SERV, GattAttributesTrinity.GNSS_DATA, GattAttributesTrinity.GNSS_CONTROL) {
        @Override
        public MazePacket parse(byte[] value) {

            return null;
        }
    },
    BATTERY(GattAttributesTrinity.UUID_BATT_SERV, GattAttributesTrinity.UUID_BATT_DATA) {
        @Override
        public MazePacket parse(byte[] value) {

            return null;
        }
    },
    BATTERY_STATUS(GattAttributesTrinity.UUID_BATT_SERV, GattAttributesTrinity.UUID_BATT_STATUS_DATA) {
        @Override
        public MazePacket parse(byte[] value) {

            return null;
        }

    };

    public static final SensorTrinity[] SENSOR_LIST = {
            SensorTrinity.COMM,
            SensorTrinity.BRIDGE,
            SensorTrinity.BATTERY,
            SensorTrinity.BATTERY_STATUS
    };

    private UUID service;
    private UUID data;
    private UUID write;

    SensorTrinity(UUID service, UUID data, UUID write) {
        this.service = service;
        this.data = data;
        this.write = write;
    }

    /**
     * The two-UUID form leaves write null, so getWriteUUID returns null for BRIDGE, BATTERY and
     * BATTERY_STATUS.
     */
    SensorTrinity(UUID service, UUID data) {
        this.service = service;
        this.data = data;
        this.write = null;
    }


    public UUID getServiceUUID() {
        return service;
    }

    public UUID getDataUUID() {
        return data;
    }

    public UUID getWriteUUID() {
        return write;
    }

    abstract public MazePacket parse(byte[] value);

}
