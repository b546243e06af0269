/*
 * Moves a round beacon avatar across a radar view so it sits at the beacon's distance and bearing
 * from the phone. The constructor adds the hidden avatar, centred on the radar, to the given
 * container. startUpdates shows it and starts a chain of one-second animations; when each one
 * ends, its listener snaps the view to the stored target and calls startUpdating again.
 * stopUpdates shrinks the avatar away and puts it back at the centre. previous_left and
 * previous_top hold the last target position, which the constructor, the listeners and
 * startUpdating all share.
 */
package com.torsatia.android.findsterduo.helper;

import android.location.Location;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.controller.PhoneController;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.ui.RadarView;
import com.torsatia.android.findsterduo.ui.widget.CircularImageView;
import com.torsatia.android.findsterduo.utils.LL;
import com.torsatia.android.findsterduo.utils.MapUtils;
import com.torsatia.android.findsterduo.utils.ResourceUtils;
import com.torsatia.android.findsterduo.utils.Tools;
import com.squareup.picasso.Picasso;

import java.io.File;

import org.droidparts.Injector;

/**
 * Beacon locator used for motion animations when searching on the radar.
 */
public class LocateBeacon {
    /**
     * Its visibility is also the running flag that startUpdates, stopUpdates and isVisible check.
     */
    private CircularImageView mImageView;
    // Radar on which this object is shown.
    private RadarView mRadar;
    /**
     * Read again on every animation step, so a location passed to setLocation takes effect on the
     * next step.
     */
    private LL beaconLocation;
    /**
     * Top-left corner of the last target in container pixels; each translate delta is measured
     * from here.
     */
    private float previous_left;
    private float previous_top;

    /**
     * Constructor.
     * @param radar The radar on which the beacon animation occurs.
     * @param beacon The beacon with its location.
     */
    public LocateBeacon(RelativeLayout container, RadarView radar, Beacon beacon) {
        mRadar = radar;
        // Side length of the avatar; subtracting half of it from the radar centre centres the
        // avatar, e.g. a centre of 400 px and a side of 150 px give a margin of 325 px.
        float desiredL = Tools.convertDpToPixel(50);
        mImageView = new CircularImageView(Injector.getApplicationContext());
        mImageView.setBorderWidth(4f);
        mImageView.setBorderColor(ResourceUtils.getColor(R.color.white));
        previous_left = mRadar.getCenterX() - desiredL / 2;
        previous_top = mRadar.getCenterY() - desiredL / 2;
        mImageView.setVisibility(View.INVISIBLE);

        beaconLocation = beacon.getLocation();

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) desiredL, (int) desiredL);
        params.setMargins((int) previous_left, (int) previous_top, 0, 0);
        mImageView.setLayoutParams(params);
        container.addView(mImageView);

        mImageView.setBorderColor(beacon.getColorInt());
        // Loads the beacon's image file, scaled to fill the view, and shows the beacon type's
        // avatar while it loads.
        Picasso.with(Injector.getApplicationContext())
                .load(new File(beacon.getImagePath()))
                .fit()
                .centerCrop()
                .placeholder(beacon.getType().avatar())
                .into(mImageView);
    }

    /**
     * Used when the animation needs to be shown.
     */
    public void startUpdates() {
        // Only the first call starts the chain; further calls while the avatar is visible do
        // nothing, so a second chain never begins.
        if (mImageView.getVisibility() != View.VISIBLE) {
            mImageView.setVisibility(View.VISIBLE);
            startUpdating();
        }
    }

    /**
     * Used when the animation needs to stop.
     */
    public void stopUpdates(RelativeLayout container) {
        if (mImageView.getVisibility() == View.INVISIBLE) {
            return;
        }

        // Shrinks the avatar from full size to zero around its own centre over 500 ms.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(500);
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hides the avatar and moves it back to the radar centre, so the next startUpdates
                // begins from the middle.
                mImageView.setVisibility(View.INVISIBLE);
                float desiredL = Tools.convertDpToPixel(50);
                previous_left = mRadar.getCenterX() - desiredL / 2;
                previous_top = mRadar.getCenterY() - desiredL / 2;
                mImageView.setX(previous_left);
                mImageView.setY(previous_top);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mImageView.startAnimation(scaleAnimation);
    }

    public boolean isVisible() {
        return mImageView.getVisibility() == View.VISIBLE;
    }

    private void startUpdating() {

        // Without a valid beacon location the avatar fades to 30% alpha instead of moving. When
        // that animation ends, startUpdating runs again, so movement begins as soon as a valid
        // location is set.
        if (!MapUtils.isLLValid(beaconLocation)) {
            AlphaAnimation blinkAnimation = new AlphaAnimation(1.0f, 0.3f);
            blinkAnimation.setRepeatMode(Animation.REVERSE);
            blinkAnimation.setDuration(1000);
            blinkAnimation.setAnimationListener(new CustomAnimationListener());
            mImageView.startAnimation(blinkAnimation);
            return;
        }

        float[] newPos = calculateOffset();

        // The offsets are relative to the view's current position, which the end listener set to
        // previous_left/top, so the delta is the new target minus the old one.
        TranslateAnimation translateAnimation = new TranslateAnimation(
                0.0f,
                newPos[0] - previous_left,
                0.0f,
                newPos[1] - previous_top
        );

        translateAnimation.setDuration(1000);
        translateAnimation.setAnimationListener(new CustomAnimationListener());
        // Stored before the animation starts, so the end listener snaps the view to this new
        // target.
        previous_left = newPos[0];
        previous_top = newPos[1];

        mImageView.startAnimation(translateAnimation);
    }

    /**
     * Used to determine how the beacon offsets and animation should be done.
     * @return offset coordinates of the animation.
     */
    private float[] calculateOffset() {

        // Without a valid phone location the avatar stays where it is: the previous target is
        // returned, giving a zero translation.
        if (!MapUtils.isLLValid(PhoneController.instance().getLocation())) {
            return new float[]{previous_left, previous_top};
        }

        LL phoneLocation = PhoneController.instance().getLocation();

        Location phoneLoc = new Location("");
        phoneLoc.setLatitude(phoneLocation.getLatitude());
        phoneLoc.setLongitude(phoneLocation.getLongitude());

        Location beaconLoc = new Location("");
        beaconLoc.setLatitude(beaconLocation.getLatitude());
        beaconLoc.setLongitude(beaconLocation.getLongitude());

        float meterDistance = phoneLoc.distanceTo(beaconLoc);

        // Scales meters to pixels, using the radar's centre Y as the radius: 500 m with a max
        // distance of 1 and centerY 400 gives 0.0005 × 400, truncated to 0 px, while 800 m with a
        // max distance of 0.001 gives 0.8 × 400 = 320 px.
        int px = (int) ((float) (meterDistance * 0.001f / mRadar.getMaxDistance()) * mRadar.getCenterY());

        // Calculate the position of the animation which needs to be in a perimeter of a circle
        double bearing = Math.toRadians(calculateBearingToTarget(phoneLoc, beaconLoc, PhoneController.instance().getRotation()));

        // 0 radians should be on top when using cos() and sin()
        bearing -= Math.PI / 2;

        // After the quarter-turn shift, a bearing of 0 gives cos 0 and sin −1, which is straight
        // up because screen Y grows downward; a bearing of 90° points right.
        float calcX = (float) Math.cos(bearing);
        float calcY = (float) Math.sin(bearing);

        // Subtracting half the view size turns the computed centre point into the view's top-left
        // corner.
        float MarkerNewX = mRadar.getCenterX() + calcX * px - (int) mImageView.getWidth() / 2;
        float MarkerNewY = mRadar.getCenterY() + calcY * px - (int) mImageView.getHeight() / 2;

        // If the animation is outside the bounds, put it on with 50% hidden
        if (MarkerNewX < -(mImageView.getWidth() * 0.5f)) {
            MarkerNewX = -(mImageView.getWidth() * 0.5f);
        } else if (MarkerNewX+(mImageView.getWidth() * 0.5f) > mRadar.getWidth()) {
            MarkerNewX = mRadar.getWidth()-(int) mImageView.getWidth() / 2;
        }

        if (MarkerNewY < -(mImageView.getHeight() * 0.5f)) {
            MarkerNewY = -(mImageView.getHeight() * 0.5f);
        } else if (MarkerNewY+(mImageView.getHeight() * 0.5f) > mRadar.getHeight()) {
            MarkerNewY = mRadar.getHeight()-(int) mImageView.getHeight() / 2;
        }

        return new float[] {MarkerNewX, MarkerNewY};
    }

    /**
     * bearingTo returns −180..180, so negatives are first moved into 0..360; the phone's rotation
     * is then subtracted and wrapped once, e.g. a bearing of −90 becomes 270, and with a rotation
     * of 300 the result −30 becomes 330.
     */
    private double calculateBearingToTarget(Location phone, Location beacon, double phoneRotation){
        float bearing = phone.bearingTo(beacon);
        if (bearing < 0) {
            bearing += 360;
        }

        double relativeBearing = bearing - phoneRotation;
        if (relativeBearing < 0) {
            relativeBearing += 360;
        }

        return relativeBearing;
    }

    public void setLocation(LL location) {
        // Replaces the stored location only when it differs; the running chain picks it up on its
        // next step.
        if (beaconLocation.equals(location))
            return;
        beaconLocation = location;
    }

    /**
     * Shared end handler for the fade and move steps. View animations only draw an offset and do
     * not move the view, so it sets X and Y to the stored target before starting the next step.
     */
    private class CustomAnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            mImageView.setX(previous_left);
            mImageView.setY(previous_top);
            startUpdating();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }
}
