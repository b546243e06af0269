// Stand-in for yarolegovich's DiscreteScrollView: no registry here serves it.
package com.yarolegovich.discretescrollview.transform;

import android.view.View;

/** A pivot on one axis at the start, centre or end of an item: Pivot.X.CENTER.create().setOn(view). */
public class Pivot {
    public enum X {
        LEFT, CENTER, RIGHT;

        public Pivot create() { return new Pivot(true, ordinal()); }
    }

    public enum Y {
        TOP, CENTER, BOTTOM;

        public Pivot create() { return new Pivot(false, ordinal()); }
    }

    private final boolean mX;
    private final int mAt;

    private Pivot(boolean x, int at) { mX = x; mAt = at; }

    public void setOn(View view) {
        if (mX) view.setPivotX(view.getWidth() * mAt / 2f);
        else view.setPivotY(view.getHeight() * mAt / 2f);
    }
}
