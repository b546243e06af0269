package com.torsatia.android.findsterduo.helper.ruler;

/**
 * Intermediate values come while the ruler moves; the value comes once it has settled.
 */
public interface RulerValuePickerListener {
    void onValueChange(int selectedValue);

    void onIntermediateValueChange(int selectedValue);
}
