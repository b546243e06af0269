/*
 * Callbacks for picking a day with a tracker type and for the picker's drag start and stop.
 */
package com.torsatia.android.findsterduo.helper.horizontalpicker;

public interface HorizontalPickerListener {
    void onDateSelected(Day dayItem, int currentSelectedTrackerType);
    
    void onDraggingPicker();
    
    void onStopDraggingPicker(int firstShowingDay, int lastShowingDay);

}
