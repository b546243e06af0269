/*
 * An image view that picks one of six connection icons from a state code and signal readings,
 * comparing the magnitude of rssi against fixed thresholds.
 */
package com.torsatia.android.findsterduo.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.torsatia.android.findsterduo.R;

public class SignalView extends AppCompatImageView {

    private final int images[] = {
            R.drawable.connection_0,
            R.drawable.connection_1,
            R.drawable.connection_2,
            R.drawable.connection_3,
            R.drawable.connection_4,
            R.drawable.connection_5,
    };

    public SignalView(Context context) {
        super(context);
        init();
    }

    public SignalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SignalView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        if(isInEditMode()) {
            setImageResource(images[3]);
        }
    }


    /**
     * States 6 and 10 keep the icon, and 0 and 9 show the first. State 8 shows entry 5 for |rssi|
     * below 95 and entry 4 otherwise. Other states show entry 3 below 90, entry 1 when both
     * quality values are 3 and |rssi| exceeds 115, else entry 2; e.g. state 1 with rssi -120 and
     * both qualities 3 gives entry 1, while qualities of 2 give entry 2.
     */
    public void setState(int state, int quality, int interface_quality, int servers, int rssi){
        switch (state){
            // These states keep the current icon
            case 6:
            case 10:
                return;

            case 0:
            case 9:
                setImageResource(images[0]);
                return;

            case 8:
                if (Math.abs(rssi) < 95) setImageResource(images[5]);
                else setImageResource(images[4]);
                return;
        }

        if(Math.abs(rssi) < 90) setImageResource(images[3]);
        else if(quality == 3 &&
                interface_quality == 3 &&
                Math.abs(rssi) > 115) setImageResource(images[1]);
        else setImageResource(images[2]);


    }

}
