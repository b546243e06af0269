package com.torsatia.android.findsterduo.bluetooth.record;

import android.util.SparseArray;

/**
 * The records of one advert by AD type.
 */
public class AdRecordStore {
    private final SparseArray<AdRecord> records;

    public AdRecordStore(SparseArray<AdRecord> records) {
        this.records = records;
    }

    /**
     * @return the record of this AD type, or null when the advert has none
     */
    public AdRecord getRecord(int type) {
        return records.get(type);
    }
}
