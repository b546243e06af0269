/*
 * Maps each Bluetooth sensor type to the GATT service and characteristic UUIDs used to reach it,
 * and turns raw notification bytes from that characteristic into a Packet. Each constant overrides
 * parse with its own byte layout; all four read byte 2, and bytes 0 and 1 decide between a full
 * packet and a short one. SENSOR_LIST lists the four constants with COMM first.
 */
package com.torsatia.android.findsterduo.bluetooth;

import com.torsatia.android.findsterduo.bluetooth.gatt.GattAttributes;
import com.torsatia.android.findsterduo.utils.LL;
import com.torsatia.android.findsterduo.utils.MapUtils;
import com.torsatia.android.findsterduo.utils.Packet;

import java.io.IOException;
import java.util.UUID;

public enum Sensor {

    KEYS(GattAttributes.UUID_KEY_SERV, GattAttributes.UUID_KEY_DATA) {
        @Override
        public Packet parse(byte[] value) {

            // Masking with 0xff reads the byte as unsigned, so a byte of -1 gives 255.
            int major = value[2] & 0xff;

            // Only a first byte of 5 with a second byte other than 1 yields a packet carrying byte
            // 3; every other combination gives the short three-argument packet.
            if (value[0] == 5 && value[1] != 1) {
                int service = value[3] & 0xff;
                return new Packet(this, major, null, -1, service, -1, -1, -1, -1, -1, -1, -1, -1);

            } else {
                return new Packet(this, major, 1);
            }

        }
    },
    COMM(GattAttributes.UUID_COMM_SERV, GattAttributes.UUID_COMM_READ, GattAttributes.UUID_COMM_WRITE) {
        @Override
        public Packet parse(byte[] value) {

            // A first byte other than 4 or 5 returns null, so callers must handle a missing
            // packet.
            if (value[0] == 5 || value[0] == 4) {

                // error end
                if (value[1] == 1) {
                    // When the second byte is 1, byte 2 is passed on signed and unmasked.
                    byte data = value[2];
                    return new Packet(this, data, 1);
                }

                int major = value[2] & 0xff;
                int service = value[3] & 0xff;
                int rssi = -1;
                byte statusByte = -1;
                byte battery_level = -1;
                byte battery_voltage = -1;

                // Bytes 4 and 8 to 11 are read only for a nonzero major, so such a payload needs
                // at least 12 bytes or indexing throws ArrayIndexOutOfBoundsException.
                if (major != 0) {
                    statusByte = value[4];
                    // Bytes 8 and 9 are joined as high and low parts and made positive; for
                    // example 0 and 60 give 60.
                    rssi = Math.abs((value[8] << 8) | (value[9]));
                    battery_voltage = value[10];
                    battery_level = value[11];
                }

                return new Packet(this, major, null, -1, -1, statusByte, service, -1, rssi, battery_voltage, battery_level, -1, -1);


            } else {
                return null;
            }
        }
    },
    ACCELEROMETER(GattAttributes.UUID_ACC_SERV, GattAttributes.UUID_ACC_DATA) {
        @Override
        public Packet parse(byte[] value) {
            int major = value[2] & 0xff;

            // Byte 4 is read as an unsigned battery level only on the full-packet path.
            if (value[0] == 5 && value[1] != 1) {
                int service = value[3] & 0xff;
                int battery_level = value[4] & 0xff;
                return new Packet(this, major, null, service, -1, -1, -1, -1, -1, -1, -1, -1, battery_level);

            } else {
                return new Packet(this, major, 1);
            }
        }
    },


    GPS(GattAttributes.UUID_GPS_SERV, GattAttributes.UUID_GPS_DATA) {
        @Override
        public Packet parse(byte[] value) {
            // Unlike the other sensors, major is kept signed here.
            int major = value[2];

            if (value[0] == 5 && value[1] != 1) {

                int fix_type = value[3];

                LL latlng = new LL();

                // Byte 14 is read on every full packet, so one needs at least 15 bytes even
                // without a fix.
                int satellites = (int) value[14] & 0xff;

                // Coordinates are decoded only for fix type 1; otherwise the packet carries the
                // empty LL.
                if (fix_type == 1) {
                    int latD = value[4] & 0xff;
                    int latD1 = value[5] & 0xff;
                    int latM = value[6] & 0xff;
                    int latM1 = value[7] & 0xff;
                    char ns = (char) value[8];
                    int lonD = value[9] & 0xff;
                    int lonD1 = value[10] & 0xff;
                    int lonM = value[11] & 0xff;
                    int lonM1 = value[12] & 0xff;
                    char ew = (char) value[13];
                    // Degrees are D times 100 plus D1 and the fraction is M times 256 plus M1;
                    // latitude bytes 45, 30, 1, 44 and N begin the string as 4530.0300,N.
                    String payloadASCII = String.format("%04d.%04d,%c,%05d.%04d,%c", (latD * 100 + latD1), (latM * 256 + latM1), ns, (lonD * 100 + lonD1), (lonM * 256 + lonM1), ew);

                    try {
                        // On IOException latlng keeps the empty LL created above.
                        latlng = MapUtils.nmeaStringToLatLng(payloadASCII);
                    } catch (IOException ex) {
                        // keep the empty position when the NMEA string can't be parsed
                    }

                }

                return new Packet(this, major, latlng, -1, -1, -1, -1, fix_type, -1, -1, -1, satellites, -1);

            } else {
                return new Packet(this, major, 1);
            }
        }
    };

    public static final Sensor[] SENSOR_LIST = {
            Sensor.COMM,
            Sensor.KEYS,
            Sensor.ACCELEROMETER,
            Sensor.GPS
    };

    private UUID service;
    private UUID data;
    private UUID write;

    Sensor(UUID service, UUID data, UUID write) {
        this.service = service;
        this.data = data;
        this.write = write;
    }

    /**
     * Constants built with two UUIDs have no write characteristic, so getWriteUUID returns null
     * for them.
     */
    Sensor(UUID service, UUID data) {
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

    /**
     * Each constant supplies its own byte layout; parse may return null, as COMM does for an
     * unknown first byte.
     */
    abstract public Packet parse(byte[] value);

}
