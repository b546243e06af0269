// Stand-in for itangqi's WaveLoadingView: no registry here serves it.
package me.itangqi.waveloadingview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/** A circle filled up to the progress (0-100) under a moving wave, with a centred title. */
public class WaveLoadingView extends View {
    private final Paint mWave = new Paint(Paint.ANTI_ALIAS_FLAG), mText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path(), mCircle = new Path();
    private long mDuration = 1000, mStart = -1;
    private int mProgress;
    private String mTitle;

    public WaveLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedValue v = new TypedValue();
        // Unlike the library's view, which reads its own layout attributes such as wave colour,
        // shape, title and progress from attrs, this stub ignores attrs and takes the theme's
        // accent colour.
        context.getTheme().resolveAttribute(android.R.attr.colorAccent, v, true);
        mWave.setColor(v.data);
        mText.setTextAlign(Paint.Align.CENTER);
        mText.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));
    }

    public void setAnimDuration(long millis) { mDuration = Math.max(millis, 1); }

    public void startAnimation() { mStart = SystemClock.uptimeMillis(); invalidate(); }

    public void setProgressValue(int progress) { mProgress = progress; invalidate(); }

    public void setCenterTitle(String title) { mTitle = title; invalidate(); }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight(), r = Math.min(w, h) / 2, amp = r / 10;
        double phase = mStart < 0 ? 0 : (SystemClock.uptimeMillis() - mStart) % mDuration * 2 * Math.PI / mDuration;
        float level = h / 2 + r - 2 * r * Math.max(0, Math.min(mProgress, 100)) / 100f;
        mPath.reset();
        mPath.moveTo(0, h);
        for (int x = 0; x <= w; x += 4) mPath.lineTo(x, level + amp * (float) Math.sin(phase + x * 2 * Math.PI / w));
        mPath.lineTo(w, h);
        mPath.close();
        mCircle.reset();
        mCircle.addCircle(w / 2, h / 2, r, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(mCircle);
        canvas.drawPath(mPath, mWave);
        canvas.restore();
        if (mTitle != null) canvas.drawText(mTitle, w / 2, h / 2 - (mText.ascent() + mText.descent()) / 2, mText);
        if (mStart >= 0) postInvalidateOnAnimation();
    }
}
