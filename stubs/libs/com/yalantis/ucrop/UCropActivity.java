// Stand-in for uCrop's crop screen: no registry here serves it; it crops the centre at once, without a screen.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Cuts the centred largest area of the aspect ratio, scales it within the max size, saves a JPEG to
 * the destination file (a file Uri, as the caller passes; written directly, as a content resolver's
 * file descriptor can't be closed on this host).
 */
public class UCropActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        Uri source = in.getParcelableExtra(UCrop.EXTRA_INPUT), destination = in.getParcelableExtra(UCrop.EXTRA_OUTPUT);
        try (InputStream is = getContentResolver().openInputStream(source);
             OutputStream os = new FileOutputStream(destination.getPath())) {
            Bitmap src = BitmapFactory.decodeStream(is);
            if (src == null) throw new IOException("not an image: " + source);
            int sw = src.getWidth(), sh = src.getHeight();
            float aspect = in.getFloatExtra(UCrop.EXTRA_ASPECT, (float) sw / sh);
            int w = Math.min(sw, Math.round(sh * aspect)), h = Math.min(sh, Math.round(w / aspect));
            float scale = Math.min(1, Math.min((float) in.getIntExtra(UCrop.EXTRA_MAX_W, w) / w, (float) in.getIntExtra(UCrop.EXTRA_MAX_H, h) / h));
            Bitmap out = Bitmap.createBitmap(src, (sw - w) / 2, (sh - h) / 2, w, h);
            out = Bitmap.createScaledBitmap(out, Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), true);
            out.compress(Bitmap.CompressFormat.JPEG, 90, os);
            setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT, destination));
        } catch (IOException | RuntimeException e) {
            setResult(UCrop.RESULT_ERROR);
        }
        finish();
    }
}
