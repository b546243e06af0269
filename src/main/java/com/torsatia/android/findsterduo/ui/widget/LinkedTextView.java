/*
 * A text view whose link spans respond to taps, with helpers to set text from a resource, a plain
 * string or HTML.
 */
package com.torsatia.android.findsterduo.ui.widget;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.torsatia.android.findsterduo.utils.VersionUtils;

public class LinkedTextView extends AppCompatTextView {

    public LinkedTextView(Context context) {
        super(context);
        init();
    }

    public LinkedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LinkedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // LinkMovementMethod makes clickable spans in the text react to touches.
        setMovementMethod(LinkMovementMethod.getInstance());
    }
    public void setTextFromRes(int textRes){
        super.setText(textRes);
    }


    public void setText(String text) {
        super.setText(text);
    }

    public void fromHtml(String html){
        // Uses the two-argument fromHtml with legacy mode on Android N and later, and the
        // one-argument call before it.
        super.setText(VersionUtils.isAtLeastN() ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(html));
    }
}
