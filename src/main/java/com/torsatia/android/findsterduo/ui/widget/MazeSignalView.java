/*
 * An image view showing a signal level from four gray icons: states 0 to 2 pick the first three
 * entries, states 3, 7 and 8 the last, and state 10 cycles through all entries as an animation.
 * Other states leave the current image.
 */
package com.torsatia.android.findsterduo.ui.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.utils.ResourceUtils;

public class MazeSignalView extends AppCompatImageView {

    /**
     * Indexed by state in setState; the animation uses the entries in this order.
     */
    private final int images[] = {R.drawable.rede1_gray, R.drawable.rede2_gray, R.drawable.rede2_gray, R.drawable.rede3_gray};
    private AnimationDrawable animation;
    public MazeSignalView(Context context) {
        super(context);
        init();
    }

    public MazeSignalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MazeSignalView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        if(isInEditMode()) {
            setImageResource(images[0]);
            return;
        }

        animation = new AnimationDrawable();
        // Each icon stays 500 ms, so one full cycle over the four entries takes two seconds.
        for(int image : images) animation.addFrame(ResourceUtils.getDrawable(image), 500);
    }

    public void setState(int state) {
        // Any state but 10 stops the cycling so a fixed icon can replace it.
        if(state != 10) {
            if(animation.isRunning()) animation.stop();
        }


        switch (state) {
            case 0:
                setImageResource(images[0]);
                break;

            case 1:
                setImageResource(images[1]);
                break;

            case 2:
                setImageResource(images[2]);
                break;

            case 3:
            case 7:
            case 8:
                setImageResource(images[3]);
                break;

            case 10:
                // Cycle through all signal icons
                if(!animation.isRunning()) {
                    setImageDrawable(animation);
                    // Posted so the animation starts after the drawable is set; the Starter skips
                    // it if the drawable has changed meanwhile.
                    post(new Starter());
                }
                break;

            default: break;
        }
    }

    class Starter implements Runnable {
        public void run() {
            if(getDrawable() == animation) animation.start();
        }
    }
}
