/*
 * Waiting screen that closes on its own when the event bus reports a fresh location for the user's
 * own beacon. A ViewFlipper steps through its children: 0 with the looping animation at the start,
 * 1 after twenty seconds, 2 once the user chooses to keep waiting, while the TextSwitcher cycles
 * three messages, and 3 when a one-shot animation ends. Leaving by back press or the background
 * buttons goes through finish(true), which sets a preference flag for a GPS notification; the
 * automatic close uses finish(false).
 */
package com.torsatia.android.findsterduo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import cat.ppicas.customtypeface.CustomTypeface;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.utils.MapUtils;
import com.torsatia.android.findsterduo.utils.Preferences;
import com.torsatia.android.findsterduo.utils.ResourceUtils;
import com.rey.material.widget.Button;

import java.util.Date;

import org.droidparts.annotation.bus.ReceiveEvents;
import org.droidparts.annotation.inject.InjectView;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class GPSWaitingActivity extends BaseActivity implements AnimationListener, View.OnClickListener, ViewSwitcher.ViewFactory {

    @InjectView(id = R.id.gif_anim)
    GifImageView mGifImageView;

    @InjectView(id = R.id.gps_flipper)
    ViewFlipper mFlipper;

    @InjectView(id = R.id.gps_keep_wait_message)
    TextSwitcher mSwitcher;

    @InjectView(click = true, id = R.id.gps_background)
    Button runBackground;
    @InjectView(click = true, id = R.id.gps_keep_wait)
    TextView keepWait;

    @InjectView(click = true, id = R.id.gps_try_background)
    Button trySearchBackground;
    @InjectView(click = true, id = R.id.gps_try)
    TextView trySearch;

    private final Handler mHandler = new Handler();

    @Override
    public String screenName() {
        return "Gps Waiting";
    }

    @Override
    public boolean trackScreenView() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gps_waiting_screen);
        // The factory must be set before any setText, because the TextSwitcher builds its two
        // child TextViews from makeView.
        mSwitcher.setFactory(this);
        Animation in = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
        Animation out = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
        mSwitcher.setInAnimation(in);
        mSwitcher.setOutAnimation(out);

        initialze();
    }

    /**
     * Synchronized with the bus handler. background=true records in Preferences that a GPS
     * notification should be shown, while the automatic close passes false and leaves the
     * preference unchanged.
     */
    public synchronized void finish(boolean background) {
        if (background) {
            new Preferences().setShowGPSNotification(true);
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish(true);
    }

    @ReceiveEvents(name = "trigger.event.findster.data_updated")
    public synchronized void onChildPetChanged(String eventName, Beacon beacon) {
        // Example: a location stamped 240000 ms ago passes the age test, while one 300000 ms or
        // older does not. A shared beacon never closes the screen, even when its location is fresh
        // and valid.
        long currentTime = new Date().getTime();
        long beaconTime = beacon.getLocationTime().getTime();
        // Close once a fresh (under 5 minutes old), valid, own location arrives
        if (currentTime - beaconTime < 300000L && MapUtils.isLLValid(beacon.getLocation()) && !beacon.isShared()) {
            finish(false);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == runBackground) {
            finish(true);
        } else if (v == keepWait) {
            // Clears the text so the slide animations start from empty, then shows child 2. The
            // three messages are posted at 5, 10 and 15 seconds and the explosion at 20 seconds,
            // all counted from this tap.
            mSwitcher.setText("");
            mFlipper.setDisplayedChild(2);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mSwitcher != null) {
                        mSwitcher.setText(ResourceUtils.getString(R.string.gps_waiting_1));
                    }
                }
            }, 5 * 1000);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mSwitcher != null) {
                        mSwitcher.setText(ResourceUtils.getString(R.string.gps_waiting_2));
                    }
                }
            }, 10 * 1000);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mSwitcher != null) {
                        mSwitcher.setText(ResourceUtils.getString(R.string.gps_waiting_3));
                    }
                }
            }, 15 * 1000);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Loads the explosion animation, restarts it and limits it to one loop. The
                    // listener then calls onAnimationCompleted, which flips to child 3.
                    mGifImageView.setImageResource(R.drawable.gps_waiting_explosion);
                    GifDrawable gifDrawable = ((GifDrawable) mGifImageView.getDrawable());
                    gifDrawable.reset();
                    gifDrawable.setLoopCount(1);
                    gifDrawable.addAnimationListener(GPSWaitingActivity.this);
                }
            }, 20 * 1000);

        } else if (v == trySearchBackground) {

            finish(true);

        } else if (v == trySearch) {

            // Removing the listener first keeps the earlier one-shot animation from calling
            // onAnimationCompleted after the waiting cycle restarts.
            GifDrawable gifDrawable = ((GifDrawable) mGifImageView.getDrawable());
            gifDrawable.removeAnimationListener(this);
            initialze();

        }
    }

    @Override
    public void onAnimationCompleted(int loopNumber) {
        mFlipper.setDisplayedChild(3);
    }

    /**
     * Resets to child 0 with the looping waiting animation, then moves to child 1 after 20
     * seconds. It runs both on creation and on each retry.
     */
    private void initialze() {
        mFlipper.setDisplayedChild(0);
        mGifImageView.setImageResource(R.drawable.gps_waiting);
        GifDrawable gifDrawable = ((GifDrawable) mGifImageView.getDrawable());
        gifDrawable.reset();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mFlipper != null) {
                    mFlipper.setDisplayedChild(1);
                }
            }
        }, 20 * 1000);
    }

    @Override
    public View makeView() {
        TextView textView = new TextView(this);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(18);
        textView.setTextColor(ResourceUtils.getColor(R.color.white));
        textView.setTypeface(CustomTypeface.getInstance().getTypeface("avenir_next"));
        return textView;
    }

    /**
     * Returns without launching on a null context.
     */
    public static void start(Context context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, GPSWaitingActivity.class);

        context.startActivity(intent);
    }
}
