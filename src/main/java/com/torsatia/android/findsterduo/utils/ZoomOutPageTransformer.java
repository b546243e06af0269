/*
 * Shrinks, fades and shifts ViewPager pages as they move away from the centre. Pages more than one
 * page away are made fully transparent.
 */
package com.torsatia.android.findsterduo.utils;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Pages leaving the centre shrink to 85 % and fade to half, sliding in towards it.
 */
public class ZoomOutPageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    @Override
    public void transformPage(View view, float position) {
        if (position < -1 || position > 1) {
            view.setAlpha(0f);
            return;
        }
        // Scale stops at 0.85 once the page is 0.15 off centre, so position 0.1 gives 0.9.
        float scale = Math.max(MIN_SCALE, 1 - Math.abs(position));
        float margin = (1 - scale) / 2;
        view.setTranslationX(position < 0 ? view.getWidth() * margin - view.getHeight() * margin / 2
                : -view.getWidth() * margin + view.getHeight() * margin / 2);
        view.setScaleX(scale);
        view.setScaleY(scale);
        // Maps scale 0.85..1 onto alpha 0.5..1, so a scale of 0.9 gives 0.5 + (0.05 / 0.15) × 0.5
        // ≈ 0.67.
        view.setAlpha(MIN_ALPHA + (scale - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
    }
}
