/*
 * A LinearLayout header that, once inflated from XML, has the droidparts Injector fill its
 * annotated members from its own view tree.
 */
package com.torsatia.android.findsterduo.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.droidparts.Injector;

public class HeaderView extends LinearLayout {

    public HeaderView(Context context) {
        super(context);
    }

    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public HeaderView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs after the children are inflated, so the views to inject already exist.
        Injector.inject(this, this);
    }

    public void bindTo(String title) {
        // The single-argument form passes an empty subtitle to the two-argument bindTo.
        bindTo(title, "");
    }

    private void hideOrSetText(TextView textView, String text) {
        if (text != null && !text.equals("")) {
            textView.setText(text);
        } else {
            textView.setVisibility(GONE);
        }
    }

    public void bindTo(String title, String subtitle) {
    }

}
