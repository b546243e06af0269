/*
 * Reveals a string on the UI thread with one runnable that re-posts itself. animateText resets the
 * shown text and position and schedules it, each run shows one more character, and the run after
 * the last character calls the callback. stopAnimation only cancels the pending run and leaves the
 * partial text shown.
 */
package com.torsatia.android.findsterduo.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Types its text one character per delay, then tells the callback.
 */
public class Typewriter extends AppCompatTextView {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private CharSequence text = "";
    private int index;
    /**
     * Milliseconds, read at every post, so a new delay applies from the next character on.
     */
    private long delay = 150;
    private OnAnimationFinished callback;

    public Typewriter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private final Runnable characterAdder = new Runnable() {
        @Override
        public void run() {
            // E.g. "Hi" at 150 ms shows "H" at 150, "Hi" at 300 and calls the callback at 450.
            if (index < text.length()) {
                setText(text.subSequence(0, ++index));
                handler.postDelayed(characterAdder, delay);
            } else if (callback != null) {
                callback.animationFinished(Typewriter.this);
            }
        }
    };

    /**
     * Starts again from an empty text; a running animation is dropped.
     */
    public void animateText(CharSequence text) {
        this.text = text;
        setText("");
        index = 0;
        // Cancels any earlier chain first, since two chains would each advance the shared index.
        handler.removeCallbacks(characterAdder);
        handler.postDelayed(characterAdder, delay);
    }

    public void stopAnimation() {
        handler.removeCallbacks(characterAdder);
    }

    public void setCharacterDelay(long millis) {
        delay = millis;
    }

    public void setCallback(OnAnimationFinished callback) {
        this.callback = callback;
    }

    public interface OnAnimationFinished {
        void animationFinished(Typewriter view);
    }
}
