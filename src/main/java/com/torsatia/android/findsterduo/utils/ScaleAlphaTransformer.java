/*
 * Scales and fades each item of a discrete scroll view by its distance from the centre. The nested
 * Builder fills in the pivots and the scale and alpha bounds before the transformer is handed out.
 */
package com.torsatia.android.findsterduo.utils;

import android.view.View;

import com.yarolegovich.discretescrollview.transform.DiscreteScrollItemTransformer;
import com.yarolegovich.discretescrollview.transform.Pivot;

/**
 * The centred item is at full scale and alpha; both fall linearly to their minimums one item away.
 */
public class ScaleAlphaTransformer implements DiscreteScrollItemTransformer {

    private Pivot pivotX = Pivot.X.CENTER.create();
    private Pivot pivotY = Pivot.Y.CENTER.create();
    private float minScale = 0.8f;
    private float maxScale = 1f;
    /**
     * With the default of 1, the alpha term always works out to 1, so items only fade once
     * setMinAlpha lowers it.
     */
    private float minAlpha = 1f;

    @Override
    public void transformItem(View item, float position) {
        pivotX.setOn(item);
        pivotY.setOn(item);
        // Distance beyond one item is clamped, so closeness runs from 1 at the centre down to 0 at
        // one item or more away. For position -0.5, closeness is 0.5 and the scale is 0.8 + 0.2 ×
        // 0.5 = 0.9.
        float closeness = 1 - Math.min(1, Math.abs(position));
        float scale = minScale + (maxScale - minScale) * closeness;
        item.setScaleX(scale);
        item.setScaleY(scale);
        item.setAlpha(minAlpha + (1 - minAlpha) * closeness);
    }

    public static class Builder {

        /**
         * Every setter writes into this single instance and build returns that same object, so
         * setters called after build still change the transformer.
         */
        private final ScaleAlphaTransformer transformer = new ScaleAlphaTransformer();

        public Builder setMinScale(float scale) {
            transformer.minScale = scale;
            return this;
        }

        public Builder setMaxScale(float scale) {
            transformer.maxScale = scale;
            return this;
        }

        public Builder setMinAlpha(float alpha) {
            transformer.minAlpha = alpha;
            return this;
        }

        public Builder setPivotX(Pivot.X pivot) {
            transformer.pivotX = pivot.create();
            return this;
        }

        public Builder setPivotY(Pivot.Y pivot) {
            transformer.pivotY = pivot.create();
            return this;
        }

        public ScaleAlphaTransformer build() {
            return transformer;
        }
    }
}
