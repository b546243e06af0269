package com.torsatia.android.findsterduo.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring chart: each stat, in percent, is an arc after the one before, in its colour (colours
 * repeat when there are fewer), on a grey track, with a text in the middle. A full ring is 100 %;
 * what goes beyond is not drawn.
 */
public class CircularChartView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int[] colors = {Color.GREEN};
    private float[] stats = {};
    private String text = "";
    private float progress = 1f;

    public CircularChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setTypeface(Typeface typeface) {
        textPaint.setTypeface(typeface);
        invalidate();
    }

    public void setColors(int[] colors) {
        this.colors = colors;
        invalidate();
    }

    public void setStats(float[] stats) {
        this.stats = stats;
        invalidate();
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    /**
     * Grows the arcs from nothing to their values over a second.
     */
    public void playStartAnimation() {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(1000);
        animator.addUpdateListener(animation -> {
            progress = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    /**
     * Start and sweep, in degrees from 12 o'clock, of each stat's arc.
     */
    float[][] arcs() {
        float[][] arcs = new float[stats.length][2];
        float total = 0;
        for (int i = 0; i < stats.length; i++) {
            float sweep = Math.max(0, Math.min(stats[i], 100 - total));
            arcs[i][0] = -90 + total * 3.6f * progress;
            arcs[i][1] = sweep * 3.6f * progress;
            total += sweep;
        }
        return arcs;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        float radius = Math.min(getWidth(), getHeight()) / 2f - stroke;
        oval.set(getWidth() / 2f - radius, getHeight() / 2f - radius, getWidth() / 2f + radius, getHeight() / 2f + radius);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.LTGRAY);
        canvas.drawOval(oval, paint);
        float[][] arcs = arcs();
        for (int i = 0; i < arcs.length; i++) {
            paint.setColor(colors[i % colors.length]);
            canvas.drawArc(oval, arcs[i][0], arcs[i][1], false, paint);
        }
        textPaint.setTextSize(radius / 2);
        canvas.drawText(text, getWidth() / 2f, getHeight() / 2f - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
    }
}
