// Stand-in for rey5137 material's ProgressView: the served build is on the old support library.
package com.rey.material.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/** A bar when wide, else a ring; a progress above 0 draws determinate, else it sweeps. */
public class ProgressView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private boolean mRunning;
    private float mProgress;

    /**
     * Ignores the layout attributes: the colour comes from the theme's accent and the bar-or-ring
     * shape from the view's proportions, where the library reads both from its own attributes.
     */
    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedValue v = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorAccent, v, true);
        mPaint.setColor(v.data);
    }

    public void start() { mRunning = true; invalidate(); }

    public void stop() { mRunning = false; invalidate(); }

    public void setProgress(float progress) { mProgress = progress; invalidate(); }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!mRunning) return;
        int w = getWidth(), h = getHeight();
        float t = SystemClock.uptimeMillis() % 1500 / 1500f, p = Math.min(mProgress, 1);
        if (w > 2 * h) {
            mPaint.setStyle(Paint.Style.FILL);
            float s = p > 0 ? 0 : (t * 1.25f - 0.25f) * w;
            canvas.drawRect(s, 0, p > 0 ? p * w : s + w / 4f, h, mPaint);
        } else {
            float r = Math.min(w, h) / 2f, sw = r / 5;
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(sw);
            mOval.set(w / 2f - r + sw / 2, h / 2f - r + sw / 2, w / 2f + r - sw / 2, h / 2f + r - sw / 2);
            canvas.drawArc(mOval, p > 0 ? -90 : 360 * t, p > 0 ? 360 * p : 90, false, mPaint);
        }
        if (p <= 0) postInvalidateOnAnimation();
    }
}
