/*
 * Paired callbacks marking when a history path animation starts and ends.
 */
package com.torsatia.android.findsterduo.interfaces;

public interface HistoryPathAnimationsListener {

    void onAnimationStart();

    void onAnimationEnd();

}
