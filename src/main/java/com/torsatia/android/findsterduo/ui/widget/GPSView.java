/*
 * An image view showing GPS status: state 0 blinks between the fixed and not-fixed icons through a
 * two-frame AnimationDrawable, 1 shows the fixed icon and 2 the disabled one. In layout preview
 * only the disabled icon is set and no animation is built.
 */
package com.torsatia.android.findsterduo.ui.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.utils.ResourceUtils;

public class GPSView extends AppCompatImageView {

    private AnimationDrawable animation;

    public GPSView(Context context) {
        super(context);
        init();
    }

    public GPSView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GPSView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        if(isInEditMode()){
            setImageResource(R.drawable.gps_disabled);
            return;
        }

        animation = new AnimationDrawable();
        // Each frame stays 500 ms, so one blink cycle takes one second.
        animation.addFrame(ResourceUtils.getDrawable(R.drawable.gps_fixed), 500);
        animation.addFrame(ResourceUtils.getDrawable(R.drawable.gps_not_fixed), 500);
    }


    public void setState(int state){
        // Stops the blinking before a static icon replaces it; state 0 leaves a running animation
        // alone.
        if(state != 0 && animation.isRunning()) animation.stop();

        switch (state){
            case 0:
                // Blink between fixed and not fixed icons
                if(!animation.isRunning()) {
                    setImageDrawable(animation);
                    // The start is posted so it runs after the drawable is set on the view rather
                    // than immediately.
                    post(new Starter());
                }
                break;

            case 1:
                setImageResource(R.drawable.gps_fixed);
                break;

            case 2:
                setImageResource(R.drawable.gps_disabled);
                break;

            default: break;

        }
    }

    class Starter implements Runnable {
        public void run() {
            // Skips the start if another setState replaced the drawable before this ran.
            if(getDrawable() == animation) animation.start();
        }
    }
}
