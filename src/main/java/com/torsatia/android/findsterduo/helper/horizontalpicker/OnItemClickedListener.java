package com.torsatia.android.findsterduo.helper.horizontalpicker;

import android.view.View;

/**
 * Reports a clicked item view along with its adapter position.
 */
public interface OnItemClickedListener {
    void onClickView(View view, int position);
}
