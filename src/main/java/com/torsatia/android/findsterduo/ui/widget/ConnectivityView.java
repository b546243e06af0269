/*
 * Image view that shows a connection state: blinking icons for one state code, a disconnected icon
 * for a few others and a connected icon for the rest. The blink is an AnimationDrawable built once
 * in init and started through a posted Starter, which first checks that the animation is still the
 * shown drawable, so a later state change before it runs cancels the start.
 */
package com.torsatia.android.findsterduo.ui.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.utils.ResourceUtils;

public class ConnectivityView extends AppCompatImageView {
    private AnimationDrawable animation;

    public ConnectivityView(final Context context) {
        super(context);
        init();
    }

    public ConnectivityView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ConnectivityView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        if (isInEditMode()) {
            setImageResource(R.drawable.ic_connected);
            return;
        }

        // Two 500 ms frames give a one-second blink cycle, repeating because the drawable is not
        // set to one-shot.
        animation = new AnimationDrawable();
        animation.addFrame(ResourceUtils.getDrawable(R.drawable.ic_connected), 500);
        animation.addFrame(ResourceUtils.getDrawable(R.drawable.ic_disconnected), 500);
    }

    public void setState(int newState) {
        switch (newState) {
            // Connecting: blink between the connected and disconnected icons
            case 6:
                // The running check stops repeated calls with the same code from restarting the
                // blink.
                if (!animation.isRunning()) {
                    setImageDrawable(animation);
                    post(new Starter());
                }
                break;
            // These codes show the disconnected icon; any code not listed shows the connected one.
            case 0:
            case 9:
            case 10:
                if (animation.isRunning()) {
                    animation.stop();
                }
                setImageResource(R.drawable.ic_disconnected);
                break;
            default:
                if (animation.isRunning()) {
                    animation.stop();
                }
                setImageResource(R.drawable.ic_connected);
                break;
        }
    }

    class Starter implements Runnable {
        @Override
        public void run() {
            if (getDrawable() == animation) {
                animation.start();
            }
        }
    }
}
