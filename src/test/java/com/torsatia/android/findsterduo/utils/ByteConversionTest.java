/*
 * Checks the byte helpers in ByteUtils, the standard-name lookup in UUIDUtils, and how a battery
 * status byte maps onto the BattState enums by ordinal.
 */
package com.torsatia.android.findsterduo.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ByteConversionTest {

    @Test
    public void bytesPrintAsUpperCaseHexTwoDigitsEach() {
        assertEquals("0A1BFF00", ByteUtils.byteArrayToHexString(new byte[]{0x0A, 0x1B, (byte) 0xFF, 0}));
        assertEquals("", ByteUtils.byteArrayToHexString(new byte[0]));
        // Null input also gives the empty string, not an exception.
        assertEquals("", ByteUtils.byteArrayToHexString(null));
    }

    @Test
    public void macAddressRoundTripsAndBootloaderAddressIsOneHigher() {
        byte[] mac = {(byte) 0xC0, (byte) 0xFF, (byte) 0xEE, 0x00, 0x00, 0x0F};
        assertEquals("C0:FF:EE:00:00:0F", ByteUtils.getMacFromByteArray(mac));
        // Lower-case input parses to the same bytes that print in upper case above.
        assertArrayEquals(mac, ByteUtils.hexAddressFromString("c0:ff:ee:00:00:0f"));

        byte[] boot = ByteUtils.hexAddressFromString("AA:BB:CC:DD:EE:0F");
        // Adding one to 0x0F carries into the next hex digit, giving 10, which prints back
        // correctly.
        boot[boot.length - 1] += 1;
        assertEquals("AA:BB:CC:DD:EE:10", ByteUtils.getMacFromByteArray(boot));
    }

    @Test
    public void intIsReadBigEndianLikeTheNetworkIdBytes() {
        assertEquals(0x01020304, ByteUtils.getIntFromByteArray(new byte[]{1, 2, 3, 4}));
        // The leading 0xFF lands in the top bits without spreading into the lower bytes, giving
        // the negative int 0xFFEEDD05.
        assertEquals(0xFFEEDD05, ByteUtils.getIntFromByteArray(new byte[]{(byte) 0xFF, (byte) 0xEE, (byte) 0xDD, 5}));
    }

    @Test
    public void standardUuidsHaveNamesInAnyCaseOthersKeepTheDefault() {
        assertEquals("Battery Level", UUIDUtils.lookup("00002A19-0000-1000-8000-00805F9B34FB", "x"));
        assertEquals("Client Characteristic Configuration", UUIDUtils.lookup("00002902-0000-1000-8000-00805f9b34fb", "x"));
        String other = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
        // A UUID with no standard name returns the default argument unchanged.
        assertEquals(other, UUIDUtils.lookup(other, other));
    }

    @Test
    public void batteryStatusFieldsDecodeByOrdinal() {
        // charged (not charging, not discharging), charging, discharging, as the controller reads them
        int[] status = {0xAB, 0xBB, 0xAF};
        BattState.Charging[] charging = {BattState.Charging.Not_Charging, BattState.Charging.Charging, BattState.Charging.Not_Charging};
        BattState.Discharging[] discharging = {BattState.Discharging.Not_Discharging, BattState.Discharging.Not_Discharging, BattState.Discharging.Discharging};
        // Each byte is split into two-bit fields used as enum ordinals. 0xAB = 10 10 10 11 gives 3
        // for present and 2 each for discharging, charging and level, while 0xBB raises the
        // charging field to 3 and 0xAF raises the discharging field to 3.
        for (int i = 0; i < status.length; i++) {
            assertEquals(BattState.Present.Present, BattState.Present.values()[status[i] & 0x03]);
            assertEquals(discharging[i], BattState.Discharging.values()[(status[i] & 0x0C) >> 2]);
            assertEquals(charging[i], BattState.Charging.values()[(status[i] & 0x30) >> 4]);
            assertEquals(BattState.Level.Good, BattState.Level.values()[(status[i] & 0xC0) >> 6]);
        }
    }
}
