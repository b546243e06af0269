/*
 * Checks that DotsPageIndicator, once bound to a ViewPager, creates one dot per page and
 * highlights only the current page as the pager moves. selectedDot reads each dot's
 * GradientDrawable colour, compares it with R.color.dots_selected, and fails if two dots match.
 */
package com.torsatia.android.findsterduo.ui;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.torsatia.android.findsterduo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DotsPageIndicatorTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private int selectedDot(DotsPageIndicator dots) {
        // Stays -1 when no dot carries the selected colour, so a missing highlight fails the index
        // assertions.
        int selected = -1;
        for (int i = 0; i < dots.getChildCount(); i++) {
            // The cast expects every dot background to be a GradientDrawable; any other drawable
            // throws ClassCastException.
            int color = ((GradientDrawable) dots.getChildAt(i).getBackground()).getColor().getDefaultColor();
            if (color == ContextCompat.getColor(context, R.color.dots_selected)) {
                assertEquals("one dot is highlighted", -1, selected);
                selected = i;
            }
        }
        return selected;
    }

    @Test
    public void oneDotPerPageFollowingThePager() {
        ViewPager pager = new ViewPager(context);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                View page = new View(context);
                container.addView(page);
                return page;
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // Matches by identity between the page view and the object that instantiateItem
                // returned.
                return view == object;
            }
        });
        DotsPageIndicator dots = new DotsPageIndicator(context);
        dots.initViewPager(pager);
        assertEquals(3, dots.getChildCount());
        assertEquals(0, selectedDot(dots));

        pager.setCurrentItem(2);
        // Checked straight after setCurrentItem, so the indicator must update synchronously on the
        // pager's page change.
        assertEquals(2, selectedDot(dots));
    }
}
