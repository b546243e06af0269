package com.torsatia.android.findsterduo.utils;

import android.content.res.TypedArray;
import android.graphics.Color;

import com.torsatia.android.findsterduo.R;

import org.droidparts.Injector;

import java.util.Locale;

public final class ColorUtils {

    private ColorUtils() {
    }

    /**
     * "#RRGGBB" or "#AARRGGBB" to a colour int; throws IllegalArgumentException on other text.
     */
    public static int colorToInt(String color) {
        return Color.parseColor(color);
    }

    /**
     * A colour as "#RRGGBB" (alpha dropped), the form colours are stored and compared in.
     */
    public static String colorToString(int color) {
        return String.format(Locale.US, "#%06X", color & 0xFFFFFF);
    }

    /**
     * @param alpha 0 (transparent) to 1 (opaque)
     */
    public static int colorWithAlpha(int color, float alpha) {
        return (Math.round(alpha * 255) << 24) | (color & 0xFFFFFF);
    }

    /**
     * Moves each channel towards black by factor (0 keeps the colour, 1 gives black).
     */
    public static int darker(int color, float factor) {
        return Color.argb(Color.alpha(color),
                Math.round(Color.red(color) * (1 - factor)),
                Math.round(Color.green(color) * (1 - factor)),
                Math.round(Color.blue(color) * (1 - factor)));
    }

    /**
     * Moves each channel towards white by factor (0 keeps the colour, 1 gives white).
     */
    public static int lighter(int color, float factor) {
        return Color.argb(Color.alpha(color),
                Math.round(Color.red(color) + (255 - Color.red(color)) * factor),
                Math.round(Color.green(color) + (255 - Color.green(color)) * factor),
                Math.round(Color.blue(color) + (255 - Color.blue(color)) * factor));
    }

    /**
     * The LED colour code sent to the collar: the colour's place in the device palette
     * (R.array.device_trinity_colors), 0 when it is not in it.
     */
    public static byte getTrinityColorCode(int color) {
        TypedArray palette = Injector.getApplicationContext().getResources().obtainTypedArray(R.array.device_trinity_colors);
        try {
            for (int i = 0; i < palette.length(); i++) {
                if ((palette.getColor(i, 0) & 0xFFFFFF) == (color & 0xFFFFFF)) return (byte) i;
            }
            return 0;
        } finally {
            palette.recycle();
        }
    }
}
