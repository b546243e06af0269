/*
 * Horizontal or vertical list of beacon images in which one item is selected and scrolled to the
 * center. init sets the layout manager at once, but builds the adapter, snap helper and scroll
 * listener in a posted runnable after the view is measured. Selection goes through
 * setItemSelected, reached from item clicks, selectPrev, selectNext and setItems. It updates the
 * adapter, smooth-scrolls the item to the center and notifies the listener. setItems and
 * updateItem are posted too, so when init was called first they run after that setup.
 */
package com.torsatia.android.findsterduo.ui.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.torsatia.android.findsterduo.adapters.FindsterImageAdapter;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.helper.horizontalpicker.OnItemClickedListener;
import com.torsatia.android.findsterduo.interfaces.FindsterImageSelectedListener;

import java.util.List;

public class FindsterImageRecyclerView extends RecyclerView implements OnItemClickedListener {

    /**
     * Adapter showing items in the view
     */
    private FindsterImageAdapter adapter;

    /**
     * Layout manager of the RecyclerView
     */
    private LinearLayoutManager layoutManager;

    /**
     * Width of an item in our list. Used to know which item is visible
     */
    private float itemWidth;

    /**
     * The list index of the visible item
     */
    private int positionVisible = 0;

    private FindsterImageSelectedListener listener;

    public FindsterImageRecyclerView(Context context) {
        super(context);
    }

    public FindsterImageRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FindsterImageRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Item size comes from the cross-axis dimension: the height for a horizontal list and the
     * width for a vertical one. It is read inside a posted runnable because the measured sizes are
     * zero until layout has run.
     */
    public void init(final Context context, final int orientation, int items) {
        layoutManager = new LinearLayoutManager(context, orientation, false);
        setLayoutManager(layoutManager);
        post(new Runnable() {
            @Override
            public void run() {
                if (orientation == LinearLayoutManager.HORIZONTAL) {
                    itemWidth = getMeasuredHeight();
                } else {
                    itemWidth = getMeasuredWidth();
                }

                adapter = new FindsterImageAdapter((int) itemWidth, FindsterImageRecyclerView.this);
                setAdapter(adapter);

                LinearSnapHelper linearSnapHelper = new LinearSnapHelper();
                linearSnapHelper.attachToRecyclerView(FindsterImageRecyclerView.this);

                // Removing before adding keeps a single copy of the listener if init runs more
                // than once.
                removeOnScrollListener(onScrollListener);
                addOnScrollListener(onScrollListener);
            }
        });
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    public void setListener(FindsterImageSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClickView(View v, int adapterPosition) {
        // A tapped item is selected the same way as the prev and next buttons.
        setItemSelected(adapterPosition);
    }

    /**
     * Uses CenterSmoothScroller so the target stops centered rather than at the nearest edge. The
     * scroll starts in a posted runnable, after pending layout work.
     */
    public void smoothScrollToPosition(int position) {
        final CenterSmoothScroller smoothScroller = new CenterSmoothScroller(getContext());
        smoothScroller.setTargetPosition(position);
        post(new Runnable() {
            @Override
            public void run() {
                layoutManager.startSmoothScroll(smoothScroller);
            }
        });
    }

    /**
     * Negative positions are clamped to 0 before scrolling.
     */
    public void scroll(int position) {
        if (position < 0) {
            position = 0;
        } else if (position > adapter.getItemCount()) {
            position = adapter.getItemCount();
        }
        smoothScrollToPosition(position);
    }

    /**
     * Moving before the first item or past the last one fails the range check in setItemSelected
     * and does nothing.
     */
    public void selectPrev() {
        setItemSelected(adapter.getItemSelected() - 1);
    }

    public void selectNext() {
        setItemSelected(adapter.getItemSelected() + 1);
    }

    /**
     * Reselecting the current item, or passing a position outside the adapter, leaves selection,
     * scroll and listener untouched. The listener therefore fires only on a real change within
     * range.
     */
    public void setItemSelected(int adapterPosition) {
        if (adapterPosition == adapter.getItemSelected()) return;
        if (adapterPosition >= 0 && adapterPosition < adapter.getItemCount()) {
            adapter.setIndexSelected(adapterPosition);
            scroll(adapterPosition);
            if (listener != null) {
                listener.onItemSelected(adapter.getItem(adapterPosition), adapterPosition);
            }
        }
    }

    public void setItems(final List<Beacon> beaconList) {
        post(new Runnable() {
            @Override
            public void run() {
                // A non-empty list starts with item 0 selected, which notifies the listener,
                // unless the adapter already reports 0 as selected.
                adapter.setItems(beaconList);
                if (!beaconList.isEmpty()) {
                    setItemSelected(0);
                }
            }
        });
    }

    public void updateItem(final Beacon beacon) {
        post(new Runnable() {
            @Override
            public void run() {
                adapter.updateItem(beacon);
            }
        });
    }

    public Beacon getItem(int adapterPosition) {
        return adapter.getItem(adapterPosition);
    }

    /**
     * A Listener which updates the visible item position once scrolling stops
     */
    private OnScrollListener onScrollListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // 0 is RecyclerView.SCROLL_STATE_IDLE, so the visible position is recomputed only once
            // scrolling has stopped.
            if (newState == 0) {
                // The horizontal scroll offset divided by itemWidth counts the items scrolled
                // past. For example, offset 300 with width 100 gives 3, and adding 3.5 and
                // truncating gives 6.
                int position = (int) ((computeHorizontalScrollOffset() / itemWidth) + 3.5);

                if (position != -1) {
                    positionVisible = position;
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }
    };

    private static class CenterSmoothScroller extends LinearSmoothScroller {
        CenterSmoothScroller(Context ctx) {
            super(ctx);
        }

        @Override
        public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd,
                                    int snapPreference) {
            // Returns the distance from the view's center to the box's center, so the scroll ends
            // with the view centered. Example: box 0 to 1000 and view 100 to 300 give 500 - 200 =
            // 300. snapPreference is ignored.
            return (boxStart + (boxEnd - boxStart) / 2) -
                    (viewStart + (viewEnd - viewStart) / 2);
        }
    }

}
