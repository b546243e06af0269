/*
 * Checks HorizontalPicker's day strip with hover, the today button, the month label and
 * auto-select all switched off, so the selection changes only through explicit calls or taps.
 * setUp fills ten days, oldest first and today last, and collects every listener callback in
 * picked. selected() reads the selection back from the Day objects rather than from the picker.
 */
package com.torsatia.android.findsterduo.helper.horizontalpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.droidparts.Injector;
import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HorizontalPickerTest {

    /**
     * Each Day the listener reports, in call order, so tests can compare whole sequences.
     */
    private final List<Day> picked = new ArrayList<>();
    private HorizontalPicker picker;
    private ArrayList<Day> days;

    @Before
    public void setUp() {
        Injector.setUp(RuntimeEnvironment.getApplication());
        picker = new HorizontalPicker(RuntimeEnvironment.getApplication(), null);
        picker.showHover(false).showTodayButton(false).showMonth(false).setAutoSelect(false)
                .setListener(picked::add).init();
        days = new ArrayList<>();
        // Offset i counts down, so list index is 9 - i and index 9 is today; the second Day
        // argument is true where i is divisible by 3, which gives indices 0, 3, 6 and 9.
        for (int i = 9; i >= 0; i--) {
            days.add(new Day(new DateTime().minusDays(i), i % 3 == 0));
        }
        picker.setDays(days);
    }

    /**
     * Returns the index of the one Day whose isSelected is true, or -1 if none is; the assertion
     * fails as soon as a second selected Day is found.
     */
    private int selected() {
        int selected = -1;
        for (int i = 0; i < days.size(); i++) {
            if (days.get(i).isSelected()) {
                assertEquals("one day is selected", -1, selected);
                selected = i;
            }
        }
        return selected;
    }

    @Test
    public void daysSetReplaceTheStripWithoutSelectingWhenAutoSelectIsOff() {
        assertEquals(10, picker.getNumDays());
        assertEquals(-1, selected());
        assertTrue(picked.isEmpty());
        assertTrue(days.get(9).isToday());
        assertFalse(days.get(8).isToday());
    }

    @Test
    public void selectingADayMarksOnlyItAndReportsIt() {
        // The second call moves the selection off index 6, but both calls still reach the
        // listener.
        picker.selectItem(6, days.get(6).getDate());
        picker.selectItem(9, days.get(9).getDate());
        assertEquals(9, selected());
        assertEquals(List.of(days.get(6), days.get(9)), picked);
    }

    @Test
    public void tapOnADayWithoutDataIsReportedButKeepsTheSelection() {
        // Index 0 was built with a true flag, so the tap selects it. Index 1 was built with false,
        // so its tap is reported to the listener while the selection stays at 0.
        picker.onClickView(null, 0);
        assertEquals(0, selected());

        picker.onClickView(null, 1);
        assertEquals(0, selected());
        assertEquals(List.of(days.get(0), days.get(1)), picked);
    }
}
