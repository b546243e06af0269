/*
 * Static helpers that resolve resources through the application context from Injector and build
 * bitmaps and drawables from them. Lookups pick the API-level path at runtime. The bitmap helpers
 * compose fresh ARGB_8888 bitmaps with Canvas, using Porter-Duff modes or shaders to clip images
 * to circles, add a ring border, or stack a tinted pin with an image. No state is kept between
 * calls, and methods that need a context fetch it from Injector on each call.
 */
package com.torsatia.android.findsterduo.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.ui.IconGenerator;
import com.torsatia.android.findsterduo.ui.widget.BadgeDrawable;

import org.droidparts.Injector;

public class ResourceUtils {
    public static Drawable getDrawable(int resourceId )
    {
        Context context = Injector.getApplicationContext();
        // On API 21 and up the context's own getDrawable applies its theme; older versions fall
        // back to the deprecated Resources call, which has no theme.
        return Build.VERSION.SDK_INT >= 21 ? context.getDrawable(resourceId)
                : context.getResources().getDrawable(resourceId);
    }

    public static int getColor(int resourceId)
    {
        Context context = Injector.getApplicationContext();
        // ContextCompat is used from API 21; below that the deprecated Resources.getColor resolves
        // the color without a theme.
        return Build.VERSION.SDK_INT >= 21 ? ContextCompat
                .getColor(context, resourceId) : context.getResources()
                .getColor(resourceId);
    }


    public static int[] getColorArray(int resourceId)
    {
        TypedArray ta = Injector.getApplicationContext().getResources().obtainTypedArray(resourceId);
        int[] colors = new int[ta.length()];
        for (int i = 0; i < ta.length(); i++) {
            // Entries with no value yield the default 0, fully transparent, so the array length
            // always matches the resource's entry count.
            colors[i] = ta.getColor(i, 0);
        }
        // Recycling hands the TypedArray back for reuse, so it must not be read afterwards; that
        // is why the colors are copied out first.
        ta.recycle();

        return colors;
    }

    public static String[] getStringArray(int resourceId)
    {
        return Injector.getApplicationContext().getResources().getStringArray(resourceId);
    }

    public static Drawable setColorFilter(int id, int color)
    {
        // mutate gives this drawable its own state, so the filter doesn't tint other drawables
        // loaded from the same resource.
        Drawable drawableIcon = getDrawable(id).mutate();
        // SRC_ATOP paints the color only over the icon's existing pixels, keeping its shape and
        // alpha.
        drawableIcon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        return drawableIcon;
    }

    public static String getString(int resourceId)
    {
        return Injector.getApplicationContext().getString(resourceId);
    }

    public static Bitmap resourceToBitmap(int drawableId, int size) {
        Context context = Injector.getApplicationContext();
        IconGenerator iconFactory = new IconGenerator(context);
        iconFactory.setBackground(getDrawable(drawableId));
        // An empty View is the content; its layout params carry the requested size×size pixels
        // into IconGenerator, with the drawable as background.
        View imageView = new View(context);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(size, size));
        iconFactory.setContentView(imageView);
        return iconFactory.makeIcon();
    }

    public static Bitmap getCircularBitmap(Bitmap bitmap, int size) {
        // Scaling happens only when either side differs from size; filter=false scales by nearest
        // neighbour, and a 64×48 input is stretched to a square, so aspect ratio isn't kept.
        if (!(bitmap.getWidth() == size && bitmap.getHeight() == size)) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, size, size, false);
            bitmap = scaled;
        }
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        // Start from a fully transparent canvas so pixels outside the circle stay transparent
        // after SRC_IN.
        canvas.drawARGB(0, 0, 0, 0);

        // Only the circle's alpha matters for SRC_IN below; this opaque color just makes the mask
        // fully opaque.
        paint.setColor(Color.parseColor("#0000FF"));

        // Centre and radius use integer halves: for size 100 the circle is centred at 50.7 with
        // radius 50.1, spanning 0.6 to 100.8.
        canvas.drawCircle(bitmap.getWidth() / 2 + 0.7f,
                bitmap.getHeight() / 2 + 0.7f, bitmap.getWidth() / 2 + 0.1f,
                paint);

        // SRC_IN keeps the bitmap only where the circle was drawn, which produces the round crop.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    public static Bitmap getBitmapWithBorder(Bitmap bitmap, int color, int borderSizePx) {
        Paint paint = new Paint();

        // output is only read for its width and height; nothing is drawn into it.
        final Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);


        // Integer division happens before the float conversion, so a 101px width gives radius 50.
        final float rounderSize = output.getWidth()/2;

        // The destination grows by the full border width: a 100px bitmap with a 10px border gives
        // a 110×110 dest and a 5px shader shift.
        final int dstWidth = output.getWidth() + borderSizePx;
        final int dstHeight = output.getHeight() + borderSizePx;

        Bitmap dest = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);

        // CLAMP repeats edge pixels beyond the image, but the fill circle of radius width/2 stays
        // within the shifted image anyway.
        Shader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix shaderMatrix = new Matrix();
        shaderMatrix.setTranslate((dstWidth - bitmap.getWidth()) / 2f,
                (dstHeight - bitmap.getHeight()) / 2f);
        shader.setLocalMatrix(shaderMatrix);
        paint.setAntiAlias(true);
        paint.setShader(shader);

        Canvas canvas = new Canvas(dest);
        // The shader is shifted by half the border, so the image is centered under the circle.
        canvas.drawCircle(dstWidth/2, dstHeight/2, rounderSize, paint);

        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(borderSizePx);
        // The stroke straddles its radius: with radius 50 and border 10 it is drawn at 45 and
        // covers 40 to 50 from the centre, so the ring overlays the image's outer 10px and dest's
        // extra 5px margin stays transparent.
        canvas.drawCircle(dstWidth/2 , dstHeight/2, rounderSize - borderSizePx/2, paint);

        return dest;
    }

    public static Bitmap getMarkerBitmap(Bitmap pinBitmap, int color) {
        Context context = Injector.getApplicationContext();
        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        Paint paint = new Paint();
        // SRC_ATOP tints the pin in color while keeping its alpha outline.
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));

        Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.pin);
        // The result is twice the pin's height; the pin fills only the top half and the lower half
        // stays transparent.
        Bitmap result = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight() * 2, conf);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(bmp, 0, 0, paint);
        // The image is centred horizontally with integer halves and placed at the
        // Tools.convertDpToPixel(3.5f) offset from the top; a null paint leaves it untinted.
        canvas.drawBitmap(pinBitmap, result.getWidth()/2 - pinBitmap.getWidth()/2, Tools.convertDpToPixel(3.5f), null);
        return result;
    }

    public static void setBadgeCount(LayerDrawable icon, int count) {
        BadgeDrawable badge;

        // Reuse drawable if possible
        Drawable reuse = icon.findDrawableByLayerId(R.id.ic_badge);
        // A badge layer that isn't a BadgeDrawable is replaced by a new one.
        if (reuse != null && reuse instanceof BadgeDrawable) {
            badge = (BadgeDrawable) reuse;
        } else {
            badge = new BadgeDrawable(Injector.getApplicationContext());
        }

        badge.setCount(count);
        // Mutate before swapping the layer so the change isn't shared with other drawables loaded
        // from the same resource.
        icon.mutate();
        icon.setDrawableByLayerId(R.id.ic_badge, badge);
    }

    public static Uri getSoundUri(int resId) {
        return Uri.parse("android.resource://" +
                Injector.getApplicationContext().getPackageName() + "/" + resId);

    }

    public static void setMargins (View view, int left, int top, int right, int bottom) {
        // Views whose layout params carry no margins are left untouched; requestLayout is needed
        // because editing the params object in place doesn't trigger a new layout.
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            p.setMargins(left, top, right, bottom);
            view.requestLayout();
        }
    }
}
