// Stand-in for gigamole's PulseView: no registry here serves it.
package com.gigamole.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/** The icon, with a ring of the pulse colour growing and fading behind it while pulsing. */
public class PulseView extends AppCompatImageView {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mColor;
    private long mStart = -1;

    public PulseView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setIconRes(int resId) { setImageResource(resId); }

    public void setPulseColor(int color) { mColor = color; invalidate(); }

    public void startPulse() { mStart = SystemClock.uptimeMillis(); invalidate(); }

    public void finishPulse() { mStart = -1; invalidate(); }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mStart >= 0) {
            // One ring on a fixed 1500 ms cycle; the stub reads none of the library's layout
            // attributes for icon, colour, count or period.
            float f = (SystemClock.uptimeMillis() - mStart) % 1500 / 1500f;
            mPaint.setColor(mColor);
            mPaint.setAlpha((int) (mPaint.getAlpha() * (1 - f)));
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f * f, mPaint);
            postInvalidateOnAnimation();
        }
        super.onDraw(canvas);
    }
}
