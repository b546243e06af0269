/*
 * Checks how SensorTrinity.BRIDGE.parse turns an 18-byte collar record into a MazePacket. A local
 * builder lays the record out byte by byte. The tests then read back the position, accuracy,
 * activity, paws, link, battery and packet-type flags. They cover a full poll with a fix, a poll
 * without one, and header-only types 3, 5 and 6. They also check when a directly heard RSSI counts
 * as Bluetooth.
 */
package com.torsatia.android.findsterduo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torsatia.android.findsterduo.bluetooth.SensorTrinity;

import org.droidparts.Injector;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MazePacketTest {

    @Before
    public void setUp() {
        Injector.setUp(RuntimeEnvironment.getApplication());
    }

    /** A BRIDGE record as the collar sends it. */
    private static byte[] packet(int networkId, int type, int sf, int accuracy, int gpsLeft, int battery,
                                 int lat1e7, int lng1e7, int activity, int pawsTens, int power) {
        // The network id is big-endian, while latitude and longitude are little-endian ints in
        // 1e-7 degrees. Byte 7 packs gpsLeft in the high nibble and battery in the low one, so
        // gpsLeft 2 and battery 15 give 0x2F. Byte 16 packs activity and paws-in-tens the same
        // way.
        return new byte[]{
                (byte) (networkId >> 24), (byte) (networkId >> 16), (byte) (networkId >> 8), (byte) networkId,
                (byte) type, (byte) sf, (byte) accuracy, (byte) (gpsLeft << 4 | battery),
                (byte) lat1e7, (byte) (lat1e7 >> 8), (byte) (lat1e7 >> 16), (byte) (lat1e7 >> 24),
                (byte) lng1e7, (byte) (lng1e7 >> 8), (byte) (lng1e7 >> 16), (byte) (lng1e7 >> 24),
                (byte) (activity << 4 | pawsTens), (byte) power};
    }

    @Test
    public void pollWithFixCarriesPositionActivityPawsAndLink() {
        // Worked values: 481234567 / 1e7 = 48.1234567 degrees, and -117654321 gives -11.7654321.
        // Battery 15 of 15 reads as 100, and paws tens 4 reads as 40.
        MazePacket p = SensorTrinity.BRIDGE.parse(packet(0x12345678, 0, 7, 3, 2, 15, 481234567, -117654321, 2, 4, 14));
        assertEquals(0x12345678L, p.getNetwordId());
        assertTrue(p.poll());
        assertFalse(p.timeout() || p.crc());
        assertTrue(p.hasFix());
        assertEquals(48.1234567, p.getLatLng().getLatitude(), 1e-9);
        assertEquals(-11.7654321, p.getLatLng().getLongitude(), 1e-9);
        assertEquals(3, p.getAccuracy());
        // An accuracy of 3 passes a limit of 3 but fails a limit of 2.
        assertTrue(p.isLocationAccurate(3));
        assertFalse(p.isLocationAccurate(2));
        assertEquals(2, p.getActivity());
        assertEquals(40, p.getPaws());
        assertEquals(7, p.getSF());
        assertEquals(14, p.getPWR());
        assertEquals(100, p.getBattValue());
        assertEquals(1, p.getConnectivityValue());
    }

    @Test
    public void pollWithoutFixIsNeverAccurate() {
        // A zero latitude with a non-zero longitude still counts as no fix. Battery 6 of 15 gives
        // 6 * 100 / 15 = 40.
        MazePacket p = SensorTrinity.BRIDGE.parse(packet(5, 0, 0, 0, 0, 6, 0, 117654321, 0, 0, 0));
        assertFalse(p.hasFix());
        assertFalse(p.isLocationAccurate(5));
        assertFalse(p.getLatLng().isValid());
        assertEquals(40, p.getBattValue());
        assertEquals(0, p.getActivity());
    }

    @Test
    public void headerOnlyPacketsAreTypedByByteFourAndCarryNoPosition() {
        // Type 3 is a timeout; its trailing bytes are ignored, so it has no position and no power.
        MazePacket timeout = SensorTrinity.BRIDGE.parse(packet(0xFFEEDD01, 3, 9, 0, 0, 0, 0, 0, 0, 0, 0));
        assertTrue(timeout.timeout());
        assertFalse(timeout.poll());
        // Casting the int literal to long sign-extends it, so the expected id is negative, not
        // 0xFFEEDD01L.
        assertEquals((long) 0xFFEEDD01, timeout.getNetwordId());
        assertEquals(9, timeout.getSF());
        assertEquals(-1, timeout.getPWR());
        assertNull(timeout.getLatLng());
        assertTrue(SensorTrinity.BRIDGE.parse(packet(1, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0)).crc());
        // Type 5 is a CRC packet, while type 6 is not a known type and parses to null.
        assertNull(SensorTrinity.BRIDGE.parse(packet(1, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0)));
    }

    @Test
    public void onlyAStrongEnoughDirectRssiCountsAsBluetooth() {
        // A freshly parsed packet is not BLE. An RSSI of -70.5 makes it count, and -120 takes it
        // back out.
        MazePacket p = SensorTrinity.BRIDGE.parse(packet(1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
        assertFalse(p.ble());
        p.setBleRssi(-70.5f);
        assertTrue(p.ble());
        p.setBleRssi(-120f);
        assertFalse(p.ble());
    }
}
