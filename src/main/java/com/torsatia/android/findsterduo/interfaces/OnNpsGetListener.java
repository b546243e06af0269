/*
 * Success-only callback with no arguments and no error counterpart.
 */
package com.torsatia.android.findsterduo.interfaces;

public interface OnNpsGetListener {

    void onNpsGetSuccess();

}
