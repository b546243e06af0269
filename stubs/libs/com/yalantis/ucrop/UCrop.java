// Stand-in for Yalantis' uCrop: no registry here serves it; the crop is done by UCropActivity, without a screen.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class UCrop {
    public static final int REQUEST_CROP = 69;
    public static final int RESULT_ERROR = 96;
    static final String EXTRA_INPUT = "com.yalantis.ucrop.InputUri", EXTRA_OUTPUT = "com.yalantis.ucrop.OutputUri",
            EXTRA_ASPECT = "com.yalantis.ucrop.Aspect", EXTRA_MAX_W = "com.yalantis.ucrop.MaxW", EXTRA_MAX_H = "com.yalantis.ucrop.MaxH";
    private final Intent mIntent = new Intent();

    private UCrop(Uri source, Uri destination) {
        mIntent.putExtra(EXTRA_INPUT, source).putExtra(EXTRA_OUTPUT, destination);
    }

    public static UCrop of(Uri source, Uri destination) { return new UCrop(source, destination); }

    public static Uri getOutput(Intent result) { return result.getParcelableExtra(EXTRA_OUTPUT); }

    public UCrop withAspectRatio(float x, float y) { mIntent.putExtra(EXTRA_ASPECT, x / y); return this; }

    public UCrop withMaxResultSize(int width, int height) {
        mIntent.putExtra(EXTRA_MAX_W, width).putExtra(EXTRA_MAX_H, height);
        return this;
    }

    /**
     * The options are ignored, whereas the library applies them to its crop screen's colours and
     * dimmed layer.
     */
    public UCrop withOptions(Options options) { return this; }

    public void start(Activity activity) {
        activity.startActivityForResult(mIntent.setClass(activity, UCropActivity.class), REQUEST_CROP);
    }

    /** Looks of the crop screen, which the stand-in does not have. */
    public static class Options {
        public void setStatusBarColor(int color) { }

        public void setToolbarColor(int color) { }

        public void setCircleDimmedLayer(boolean circle) { }
    }
}
