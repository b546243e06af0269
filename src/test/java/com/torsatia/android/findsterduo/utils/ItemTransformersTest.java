/*
 * Checks the two discrete scroll item transformers. ScaleAlphaTransformer scales and fades an item
 * by its offset from the centre. ColorTransformer recolours the TextViews in a row and sets or
 * removes the row's background depending on that offset.
 */
package com.torsatia.android.findsterduo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yarolegovich.discretescrollview.transform.Pivot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ItemTransformersTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void scaleAndAlphaFallFromTheCentreToTheirMinimumsOneItemAway() {
        ScaleAlphaTransformer transformer = new ScaleAlphaTransformer.Builder().setMaxScale(1f).setMinScale(0.6f)
                .setMinAlpha(0.8f).setPivotX(Pivot.X.CENTER).setPivotY(Pivot.Y.CENTER).build();
        View item = new View(context);

        transformer.transformItem(item, 0f);
        assertEquals(1f, item.getScaleX(), 0.001f);
        assertEquals(1f, item.getAlpha(), 0.001f);

        // Half an item to the left sits halfway between the limits: scale 1 to 0.6 gives 0.8, and
        // alpha 1 to 0.8 gives 0.9.
        transformer.transformItem(item, -0.5f);
        assertEquals(0.8f, item.getScaleY(), 0.001f);
        assertEquals(0.9f, item.getAlpha(), 0.001f);

        // Three items away, both values stay clamped at their minimums.
        transformer.transformItem(item, 3f);
        assertEquals(0.6f, item.getScaleX(), 0.001f);
        assertEquals(0.8f, item.getAlpha(), 0.001f);
    }

    @Test
    public void centredItemTakesTheSelectedColourAndBackground() {
        ColorTransformer transformer = new ColorTransformer.Builder().setSelectedColor(Color.BLUE)
                .setUnselectedColor(Color.GRAY).setBackgroundSelected(new ColorDrawable(Color.WHITE)).build();
        LinearLayout row = new LinearLayout(context);
        TextView year = new TextView(context);
        TextView unit = new TextView(context);
        row.addView(year);
        row.addView(unit);

        // At 0.1 the selected background is set and both TextViews share one colour.
        transformer.transformItem(row, 0.1f);
        assertNotNull(row.getBackground());
        assertEquals(year.getCurrentTextColor(), unit.getCurrentTextColor());

        transformer.transformItem(row, 0f);
        // At the centre the text takes the selected colour.
        assertEquals(Color.BLUE, unit.getCurrentTextColor());

        // At 1.5 the background is removed and the text takes the unselected colour.
        transformer.transformItem(row, 1.5f);
        assertNull(row.getBackground());
        assertEquals(Color.GRAY, year.getCurrentTextColor());
    }
}
