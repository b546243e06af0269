package com.torsatia.android.findsterduo.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A battery drawn filled to its level: green, red at 20 % or below, grey when the level is only
 * the last one known. 999 (no battery) draws it empty; a level above 100 (charging) draws it full.
 */
public class BatteryView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int level;
    private boolean stale;

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBattery(int level, boolean stale) {
        this.level = level == 999 ? 0 : Math.max(0, Math.min(100, level));
        this.stale = stale;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = getHeight() / 10f;
        float nub = getWidth() / 10f;
        int color = stale ? Color.GRAY : level <= 20 ? Color.RED : Color.rgb(0x4C, 0xAF, 0x50);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        rect.set(stroke / 2, stroke / 2, getWidth() - nub - stroke / 2, getHeight() - stroke / 2);
        canvas.drawRoundRect(rect, stroke, stroke, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(getWidth() - nub, getHeight() / 3f, getWidth(), getHeight() * 2 / 3f, paint);
        float inner = rect.width() - 2 * stroke;
        canvas.drawRect(rect.left + stroke, rect.top + stroke, rect.left + stroke + inner * level / 100f,
                rect.bottom - stroke, paint);
    }
}
