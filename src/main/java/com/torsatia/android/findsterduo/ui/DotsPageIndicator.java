/*
 * Builds one oval dot view for each adapter page and recolours the dots whenever the pager selects
 * a page. initViewPager creates the dots and registers the page listener, and select paints them.
 */
package com.torsatia.android.findsterduo.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.torsatia.android.findsterduo.R;

/**
 * One dot per page of a pager, the current page's dot highlighted.
 */
public class DotsPageIndicator extends LinearLayout {

    public DotsPageIndicator(Context context) {
        super(context);
    }

    public DotsPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Call after the pager has its adapter; the dots follow its page changes from then on.
     */
    public void initViewPager(ViewPager viewPager) {
        // Clearing first means a repeated call does not leave the old dots next to the new ones.
        removeAllViews();
        setGravity(Gravity.CENTER);
        // 8 dp converted to pixels, so at a density of 2 each dot is 16 px wide with 8 px margins
        // on each side.
        int size = (int) (8 * getResources().getDisplayMetrics().density);
        // The adapter must already be set, and the dot count is fixed here, so pages added later
        // get no dot.
        for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
            View dot = new View(getContext());
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            dot.setBackground(shape);
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(size / 2, 0, size / 2, 0);
            addView(dot, params);
        }
        // Colours the dots now, because the listener only fires on later page changes.
        select(viewPager.getCurrentItem());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });
    }

    private void select(int position) {
        // Each background is the GradientDrawable created in initViewPager, which is why the cast
        // holds. A position past the last dot leaves every dot unselected.
        for (int i = 0; i < getChildCount(); i++) {
            ((GradientDrawable) getChildAt(i).getBackground()).setColor(ContextCompat.getColor(getContext(),
                    i == position ? R.color.dots_selected : R.color.dots_unselected));
        }
    }
}
