/*
 * Clips the normal image drawing to a circle inset for the border, then strokes the border ring
 * around it. The colour and width setters change the border paint and redraw.
 */
package com.torsatia.android.findsterduo.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Draws its image clipped to a circle inside a coloured ring (white and 2 dp unless set).
 */
public class CircularImageView extends AppCompatImageView {

    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clip = new Path();
    /**
     * setBorderWidth keeps this in step with the paint's stroke width, and it sets how far the
     * clip circle is inset.
     */
    private float borderWidth;

    public CircularImageView(Context context) {
        this(context, null);
    }

    public CircularImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        // 2 dp converted to pixels, passed through the setter so the paint's stroke width matches.
        setBorderWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setBorderColor(int color) {
        borderPaint.setColor(color);
        invalidate();
    }

    public void setBorderWidth(float borderWidth) {
        this.borderWidth = borderWidth;
        borderPaint.setStrokeWidth(borderWidth);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The circle fits the shorter side and is centred in the view.
        float radius = Math.min(cx, cy);
        clip.reset();
        // Inset by the full border width so the image ends where the ring's inner edge begins.
        // With a 100 px square and a 4 px border, the image radius is 46.
        clip.addCircle(cx, cy, radius - borderWidth, Path.Direction.CW);
        // save and restore confine the clip to the image, so the border drawn afterwards is not
        // clipped.
        canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restore();
        if (borderWidth > 0) {
            // A stroke is centred on its path, so a radius of radius minus half the width fills
            // the band from radius minus width to radius, which is 46 to 50 in the example.
            canvas.drawCircle(cx, cy, radius - borderWidth / 2, borderPaint);
        }
    }
}
