package com.torsatia.android.findsterduo.helper;

/**
 * Interface to listen for a move or dismissal event from a [ItemTouchHelper.Callback].
 */
public interface ItemTouchHelperAdapter {

    /**
     * Called with the adapter position of the item that was swiped away.
     */
    void onItemDismiss(int position);

    /**
     * Returns whether the item was moved from fromPosition to toPosition.
     */
    boolean onItemMove(int fromPosition, int toPosition);
}
