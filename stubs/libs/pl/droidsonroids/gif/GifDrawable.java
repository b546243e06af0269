// Stand-in for android-gif-drawable: the served build decodes through a native library that can't load here.
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the first frame only. With a loop count set, listeners still hear the end of each loop
 * after the GIF's own duration (the sum of its frame delays).
 */
public class GifDrawable extends BitmapDrawable {
    private final List<AnimationListener> mListeners = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mLoopEnd = this::loopEnd;
    private final long mDuration;
    private int mLoopCount, mLoop;

    public GifDrawable(Resources res, int id) {
        super(res, BitmapFactory.decodeResource(res, id));
        mDuration = duration(res, id);
    }

    public void reset() {
        mLoop = 0;
        schedule();
    }

    public void setLoopCount(int loopCount) {
        mLoopCount = loopCount;
        schedule();
    }

    public void addAnimationListener(AnimationListener listener) { mListeners.add(listener); }

    public void removeAnimationListener(AnimationListener listener) { mListeners.remove(listener); }

    private void schedule() {
        mHandler.removeCallbacks(mLoopEnd);
        if (mLoop < mLoopCount) mHandler.postDelayed(mLoopEnd, mDuration);
    }

    private void loopEnd() {
        for (AnimationListener l : new ArrayList<>(mListeners)) l.onAnimationCompleted(mLoop);
        mLoop++;
        schedule();
    }

    /** Sums the delays of the graphic control extensions (21 F9 04), in 1/100 s; 100 ms if none. */
    private static long duration(Resources res, int id) {
        long delay = 0;
        try (InputStream in = new BufferedInputStream(res.openRawResource(id))) {
            for (int a = 0, b = 0, c; (c = in.read()) >= 0; a = b, b = c) {
                if (a == 0x21 && b == 0xF9 && c == 4) {
                    in.read();
                    delay += in.read() | in.read() << 8;
                    b = 0;
                }
            }
        } catch (IOException | Resources.NotFoundException e) {
            delay = 0;
        }
        return Math.max(delay * 10, 100);
    }
}
