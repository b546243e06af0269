/*
 * Animates a view's layout width from its width at construction time to a target width, updating
 * the layout params and requesting layout on each frame.
 */
package com.torsatia.android.findsterduo.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * A {@link android.view.animation.Animation} to animate a view's resize width
 *
 */
public class ResizeWidthAnimation extends Animation {

    private View mView;
    private int mStartWidth;
    private int mWidth;

    public ResizeWidthAnimation(View view, int width) {
        mView = view;
        mWidth = width;
        // The start width is read once here, so the view must already be laid out or the animation
        // starts from 0.
        mStartWidth = view.getWidth();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {

        // Linear in the interpolated time: from 100 to 300 at time 0.25 gives 100 + 50 = 150.
        int newWidth = mStartWidth + (int) ((mWidth - mStartWidth) * interpolatedTime);

        mView.getLayoutParams().width = newWidth;
        mView.requestLayout();
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
