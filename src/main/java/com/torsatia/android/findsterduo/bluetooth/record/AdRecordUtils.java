package com.torsatia.android.findsterduo.bluetooth.record;

import android.util.SparseArray;

import java.util.Arrays;

/**
 * Splits raw advertising bytes ([length][type][data...] repeated) into records.
 */
public class AdRecordUtils {

    /**
     * Reads records until a zero length (the padding) or the end of the buffer. When a type
     * repeats, the last record wins.
     *
     * @throws IllegalArgumentException when a length runs past the end of the buffer
     */
    public static SparseArray<AdRecord> parseScanRecordAsSparseArray(byte[] scanRecord) {
        SparseArray<AdRecord> records = new SparseArray<>();
        int index = 0;
        while (index < scanRecord.length) {
            int length = scanRecord[index++] & 0xFF;
            if (length == 0) break;
            if (index + length > scanRecord.length) {
                throw new IllegalArgumentException("Record of length " + length + " at " + (index - 1) + " runs past the end");
            }
            int type = scanRecord[index] & 0xFF;
            records.put(type, new AdRecord(type, Arrays.copyOfRange(scanRecord, index + 1, index + length)));
            index += length;
        }
        return records;
    }
}
