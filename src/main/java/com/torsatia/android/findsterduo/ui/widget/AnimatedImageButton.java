/*
 * Starts an endless scale pulse when the button is attached to a window and clears it when the
 * button is detached.
 */
package com.torsatia.android.findsterduo.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * An image button that pulses gently while it is on screen, to draw the eye.
 */
public class AnimatedImageButton extends AppCompatImageButton {

    public AnimatedImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Scales from 100% to 115% about the view's centre, using 0.5 of its own size on each
        // axis.
        ScaleAnimation pulse = new ScaleAnimation(1f, 1.15f, 1f, 1.15f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        pulse.setDuration(600);
        // REVERSE with INFINITE repeats follows each 600 ms grow with a 600 ms shrink, without
        // end.
        pulse.setRepeatMode(Animation.REVERSE);
        pulse.setRepeatCount(Animation.INFINITE);
        startAnimation(pulse);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The animation is stopped before detaching, so a later reattach starts a fresh pulse.
        clearAnimation();
        super.onDetachedFromWindow();
    }
}
