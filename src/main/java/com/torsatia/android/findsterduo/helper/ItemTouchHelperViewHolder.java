/*
 * Declares the selection and clear callbacks that a view holder implements.
 */
package com.torsatia.android.findsterduo.helper;

public interface ItemTouchHelperViewHolder{
    void onItemSelected();
    void onItemClear();
}
