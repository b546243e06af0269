/*
 * Robolectric tests of the parser for advertising scan records. Each record is a length byte, then
 * a type byte, then payload, and the length counts the type byte plus the payload. The tests build
 * one byte array from a fixed head, a fixed payload and a tail set by each test. They check the
 * stored payloads and types, that a zero length stops parsing, and that a length past the end of
 * the array throws.
 */
package com.torsatia.android.findsterduo.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torsatia.android.findsterduo.bluetooth.record.AdRecordStore;
import com.torsatia.android.findsterduo.bluetooth.record.AdRecordUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdRecordTest {
    /**
     * Payload of the type 0xFF record; twelve bytes, so that record's length byte is 1 + 12 = 13.
     */
    private static final byte[] MANUFACTURER = {0x59, 0x00, 0x04, 1, 2, 3, 4, 5, 6, 1, 2, 3};

    private static byte[] advert(int... tail) {
        // Three records: 2 covers type 0x01 plus one byte, 5 covers type 0x09 plus TEST, and 13
        // covers type 0xFF plus the twelve payload bytes appended next.
        byte[] head = {2, 0x01, 0x06, 5, 0x09, 'T', 'E', 'S', 'T', 13, (byte) 0xFF};
        byte[] all = new byte[head.length + MANUFACTURER.length + tail.length];
        System.arraycopy(head, 0, all, 0, head.length);
        System.arraycopy(MANUFACTURER, 0, all, head.length, MANUFACTURER.length);
        // Tail values are cast to bytes, so 0xFE is stored as -2; the test compares against (byte)
        // 0xFE for that reason.
        for (int i = 0; i < tail.length; i++) all[head.length + MANUFACTURER.length + i] = (byte) tail[i];
        return all;
    }

    @Test
    public void recordsHoldThePayloadAfterLengthAndType() {
        AdRecordStore store = new AdRecordStore(AdRecordUtils.parseScanRecordAsSparseArray(advert(0, 0, 0)));
        // The 0xFF record is found under 255, so types are used as unsigned values.
        assertArrayEquals(MANUFACTURER, store.getRecord(255).getData());
        assertArrayEquals(new byte[]{'T', 'E', 'S', 'T'}, store.getRecord(9).getData());
        assertEquals(0x01, store.getRecord(1).getType());
        // No record of type 2 exists in the head, and the zero tail adds none.
        assertNull(store.getRecord(2));
    }

    @Test
    public void zeroLengthEndsTheRecords() {
        // The zero before 3 ends parsing, so the record of type 2 behind it is never read; without
        // the zero, 3 covers type 0x02 plus two bytes.
        AdRecordStore store = new AdRecordStore(AdRecordUtils.parseScanRecordAsSparseArray(advert(0, 3, 0x02, 0x59, 0xFE)));
        assertNull(store.getRecord(2));
        store = new AdRecordStore(AdRecordUtils.parseScanRecordAsSparseArray(advert(3, 0x02, 0x59, 0xFE)));
        assertArrayEquals(new byte[]{0x59, (byte) 0xFE}, store.getRecord(2).getData());
    }

    @Test(expected = IllegalArgumentException.class)
    public void lengthPastTheEndIsRejected() {
        // Length 4 needs the type and three bytes, but only 0x02 and 0x59 follow, so parsing must
        // throw IllegalArgumentException.
        AdRecordUtils.parseScanRecordAsSparseArray(advert(4, 0x02, 0x59));
    }
}
