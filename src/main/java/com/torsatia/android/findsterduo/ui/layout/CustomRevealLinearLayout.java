/*
 * Replaces the instant show and hide of a LinearLayout with slide animations. setVisibility
 * records the requested state and starts a slide-in or slide-out animation, and the animation
 * listeners apply the real visibility through the superclass. The view becomes VISIBLE when the
 * slide-in starts and GONE when the slide-out ends, so an INVISIBLE request also ends as GONE.
 */
package com.torsatia.android.findsterduo.ui.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.torsatia.android.findsterduo.R;

/**
 * A View working as a {@link LinearLayout} but using right/left animation on appear/disappear
 *
 * @see LinearLayout
 */

public class CustomRevealLinearLayout extends LinearLayout {

    /**
     * Last requested visibility, which can differ from the real one while an animation runs. It
     * starts from the value the view had when init ran.
     */
    private volatile int visibility;
    private Animation inAnimation;
    private Animation outAnimation;

    public CustomRevealLinearLayout(Context context) {
        super(context);
        init(context);
    }

    public CustomRevealLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomRevealLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    protected void init(Context context) {
        visibility = getVisibility();
        inAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_from_left);
        inAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Calling super bypasses the overridden setVisibility, which would otherwise
                // record the state again and start another animation.
                CustomRevealLinearLayout.super.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        outAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_out_to_right);
        outAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The view stays on screen until the slide-out finishes, and is then removed from
                // layout.
                CustomRevealLinearLayout.super.setVisibility(GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    @Override
    public void setVisibility(int visibility) {
        // Repeated requests for the same state are ignored, so calling setVisibility(VISIBLE)
        // twice does not replay the slide-in. The null checks skip the animation if the method
        // runs before init has loaded the animations.
        if (this.visibility != visibility) {
            this.visibility = visibility;
            if (visibility == View.VISIBLE) {
                if (inAnimation != null) startAnimation(inAnimation);
            } else if (visibility == View.INVISIBLE || visibility == View.GONE) {
                if (outAnimation != null) startAnimation(outAnimation);
            }
        }
    }

}
