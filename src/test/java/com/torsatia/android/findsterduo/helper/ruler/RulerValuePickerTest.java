/*
 * Checks that RulerValuePicker keeps a value chosen before its range exists, and that its listener
 * sees intermediate values while scrolling but a settled value only once scrolling stops and
 * snaps. The picker's first child is a HorizontalScrollView, and valueAt maps that view's scroll
 * offset to a value. The test works out offsets from a spacing of 8 dp per unit.
 */
package com.torsatia.android.findsterduo.helper.ruler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RulerValuePickerTest {

    @Test
    public void valueChosenBeforeTheRangeIsPlacedAndOnlyASettledMoveIsReported() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RulerValuePicker picker = new RulerValuePicker(activity);
        activity.setContentView(picker, new FrameLayout.LayoutParams(400, 100));
        List<Integer> settled = new ArrayList<>();
        List<Integer> moving = new ArrayList<>();
        // The value is chosen before any range is set, and it is checked only once the range and
        // layout exist.
        picker.selectValue(150);
        picker.setMinMaxValue(0, 200);
        picker.setValuePickerListener(new RulerValuePickerListener() {
            @Override
            public void onValueChange(int selectedValue) {
                settled.add(selectedValue);
            }

            @Override
            public void onIntermediateValueChange(int selectedValue) {
                moving.add(selectedValue);
            }
        });
        // Gives layout and any posted scroll time to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        HorizontalScrollView scroll = (HorizontalScrollView) ((ViewGroup) picker).getChildAt(0);
        assertEquals(150, picker.valueAt(scroll.getScrollX()));
        // Placing the value by code doesn't call onValueChange.
        assertTrue("a placed value is not reported", settled.isEmpty());

        // Converts the 8 dp unit spacing to pixels. At density 1 it is 8 px, so 72.3 units is
        // offset 578 (578.4 rounded), which valueAt reads as 72.
        float spacing = 8 * activity.getResources().getDisplayMetrics().density;
        scroll.scrollTo(Math.round(72.3f * spacing), 0);
        // A scroll move reports its value through onIntermediateValueChange right away, before any
        // settling.
        assertEquals(72, (int) moving.get(moving.size() - 1));
        // After two seconds the scroll has snapped to the exact offset of 72 (576 px at density
        // 1), and 72 is reported once as settled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(Math.round(72 * spacing), scroll.getScrollX());
        assertEquals(List.of(72), settled);
    }
}
