package com.torsatia.android.findsterduo.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

/**
 * The breed field of BreedSelectorLayout; the breeds and their filter come from its BreedAdapter.
 */
public class BreedAutoCompleteTextView extends AppCompatAutoCompleteTextView {

    public BreedAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
