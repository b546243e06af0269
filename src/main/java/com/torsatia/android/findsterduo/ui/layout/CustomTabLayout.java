/*
 * Applies the avenir_next typeface, fetched once from CustomTypeface at construction, to the text
 * of each tab as it is added.
 */
package com.torsatia.android.findsterduo.ui.layout;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cat.ppicas.customtypeface.CustomTypeface;

import com.google.android.material.tabs.TabLayout;

/**
 * {@link com.google.android.material.tabs.TabLayout} using custom font
 */
public class CustomTabLayout extends TabLayout {
    private Typeface mTypeface;

    public CustomTabLayout(Context context) {
        super(context);
        init();
    }

    public CustomTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mTypeface = CustomTypeface.getInstance().getTypeface("avenir_next");
    }

    @Override
    public void addTab(Tab tab) {
        // The tab view must exist before its text can be restyled, so the superclass adds it
        // first. Child 0 of the TabLayout is treated as the strip holding one view per tab,
        // indexed by tab position. The typeface is set on every TextView that is a direct child of
        // that tab view.
        super.addTab(tab);
        ViewGroup mainView = (ViewGroup) getChildAt(0);
        ViewGroup tabView = (ViewGroup) mainView.getChildAt(tab.getPosition());
        int tabChildCount = tabView.getChildCount();
        for (int i = 0; i < tabChildCount; i++) {
            View tabViewChild = tabView.getChildAt(i);
            if (tabViewChild instanceof TextView) {
                TextView textView = ((TextView) tabViewChild);
                textView.setTypeface(mTypeface, Typeface.NORMAL);
            }
        }
    }
}
