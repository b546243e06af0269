// Stand-in for gigamole's NavigationTabStrip: no registry here serves it (and it is on the old support library).
package com.gigamole.navigationtabstrip;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

/** One tab per title; a tapped tab moves the pager, and a pager page selects its tab. */
public class NavigationTabStrip extends LinearLayout {
    public interface OnTabStripSelectedIndexListener {
        void onStartTabSelected(String title, int index);

        void onEndTabSelected(String title, int index);
    }

    private OnTabStripSelectedIndexListener mListener;
    private ViewPager mPager;
    private int mIndex = -1;

    public NavigationTabStrip(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setTitles(String... titles) {
        removeAllViews();
        for (int i = 0; i < titles.length; i++) {
            TextView tab = new TextView(getContext());
            tab.setText(titles[i]);
            tab.setGravity(Gravity.CENTER);
            int index = i;
            // Selecting a tab here only marks the chosen child selected and fully opaque. Both
            // listener hooks then fire at once, with no indicator animation between them. The
            // library instead calls the start hook as its animation begins and the end hook when
            // it ends.
            tab.setOnClickListener(v -> setTabIndex(index));
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
    }

    public void setTypeface(Typeface typeface) {
        for (int i = 0; i < getChildCount(); i++) ((TextView) getChildAt(i)).setTypeface(typeface);
    }

    public void setViewPager(ViewPager pager, int index) {
        mPager = pager;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) { setTabIndex(position); }
        });
        setTabIndex(index);
    }

    public void setOnTabStripSelectedIndexListener(OnTabStripSelectedIndexListener listener) {
        mListener = listener;
    }

    private void setTabIndex(int index) {
        if (index == mIndex) return;
        mIndex = index;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == index);
            getChildAt(i).setAlpha(i == index ? 1f : 0.5f);
        }
        if (mPager != null) mPager.setCurrentItem(index);
        if (mListener == null || index >= getChildCount()) return;
        String title = ((TextView) getChildAt(index)).getText().toString();
        mListener.onStartTabSelected(title, index);
        mListener.onEndTabSelected(title, index);
    }
}
