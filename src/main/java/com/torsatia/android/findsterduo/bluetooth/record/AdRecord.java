package com.torsatia.android.findsterduo.bluetooth.record;

/**
 * One advertising data structure: its AD type and the payload after the length and type bytes.
 */
public class AdRecord {
    private final int type;
    private final byte[] data;

    public AdRecord(int type, byte[] data) {
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public byte[] getData() {
        return data;
    }
}
