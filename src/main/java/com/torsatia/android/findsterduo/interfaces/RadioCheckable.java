/*
 * Extends Android Checkable with add and remove methods for multiple check-change listeners.
 */
package com.torsatia.android.findsterduo.interfaces;

import android.view.View;
import android.widget.Checkable;

public interface RadioCheckable extends Checkable {
    public interface OnCheckedChangeListener {
        /**
         * Receives the changed view and its new checked state.
         */
        public void onCheckedChanged(View v, boolean isChecked);
    }

    public void addOnCheckChangeListener(OnCheckedChangeListener listener);

    public void removeOnCheckChangeListener(OnCheckedChangeListener listener);
}
