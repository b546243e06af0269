// Stand-in for yarolegovich's DiscreteScrollView: no registry here serves it.
package com.yarolegovich.discretescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.yarolegovich.discretescrollview.transform.DiscreteScrollItemTransformer;

import java.util.ArrayList;
import java.util.List;

/** A horizontal list that keeps its current item in the centre and snaps to it. */
@SuppressWarnings({"unchecked", "rawtypes"})
public class DiscreteScrollView extends RecyclerView {
    public interface OnItemChangedListener<T extends ViewHolder> {
        void onCurrentItemChanged(@Nullable T viewHolder, int adapterPosition);
    }

    public interface ScrollStateChangeListener<T extends ViewHolder> {
        void onScrollStart(@NonNull T currentItemHolder, int adapterPosition);

        void onScrollEnd(@NonNull T currentItemHolder, int adapterPosition);

        void onScroll(float scrollPosition, int currentPosition, int newPosition, @Nullable T currentHolder, @Nullable T newCurrent);
    }

    private final List<OnItemChangedListener> mItemListeners = new ArrayList<>();
    private final List<ScrollStateChangeListener> mScrollListeners = new ArrayList<>();
    private final LinearSnapHelper mSnap = new LinearSnapHelper();
    private DiscreteScrollItemTransformer mTransformer;
    private boolean mSlideOnFling, mScrolling;
    private int mCurrent, mNotified = NO_POSITION;

    public DiscreteScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Always horizontal and ignores the layout attributes, whereas the library reads an
        // orientation from them and can also scroll vertically.
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        setClipToPadding(false);
        mSnap.attachToRecyclerView(this);
    }

    public void setItemTransformer(DiscreteScrollItemTransformer transformer) { mTransformer = transformer; }

    public void setSlideOnFling(boolean slideOnFling) { mSlideOnFling = slideOnFling; }

    public void addOnItemChangedListener(OnItemChangedListener<?> listener) { mItemListeners.add(listener); }

    public void addScrollStateChangeListener(ScrollStateChangeListener<?> listener) { mScrollListeners.add(listener); }

    public int getCurrentItem() { return mCurrent; }

    @Override
    public void scrollToPosition(int position) {
        mCurrent = position;
        ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(position, 0);
    }

    @Override
    public void smoothScrollToPosition(int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(getContext()) {
            @Override
            public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snap) {
                return (boxStart + boxEnd) / 2 - (viewStart + viewEnd) / 2;
            }
        };
        scroller.setTargetPosition(position);
        getLayoutManager().startSmoothScroll(scroller);
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        if (mSlideOnFling || getAdapter() == null || Math.abs(velocityX) < getMinFlingVelocity()) {
            return super.fling(velocityX, velocityY);
        }
        int target = mCurrent + Integer.signum(velocityX);
        if (target >= 0 && target < getAdapter().getItemCount()) smoothScrollToPosition(target);
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        View child = getChildAt(0);
        int pad = child == null ? getPaddingLeft() : Math.max(0, (getWidth() - child.getWidth()) / 2);
        if (pad != getPaddingLeft()) {
            post(() -> {
                setPadding(pad, getPaddingTop(), pad, getPaddingBottom());
                scrollToPosition(mCurrent);
            });
            return;
        }
        transform();
        if (mCurrent != mNotified) post(this::notifyCurrent);
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        transform();
        View near = mSnap.findSnapView(getLayoutManager()), current = getLayoutManager().findViewByPosition(mCurrent);
        if (near == null) return;
        int next = getChildAdapterPosition(near);
        float position = current == null ? 1 : offset(current);
        for (ScrollStateChangeListener l : mScrollListeners) {
            l.onScroll(position, mCurrent, next, holder(mCurrent), holder(next));
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        View near = mSnap.findSnapView(getLayoutManager());
        if (state != SCROLL_STATE_IDLE && !mScrolling) {
            mScrolling = true;
            ViewHolder h = holder(mCurrent);
            if (h != null) for (ScrollStateChangeListener l : mScrollListeners) l.onScrollStart(h, mCurrent);
        } else if (state == SCROLL_STATE_IDLE && near != null
                && mSnap.calculateDistanceToFinalSnap(getLayoutManager(), near)[0] == 0) {
            mScrolling = false;
            mCurrent = getChildAdapterPosition(near);
            ViewHolder h = holder(mCurrent);
            if (h != null) for (ScrollStateChangeListener l : mScrollListeners) l.onScrollEnd(h, mCurrent);
            notifyCurrent();
        }
    }

    private void notifyCurrent() {
        if (mCurrent == mNotified || getAdapter() == null || mCurrent >= getAdapter().getItemCount()) return;
        mNotified = mCurrent;
        for (OnItemChangedListener l : mItemListeners) l.onCurrentItemChanged(holder(mCurrent), mCurrent);
    }

    private void transform() {
        if (mTransformer == null) return;
        for (int i = 0; i < getChildCount(); i++) mTransformer.transformItem(getChildAt(i), offset(getChildAt(i)));
    }

    private ViewHolder holder(int position) { return findViewHolderForAdapterPosition(position); }

    /** Distance of an item's centre from this view's centre, in item widths, within [-1, 1]. */
    private float offset(View item) {
        float p = ((item.getLeft() + item.getRight()) / 2f - getWidth() / 2f) / Math.max(item.getWidth(), 1);
        return Math.max(-1, Math.min(1, p));
    }
}
