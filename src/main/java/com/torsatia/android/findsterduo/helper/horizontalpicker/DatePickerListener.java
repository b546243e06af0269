/*
 * Callback that hands over the Day a user picked.
 */
package com.torsatia.android.findsterduo.helper.horizontalpicker;

public interface DatePickerListener {
    void onDateSelected(Day dayItem);
}
