/*
 * A list that discards its oldest element when add would exceed a fixed size.
 */
package com.torsatia.android.findsterduo.utils;

import java.util.ArrayList;

public class FixedSizeArrayList<T> extends ArrayList<T> {
    private final int maxSize;

    public FixedSizeArrayList(int maxSize) {
        this.maxSize = maxSize;
    }

    // Always trim the array size to maxSize
    @Override
    public boolean add(T value) {
        // With maxSize 3 and three items, the fourth add removes index 0.
        if (size() >= maxSize) {
            remove(0);
        }
        return super.add(value);
    }
}
