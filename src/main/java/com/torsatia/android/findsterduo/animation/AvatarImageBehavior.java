/*
 * Moves and shrinks a circular avatar image inside a CoordinatorLayout as a Toolbar it depends on
 * moves. On the first change it caches the avatar's starting center and size and the toolbar's
 * starting center. Each change then derives a factor from the toolbar's position and interpolates
 * the avatar's center and square size between those cached start values and fixed end values.
 * shouldInitProperties must fill the cached fields before the interpolation reads them, which
 * onDependentViewChanged ensures by calling it first.
 */
package com.torsatia.android.findsterduo.animation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.ui.widget.CircularImageView;

public class AvatarImageBehavior extends CoordinatorLayout.Behavior<CircularImageView> {
    private static final String TAG = "behavior";

    private final static int EXTRA_FINAL_AVATAR_PADDING = 80;

    private static final float MIN_AVATAR_PERCENTAGE_SIZE = 0.3f;

    private final Context mContext;

    private float mAvatarMaxSize;

    /**
     * Start and final positions are pixel coordinates of the avatar's center, not its top-left
     * corner; zero means not yet captured.
     */
    private int mStartYPosition;
    private int mFinalYPosition;
    private int mStartHeight;
    private int finalHeight;
    private int mStartXPosition;
    private int mFinalXPosition;
    private float mStartToolbarPosition;
    private float mStartPosition;

    public AvatarImageBehavior(Context context, AttributeSet attributeSet) {
        mContext = context;
        init();
        float appBarheight = context.getResources().getDimension(R.dimen.spacing_normal);
    }

    private void init() {
        bindDimensions();
    }

    private void bindDimensions() {
        mAvatarMaxSize = mContext.getResources().getDimension(R.dimen.image_width);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, CircularImageView child,
                                   View dependency) {
        // Only a Toolbar sibling causes onDependentViewChanged to run for the avatar.
        return dependency instanceof Toolbar;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, CircularImageView child,
                                          View dependency) {
        // Fills any still-zero cached value before the math below, which reads all of them.
        shouldInitProperties(child, dependency);
        //Here the animate starts
        final int maxScrollDistance = (int) (mStartToolbarPosition - getStatusBarHeight());
        // The factor is the toolbar's current Y over its starting center minus the status bar
        // height, falling toward 0 as the toolbar rises toward Y 0.
        float expandedPercentageFactor = dependency.getY() / maxScrollDistance;
        //Here if the StartYPosition is half of height so
        //you need subtract Y value by half of height and vice-versa
        float distanceYToSubtract = ((mStartYPosition - mFinalYPosition)
                * (1f - expandedPercentageFactor)) + (child.getHeight() / 2);

        float distanceXToSubtract = ((mStartXPosition - mFinalXPosition)
                * (1f - expandedPercentageFactor)) + (child.getWidth() / 2);

        // Size moves from mStartHeight toward finalHeight as the factor falls: with 200 and 80 and
        // a factor of 0.5, 120 times 0.5 gives 60 to subtract, so the avatar becomes 140 pixels
        // square.
        float heightToSubtract = ((mStartHeight - finalHeight) * (1f - expandedPercentageFactor));

        // Subtracting half the current size turns the interpolated center into the top-left
        // position that setY and setX take; at factor 1 the avatar returns to its original top, at
        // 0 its center lands on the final position.
        child.setY(mStartYPosition - distanceYToSubtract);
        child.setX(mStartXPosition - distanceXToSubtract);


        CoordinatorLayout.LayoutParams lp =
                (CoordinatorLayout.LayoutParams) child.getLayoutParams();
        // Width also comes from mStartHeight, so the avatar stays square.
        lp.width = (int) (mStartHeight - heightToSubtract);
        lp.height = (int) (mStartHeight - heightToSubtract);
        child.setLayoutParams(lp);
        return true;
    }


    private void shouldInitProperties(CircularImageView child, View dependency) {

        // Each value is captured once; because zero doubles as the unset marker, a value that
        // really measures zero is read again on every call.
        if (mStartYPosition == 0)
            mStartYPosition = (int) (child.getY() + (child.getHeight() / 2));

        if (mFinalYPosition == 0)
            mFinalYPosition = (dependency.getHeight() / 2);

        if (mStartHeight == 0)
            mStartHeight = child.getHeight();

        if (finalHeight == 0)
            finalHeight = mContext.getResources().getDimensionPixelOffset(R.dimen.image_final_width);

        if (mStartXPosition == 0)
            mStartXPosition = (int) (child.getX() + (child.getWidth() / 2));

        if (mFinalXPosition == 0)
            mFinalXPosition = (mContext.getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_content_inset_material) + (finalHeight / 2));

        // The toolbar's center Y at the first change becomes the reference for the scroll
        // distance.
        if (mStartToolbarPosition == 0)
            mStartToolbarPosition = dependency.getY() + (dependency.getHeight() / 2);


    }

    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform status bar height by resource name; when no such resource exists
        // the height stays 0.
        int resourceId = mContext.getResources()
                .getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = mContext.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

}
