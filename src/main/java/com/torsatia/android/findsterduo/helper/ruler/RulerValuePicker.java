/*
 * Draws a ruler inside a HorizontalScrollView and maps scroll offset to value as offset = (value −
 * min) × spacing. Ticks start at half the picker's width, so scrollX 0 puts min under the red
 * centre line. Every scroll or touch reschedules a settle task. It acts only once the finger is up
 * and motion has paused, and then snaps and reports. value keeps the last request and reported
 * keeps the last value given out.
 */
package com.torsatia.android.findsterduo.helper.ruler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

/**
 * A horizontally scrolling ruler, one notch per value and a number every 10, read at the centre
 * line. Half a view of blank space at both ends lets the first and last value reach the centre.
 */
public class RulerValuePicker extends FrameLayout {

    /**
     * The pause after the last scroll or touch event before settle runs; each new event pushes it
     * back.
     */
    private static final long SETTLE_DELAY_MS = 100;

    private float spacing;
    private int min = 0;
    private int max = 100;
    /**
     * The requested value, kept unclamped so that a later range can still place it.
     */
    private int value;
    private int reported;
    private boolean touching;
    private Paint paint;
    private HorizontalScrollView scrollView;
    private View ruler;
    private RulerValuePickerListener listener;

    public RulerValuePicker(Context context) {
        super(context);
        init();
    }

    public RulerValuePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RulerValuePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        float density = getResources().getDisplayMetrics().density;
        spacing = 8 * density;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(density);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
        ruler = new RulerView(getContext());
        scrollView = new HorizontalScrollView(getContext()) {
            @Override
            protected void onScrollChanged(int l, int t, int oldl, int oldt) {
                super.onScrollChanged(l, t, oldl, oldt);
                if (listener != null) {
                    // Fires on every scroll step, including the scrollTo from selectValue and the
                    // snap done by settle.
                    listener.onIntermediateValueChange(valueAt(l));
                }
                scheduleSettle();
            }

            @Override
            public boolean onTouchEvent(MotionEvent ev) {
                int action = ev.getActionMasked();
                // Any event other than UP or CANCEL counts as a finger down, so settle waits until
                // the finger lifts.
                touching = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
                scheduleSettle();
                return super.onTouchEvent(ev);
            }
        };
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setOverScrollMode(OVER_SCROLL_NEVER);
        scrollView.addView(ruler);
        addView(scrollView);
    }

    public void setValuePickerListener(RulerValuePickerListener listener) {
        this.listener = listener;
    }

    public void setMinMaxValue(int min, int max) {
        this.min = min;
        this.max = max;
        ruler.requestLayout();
        // Places the requested value again in the new range, after the ruler is remeasured for its
        // new width.
        selectValue(value);
    }

    /**
     * Scrolls to the value after layout, without reporting it.
     */
    public void selectValue(int value) {
        this.value = value;
        // Marking the clamped value as reported means the settle run after this scroll finds
        // nothing new and stays silent.
        reported = clamp(value);
        // Reads this.value and the range only when the posted task runs, so after several quick
        // calls the last value is the one scrolled to.
        post(() -> scrollView.scrollTo(offsetOf(clamp(this.value)), 0));
    }

    private int clamp(int v) {
        return Math.max(min, Math.min(max, v));
    }

    private int offsetOf(int v) {
        // Pixel offset of a value, e.g. min 0, spacing 16 px and value 25 give 400.
        return Math.round((v - min) * spacing);
    }

    int valueAt(int scrollX) {
        // Rounds to the nearest notch and then clamps, e.g. scrollX 405 with spacing 16 gives
        // 25.3, so 25.
        return clamp(min + Math.round(scrollX / spacing));
    }

    private void scheduleSettle() {
        removeCallbacks(settle);
        postDelayed(settle, SETTLE_DELAY_MS);
    }

    /**
     * Once the finger is up and the scroll has stopped, snaps to the nearest notch and reports a
     * changed value; the snap's own scroll settles again and reports then.
     */
    private final Runnable settle = new Runnable() {
        @Override
        public void run() {
            if (touching) {
                return;
            }
            int v = valueAt(scrollView.getScrollX());
            if (scrollView.getScrollX() != offsetOf(v)) {
                scrollView.scrollTo(offsetOf(v), 0);
            } else if (v != reported) {
                // Updating value as well makes later relayouts from setMinMaxValue or
                // onSizeChanged restore the user's choice rather than an older programmatic one.
                value = reported = v;
                if (listener != null) {
                    listener.onValueChange(v);
                }
            }
        }
    };

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new width changes the ruler's measured width and its half-width margins, so the ruler
        // is remeasured and the value placed again.
        ruler.requestLayout();
        selectValue(value);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The shared paint is switched to red here and back to gray in RulerView.onDraw, so each
        // draw sets its colour before it paints.
        paint.setColor(Color.RED);
        canvas.drawLine(getWidth() / 2f, 0, getWidth() / 2f, getHeight() * 0.6f, paint);
    }

    private class RulerView extends View {

        RulerView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Range width plus one full picker width gives half a view of margin on each side, so
            // scrollX runs from 0 for min up to offsetOf(max) for max.
            setMeasuredDimension(offsetOf(max) + RulerValuePicker.this.getWidth(),
                    MeasureSpec.getSize(heightMeasureSpec));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float start = RulerValuePicker.this.getWidth() / 2f;
            float h = getHeight();
            paint.setColor(Color.GRAY);
            for (int v = min; v <= max; v++) {
                float x = start + (v - min) * spacing;
                // Tens get half the height, fives 35 % and the rest 20 %; e.g. 30 gives 0.5, 35
                // gives 0.35 and 37 gives 0.2.
                float length = v % 10 == 0 ? 0.5f : v % 5 == 0 ? 0.35f : 0.2f;
                canvas.drawLine(x, 0, x, h * length, paint);
                if (v % 10 == 0) {
                    canvas.drawText(String.valueOf(v), x, h * 0.8f, paint);
                }
            }
        }
    }
}
