/*
 * Recolours DiscreteScrollView items as they move. For each item it gets a position from the
 * centre, blends every TextView inside it from the selected to the unselected colour, and swaps
 * the background only when the item crosses half an item from centre. The Builder fills in one
 * instance and returns that same instance from build.
 */
package com.torsatia.android.findsterduo.utils;

import android.animation.ArgbEvaluator;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.yarolegovich.discretescrollview.transform.DiscreteScrollItemTransformer;

/**
 * Text of the centred item takes the selected colour, shading to the unselected colour one item
 * away; the item nearest the centre also gets the selected background.
 */
public class ColorTransformer implements DiscreteScrollItemTransformer {

    private final ArgbEvaluator evaluator = new ArgbEvaluator();
    private int selectedColor;
    private int unselectedColor;
    private Drawable backgroundSelected;

    @Override
    public void transformItem(View item, float position) {
        // Clamped, so every item one or more away gets the plain unselected colour. E.g. position
        // -0.25 gives 0.25, a quarter of the way to unselected.
        float distance = Math.min(1, Math.abs(position));
        setTextColor(item, (int) evaluator.evaluate(distance, selectedColor, unselectedColor));
        boolean selected = distance < 0.5f;
        // Acts only when the wanted state and the present background disagree, so the background
        // is not rebuilt on every scroll frame.
        if (selected != (item.getBackground() != null)) {
            // Each item gets its own drawable from the constant state, so items do not share one
            // drawable's state.
            item.setBackground(selected && backgroundSelected != null
                    ? backgroundSelected.getConstantState().newDrawable() : null);
        }
    }

    private void setTextColor(View view, int color) {
        // Walks the view tree depth-first, so nested TextViews are recoloured too.
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(color);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                setTextColor(((ViewGroup) view).getChildAt(i), color);
            }
        }
    }

    public static class Builder {

        private final ColorTransformer transformer = new ColorTransformer();

        public Builder setSelectedColor(int color) {
            transformer.selectedColor = color;
            return this;
        }

        public Builder setUnselectedColor(int color) {
            transformer.unselectedColor = color;
            return this;
        }

        public Builder setBackgroundSelected(Drawable drawable) {
            transformer.backgroundSelected = drawable;
            return this;
        }

        public ColorTransformer build() {
            return transformer;
        }
    }
}
