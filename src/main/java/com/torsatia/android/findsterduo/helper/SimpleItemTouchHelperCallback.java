/*
 * Connects RecyclerView drag and swipe gestures to an ItemTouchHelperAdapter. Drags start on long
 * press. Grid layouts allow drags in four directions with swiping off, while other layouts allow
 * vertical drags and a swipe toward the start. Each accepted move and each swipe is forwarded to
 * the adapter by position, and swiped rows fade with distance, except fence rows. View holders
 * that implement ItemTouchHelperViewHolder are told when they are picked up and when they are
 * released, and their opacity is reset on release.
 */
package com.torsatia.android.findsterduo.helper;

import android.graphics.Canvas;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.torsatia.android.findsterduo.adapters.FenceAdapter;

public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

    /**
     * Opacity that clearView restores, and the base from which the swipe fade is subtracted.
     */
    public static final float ALPHA_FULL = 1.0f;

    /**
     * Receives every move and dismiss. Because onMove returns true, ItemTouchHelper treats the
     * move as done, so the adapter's data has to follow it.
     */
    private final ItemTouchHelperAdapter mAdapter;

    public SimpleItemTouchHelperCallback(ItemTouchHelperAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    /**
     * The layout manager is checked on every call, so swapping a list layout for a grid changes
     * the allowed gestures without a new callback.
     */
    @Override
    public int getMovementFlags(RecyclerView recyclerView,
                                RecyclerView.ViewHolder viewHolder) {

        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {

            // Enable drag in all directions for Grid layout
            // Swiping direction is disabled
            final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN
                    | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;

            return makeMovementFlags(dragFlags, 0);
        } else {

            // Enable swipe towards the start only
            final int swipeFlags = ItemTouchHelper.START;

            // Drag up and down for List View
            final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;

            return makeMovementFlags(dragFlags, swipeFlags);
        }
    }

    @Override
    public boolean onMove(RecyclerView recyclerView,
                          RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Refuses a move between different view types, so a row cannot land among rows of another
        // type; returning false leaves the item in place.
        if (source.getItemViewType() != target.getItemViewType()) {
            return false;
        }

        // Positions are read at move time, and returning true lets the drag continue from the new
        // place.
        mAdapter.onItemMove(source.getAdapterPosition(),
                target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
        // The swipe direction is ignored, since the only swipe ever allowed is toward the start in
        // list layouts.
        mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView,
                            RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState,
                            boolean isCurrentlyActive) {

        // Alpha is 1 minus abs(dX) over the width. For example, a 400 px wide row swiped 100 px
        // gets 0.75, and a swipe of the full width reaches 0.
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Fade out the view as it is swiped out of the parent's bounds
            final float alpha = ALPHA_FULL
                    - Math.abs(dX) / (float) viewHolder.itemView.getWidth();
            if (viewHolder instanceof FenceAdapter.FenceViewHolder) {
                // Fence rows keep their opacity while swiped
                FenceAdapter.FenceViewHolder itemViewHolder = (FenceAdapter.FenceViewHolder) viewHolder;
            } else {
                viewHolder.itemView.setAlpha(alpha);
            }
            // Translation is applied to every swiped row, fence rows included, so those still
            // slide.
            viewHolder.itemView.setTranslationX(dX);
        } else {
            // Drags and other non-swipe states use the default drawing.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState,
                    isCurrentlyActive);
        }
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder,
                                  int actionState) {
        // We only want the active item
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE
                && viewHolder instanceof ItemTouchHelperViewHolder) {
            ItemTouchHelperViewHolder itemViewHolder = (ItemTouchHelperViewHolder) viewHolder;
            itemViewHolder.onItemSelected();
        }

        // Idle notifications go straight to super without notifying the holder; the release is
        // handled in clearView.
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView,
                          RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Resets any fade left by a partial swipe, so a row that springs back is fully opaque
        // again.
        viewHolder.itemView.setAlpha(ALPHA_FULL);
        if (viewHolder instanceof ItemTouchHelperViewHolder) {
            // Tell the view holder it's time to restore the idle state
            ItemTouchHelperViewHolder itemViewHolder = (ItemTouchHelperViewHolder) viewHolder;
            itemViewHolder.onItemClear();
        }
    }

}
