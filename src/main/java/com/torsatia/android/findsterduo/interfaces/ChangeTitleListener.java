/*
 * Single-method callback carrying a new title string to its implementer.
 */
package com.torsatia.android.findsterduo.interfaces;

public interface ChangeTitleListener {

    void changeTitle(String title);
}
