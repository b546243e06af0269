/*
 * Checks the byte layout that FrameHeader and FrameData read, plus the MAC address rules in
 * MacAddressUtils. header() builds a 16-byte header whose multi-byte fields are little-endian, and
 * the data tests parse frames against it.
 */
package com.torsatia.android.findsterduo.task.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torsatia.android.findsterduo.utils.MacAddressUtils;

import org.junit.Test;

public class FrameParsingTest {

    private static byte[] header() {
        // Epoch 04 03 02 01 reads as 0x01020304 and entry count 2C 01 as 0x012C = 300; entry size
        // 8 sits at index 8 and battery 77 at index 10.
        return new byte[]{0x10, 2, 0x04, 0x03, 0x02, 0x01, 0x2C, 0x01, 8, 0, 77, 0, 0, 0, 0, 0};
    }

    @Test
    public void headerReadsLittleEndianFieldsAndBattery() {
        FrameHeader h = new FrameHeader(header());
        assertEquals(0x10, h.getTag());
        assertEquals(2, h.getVersion());
        assertEquals(0x01020304L, h.getEpoch());
        assertEquals(300, h.getNumberOfEntries());
        assertEquals(8, h.getEntrySize());
        assertEquals(77, h.getBattery());
    }

    @Test
    public void dataFrameUnpacksPawsAndTwoBitActivity() {
        FrameHeader h = new FrameHeader(header());
        // Diff 3C 00 gives 60 and paws E8 03 gives 1000. 0xB4 = 10 11 01 00 splits from its high
        // bits into activities 2, 3, 1, 0, and the last byte, 9, is the activity resume.
        byte[] d = {0x20, 1, 0x3C, 0x00, (byte) 0xE8, 0x03, (byte) 0xB4, 0, 0, 0, 0, 9};
        FrameData f = new FrameData(d, 0, h);
        assertEquals(60, f.getDiff());
        assertEquals(1000, f.getPaws());
        // Only the first four entries are compared, because the raw array may be longer.
        assertArrayEquals(new int[]{2, 3, 1, 0}, java.util.Arrays.copyOf(f.getActivityRaw(), 4));
        assertEquals(9, f.getActivityResume());
    }

    @Test
    public void truncatedDataFrameLeavesMissingBytesZero() {
        // Only the low paws byte is present, so paws is 0x10, and the absent resume byte reads as
        // 0.
        FrameData f = new FrameData(new byte[]{0x20, 1, 5, 0, 0x10}, 0, new FrameHeader(header()));
        assertEquals(5, f.getDiff());
        assertEquals(0x10, f.getPaws());
        assertEquals(0, f.getActivityResume());
    }

    @Test
    public void macAddressRulesTellProductLines() {
        // In these cases the second octet decides: 02 passes the V1 rule and 04 fails, 03 is a
        // Findster and 01 is not, and 02 marks a kids device.
        assertTrue(MacAddressUtils.validateV1Mac("01:02:07:03:aa:bb"));
        assertFalse(MacAddressUtils.validateV1Mac("01:04:07:03:aa:bb"));
        assertTrue(MacAddressUtils.isValidFindster("aa:03:05:00:00:00:00:00"));
        assertFalse(MacAddressUtils.isValidFindster("aa:01:05:00:00:00:00:00"));
        assertTrue(MacAddressUtils.isKidsDevice("aa:02:05:00:00:00:00:00"));
        assertTrue(MacAddressUtils.containsHWVersion("aa:03:05:00:00:00:00:00", "05"));
        // The same version octet fails when the address has six groups instead of eight.
        assertFalse(MacAddressUtils.containsHWVersion("aa:03:05:00:00:00", "05"));
    }
}
