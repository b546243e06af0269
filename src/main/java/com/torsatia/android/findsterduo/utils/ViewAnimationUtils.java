/*
 * Animates a view's layout height between zero and its content height over 300 ms, switching
 * visibility at the proper end. expand measures the view and then grows it, collapse shrinks it
 * and then hides it, and both run through animateHeight. The view must have layout params, since
 * every step writes their height.
 */
package com.torsatia.android.findsterduo.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

/**
 * Height animations that show or hide a view under its siblings.
 */
public final class ViewAnimationUtils {

    private static final long DURATION = 300;

    private ViewAnimationUtils() {
    }

    /**
     * Shows the view, growing it from no height to the height its content needs.
     */
    public static void expand(final View view) {
        // Measuring at the parent's width makes wrapped content report its real height. With no
        // laid-out parent, the width is left unconstrained.
        int width = view.getParent() instanceof View ? ((View) view.getParent()).getWidth() : 0;
        view.measure(width > 0 ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
                        : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int target = view.getMeasuredHeight();
        // Height is zeroed before the view becomes visible so that it does not flash at full size
        // for a frame.
        view.getLayoutParams().height = 0;
        view.setVisibility(View.VISIBLE);
        animateHeight(view, 0, target, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Returning to WRAP_CONTENT lets later content changes resize the view, instead of
                // it keeping the last animated pixel height.
                view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                view.requestLayout();
            }
        });
    }

    /**
     * Shrinks the view to no height, then hides it (GONE).
     */
    public static void collapse(final View view) {
        animateHeight(view, view.getHeight(), 0, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
                // Restoring WRAP_CONTENT lets a later plain setVisibility(VISIBLE) show the view
                // at its natural size.
                view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        });
    }

    private static void animateHeight(final View view, int from, int to, Animator.AnimatorListener listener) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(DURATION);
        animator.addUpdateListener(animation -> {
            // Each frame writes the interpolated height and requests a layout, because changing
            // the params alone does not re-measure the view.
            view.getLayoutParams().height = (int) animation.getAnimatedValue();
            view.requestLayout();
        });
        animator.addListener(listener);
        animator.start();
    }
}
