// Stand-in for chauthai's swipe-reveal-layout: no registry here serves it.
package com.chauthai.swipereveallayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Child 0 is the actions layout, the last child the main layout. A horizontal swipe slides the
 * main layout aside to show the actions (on the side where they sit) or back over them.
 */
public class SwipeRevealLayout extends FrameLayout {
    ViewBinderHelper mHelper;
    String mId;
    private final int mSlop;
    private boolean mOpened, mLocked, mSwiping;
    private float mDownX;

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public boolean isOpened() { return mOpened; }

    public void close(boolean animate) { setOpened(false, animate); }

    public void setLockDrag(boolean lock) { mLocked = lock; }

    void setOpened(boolean open, boolean animate) {
        boolean changed = open != mOpened;
        mOpened = open;
        apply(animate);
        if (changed && mHelper != null) mHelper.onOpenChanged(mId, open);
    }

    private void apply(boolean animate) {
        if (getChildCount() < 2) return;
        View actions = getChildAt(0), main = getChildAt(getChildCount() - 1);
        float x = !mOpened ? 0 : actionsOnRight() ? -actions.getWidth() : actions.getWidth();
        Runnable end = () -> actions.setVisibility(mOpened ? VISIBLE : INVISIBLE);
        if (mOpened) actions.setVisibility(VISIBLE);
        if (animate) {
            main.animate().translationX(x).withEndAction(end);
        } else {
            main.animate().cancel();
            main.setTranslationX(x);
            end.run();
        }
    }

    private boolean actionsOnRight() {
        View actions = getChildAt(0);
        return actions.getLeft() + actions.getRight() > getWidth();
    }

    /**
     * The stub picks the side from where the actions layout sits, where the library takes a drag
     * edge setting.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        apply(false);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) { return swiped(e); }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!swiped(e)) return super.onTouchEvent(e) || e.getActionMasked() == MotionEvent.ACTION_DOWN;
        MotionEvent cancel = MotionEvent.obtain(e);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
        return true;
    }

    /**
     * Once a move passes touch slop the stub opens or closes at once with an animation, unlike the
     * library, whose main layout follows the finger while dragging.
     */
    private boolean swiped(MotionEvent e) {
        int a = e.getActionMasked();
        if (a == MotionEvent.ACTION_DOWN) {
            mDownX = e.getX();
            mSwiping = false;
        } else if (!mSwiping && !mLocked && a == MotionEvent.ACTION_MOVE && getChildCount() > 1
                && Math.abs(e.getX() - mDownX) > mSlop) {
            mSwiping = true;
            getParent().requestDisallowInterceptTouchEvent(true);
            setOpened((e.getX() < mDownX) == actionsOnRight(), true);
        }
        return mSwiping;
    }
}
