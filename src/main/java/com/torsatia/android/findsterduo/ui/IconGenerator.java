/*
 * Wraps a content view in a private FrameLayout, whose background is set separately. Each makeIcon
 * call measures, lays out and draws it into a new ARGB bitmap.
 */
package com.torsatia.android.findsterduo.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Renders a content view on a background into a bitmap, at the size the content asks for.
 */
public class IconGenerator {

    private final FrameLayout container;

    public IconGenerator(Context context) {
        container = new FrameLayout(context);
    }

    public void setBackground(Drawable background) {
        container.setBackground(background);
    }

    public void setContentView(View contentView) {
        // Only one content view is kept, so setting another replaces the first.
        container.removeAllViews();
        container.addView(contentView);
    }

    public Bitmap makeIcon() {
        // UNSPECIFIED with size 0 lets the content take its natural size, with no parent limit.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        container.measure(spec, spec);
        int width = container.getMeasuredWidth();
        int height = container.getMeasuredHeight();
        container.layout(0, 0, width, height);
        // Empty content measures 0 by 0, and createBitmap rejects zero sizes, so each side is at
        // least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        container.draw(new Canvas(bitmap));
        return bitmap;
    }
}
