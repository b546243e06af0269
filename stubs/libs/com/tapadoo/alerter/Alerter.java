// Stand-in for tapadoo's Alerter: no registry here serves it.
package com.tapadoo.alerter;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

/** An icon, title and text banner shown at the top of the activity for the duration. */
public class Alerter {
    private final Activity mActivity;
    private final LinearLayout mView;
    private final ImageView mIcon;
    private final TextView mTitle, mText;
    private long mDuration = 3000;

    private Alerter(Activity activity) {
        mActivity = activity;
        int pad = Math.round(16 * activity.getResources().getDisplayMetrics().density);
        mView = new LinearLayout(activity);
        mView.setGravity(Gravity.CENTER_VERTICAL);
        mView.setPadding(pad, pad, pad, pad);
        mIcon = new ImageView(activity);
        mView.addView(mIcon);
        LinearLayout texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(pad, 0, 0, 0);
        texts.addView(mTitle = new TextView(activity));
        texts.addView(mText = new TextView(activity));
        mView.addView(texts);
    }

    public static Alerter create(Activity activity) { return new Alerter(activity); }

    public Alerter setDuration(long millis) { mDuration = millis; return this; }

    /**
     * Ignored: the icon never pulses here, unlike the library, where true animates it.
     */
    public Alerter enableIconPulse(boolean pulse) { return this; }

    public Alerter setIcon(int resId) { mIcon.setImageResource(resId); return this; }

    public Alerter setIconColorFilter(int color, PorterDuff.Mode mode) { mIcon.setColorFilter(color, mode); return this; }

    public Alerter setTitleAppearance(int style) { TextViewCompat.setTextAppearance(mTitle, style); return this; }

    public Alerter setTextAppearance(int style) { TextViewCompat.setTextAppearance(mText, style); return this; }

    public Alerter setBackgroundColorRes(int colorRes) {
        mView.setBackgroundColor(ContextCompat.getColor(mActivity, colorRes));
        return this;
    }

    public Alerter setTitle(String title) { mTitle.setText(title); return this; }

    public Alerter setText(String text) { mText.setText(text); return this; }

    public Alerter setOnClickListener(View.OnClickListener listener) { mView.setOnClickListener(listener); return this; }

    public void show() {
        ViewGroup root = mActivity.findViewById(android.R.id.content);
        if (root == null) return;
        root.addView(mView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        // The banner appears and is removed without the library's slide-in and slide-out
        // animations.
        mView.postDelayed(() -> root.removeView(mView), mDuration);
    }
}
