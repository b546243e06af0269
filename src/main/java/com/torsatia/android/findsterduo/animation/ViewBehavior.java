/*
 * Positions a header view inside a CoordinatorLayout as an AppBarLayout collapses. Each change of
 * the app bar turns its offset and total scroll range into a collapse fraction, then slides the
 * header's left margin and vertical position between expanded and collapsed values. Margin
 * dimensions are read from resources on the first change and cached in fields for later passes.
 */
package com.torsatia.android.findsterduo.animation;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.ui.HeaderView;
import com.google.android.material.appbar.AppBarLayout;

public class ViewBehavior extends CoordinatorLayout.Behavior<HeaderView> {


    private Context mContext;
    private boolean isHide;

    private int mStartMarginLeft;
    private int mEndMargintLeft;
    private int mStartMarginBottom;
    private int mMarginRight;

    public ViewBehavior(Context context, AttributeSet attributeSet) {
        mContext = context;
    }


    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, HeaderView child,
                                   View dependency) {
        return dependency instanceof AppBarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, HeaderView child,
                                          View dependency) {
        shouldInitProperties(child, dependency);

        //Here the animate starts
        final int maxScrollDistance = ((AppBarLayout)dependency).getTotalScrollRange();
        // The factor is 0 with the app bar fully expanded and 1 when its Y offset reaches minus
        // the total scroll range.
        float expandedPercentageFactor = Math.abs(dependency.getY()) / maxScrollDistance;

        // Example: app bar height 600 at Y -200 with range 400 gives factor 0.5; a 50 pixel
        // header, 56 pixel toolbar and 20 pixel bottom margin give 400 - 50 - 1.5 - 10 = 338.5.
        float distanceYToSubtract =  ((dependency.getHeight() + dependency.getY()) - (child.getHeight())
                - ((getToolbarHeight() - child.getHeight()) * expandedPercentageFactor)/2)
                - (mStartMarginBottom * (1f - expandedPercentageFactor));

        CoordinatorLayout.LayoutParams lp =
                (CoordinatorLayout.LayoutParams) child.getLayoutParams();

        // The left margin grows by the end margin scaled by the factor, so with 16 and 56 it goes
        // from 16 expanded to 72 collapsed.
        lp.leftMargin = (int) (expandedPercentageFactor * mEndMargintLeft) + mStartMarginLeft;
        lp.rightMargin = mMarginRight;

        child.setLayoutParams(lp);

        child.setY(distanceYToSubtract);

        return true;
    }


    private void shouldInitProperties(HeaderView child, View dependency) {

        // Zero marks a margin as unread, so each resource is fetched on the first call only,
        // unless it resolves to zero.
        if (mStartMarginLeft == 0)
            mStartMarginLeft = mContext.getResources().getDimensionPixelOffset(R.dimen.header_view_start_margin_left);

        if (mEndMargintLeft == 0)
            mEndMargintLeft = mContext.getResources().getDimensionPixelOffset(R.dimen.header_view_end_margin_left);

        if (mStartMarginBottom == 0)
            mStartMarginBottom = mContext.getResources().getDimensionPixelOffset(R.dimen.header_view_start_margin_bottom);

        if (mMarginRight == 0)
            mMarginRight = mContext.getResources().getDimensionPixelOffset(R.dimen.header_view_end_margin_right);

    }


    public int getToolbarHeight() {
        int result = 0;
        TypedValue typedValue = new TypedValue();
        // Resolves the theme's action bar size; if the theme lacks that attribute the height stays
        // 0.
        if (mContext.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true))
        {
            result = TypedValue.complexToDimensionPixelSize(typedValue.data, mContext.getResources().getDisplayMetrics());
        }
        return result;
    }
}
