/*
 * View and screen helpers: converting dp to pixels, showing and hiding the soft keyboard, and
 * counting grid columns for the screen width.
 */
package com.torsatia.android.findsterduo.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class Tools {

    /**
     * Width of one grid cell, in dp.
     */
    private static final int COLUMN_WIDTH_DP = 120;

    private Tools() {
    }

    public static float convertDpToPixel(float dp) {
        // Uses the system display density rather than a context's, so 16 dp at density 2.0 gives
        // 32 px.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    public static void hideSoftKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Does nothing when there is no input method service or no view to take a window token
        // from.
        if (imm != null && view != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @SuppressWarnings("deprecation")
    public static void showSoftKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // This call toggles, so if the keyboard is already showing it may hide it instead.
        if (imm != null) imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * @return how many grid cells fit across the screen
     */
    public static int calculateNoOfColumns(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Pixels divided by density give the width in dp, which is then divided by the cell width
        // and truncated. For example, 1080 px at density 2.625 is about 411 dp, giving 3 columns;
        // screens under 120 dp wide give 0.
        return (int) (metrics.widthPixels / metrics.density / COLUMN_WIDTH_DP);
    }
}
