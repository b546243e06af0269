/*
 * Shows a radar screen that places the user's own tracked beacons around the phone's position and
 * compass heading, and flags those judged to be close by. The radar view reports when it is ready,
 * and the user avatar and nearby strip are then positioned from its centre. Beacons load only once
 * both that readiness and location permission are in place. Bus events for location changes,
 * beacon data updates, compass accuracy and GPS state drive marker placement and the warning
 * banner. While the fragment is started, a background handler thread asks the Bluetooth controller
 * for each owned beacon's RSSI on a fixed interval.
 */
package com.torsatia.android.findsterduo.fragment.main;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.controller.BluetoothMainController;
import com.torsatia.android.findsterduo.controller.PhoneController;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.fragment.BaseFragment;
import com.torsatia.android.findsterduo.fragment.dialog.CalibrationDialog;
import com.torsatia.android.findsterduo.helper.LocateBeacon;
import com.torsatia.android.findsterduo.manager.AccountManager;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;
import com.torsatia.android.findsterduo.permissions.LocationPermission;
import com.torsatia.android.findsterduo.ui.RadarView;
import com.torsatia.android.findsterduo.ui.layout.ExpandLayout;
import com.torsatia.android.findsterduo.ui.widget.CircularImageView;
import com.torsatia.android.findsterduo.utils.ConnectivityUtils;
import com.torsatia.android.findsterduo.utils.LL;
import com.torsatia.android.findsterduo.utils.MapUtils;
import com.torsatia.android.findsterduo.utils.ResourceUtils;
import com.torsatia.android.findsterduo.utils.Tools;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.droidparts.Injector;
import org.droidparts.annotation.bus.ReceiveEvents;
import org.droidparts.annotation.inject.InjectView;

/**
 * Four collaborating maps and lists are kept: beacons holds the markers shown on the radar,
 * uiBeaconsMap ties each selector avatar to its beacon, and nearbyBeacons lists those shown in the
 * nearby strip instead of on the radar.
 */
public class RadarFragment extends BaseFragment implements RadarView.onRadarReady, LocationPermission.Callback, View.OnClickListener {

    private CircularImageView mImageView;
    private LinearLayout mNearbyLayout;

    /**
     * Only beacons the user has toggled on (and that had a valid location at load) are keys here,
     * and updateLabels is fed its key set.
     */
    private HashMap<Beacon, LocateBeacon> beacons;
    private HashMap<CircularImageView, Beacon> uiBeaconsMap;
    /**
     * Ordered by the time each beacon became nearby; setNearbyBeacons shows only its first four.
     */
    private List<Beacon> nearbyBeacons;

    @InjectView(id = R.id.locate_root)
    RelativeLayout mRootView;

    @InjectView(id = R.id.locate_requirements_layout)
    LinearLayout mRequirementsLayout;

    @InjectView(id = R.id.locate_error_layout)
    ExpandLayout mExpandErrorLayout;

    @InjectView(id = R.id.radar_profile)
    CardView mFindsterSelectorLayout;

    @InjectView(id = R.id.locate_radar)
    RadarView mRadar;

    private LocationPermission locationPermission;
    /**
     * Counts consecutive location updates reported as inaccurate and resets to zero on an accurate
     * one; checkRequirements shows the GPS warning once it exceeds 2, so after three inaccurate
     * fixes in a row.
     */
    private int location_accuracy_timeout = 0;
    /**
     * Set only after checkSensors passes, so permissionGranted knows whether the radar is ready to
     * receive beacons.
     */
    private boolean radar_available;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mChangeTitleListener.changeTitle(ResourceUtils.getString(R.string.radar));
        mActivity.showSwitch();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mRadar.setOnRadarReady(this);

        // The permission result arrives later through permissionGranted or permissionDenied;
        // initBeacons is not called here.
        locationPermission = new LocationPermission(mActivity, this);
        if (!locationPermission.hasPermission()) {
            locationPermission.requestPermission();
        }

        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Location, compass and RSSI polling run only between onStart and onStop, matching the
        // calls undone in onStop.
        PhoneController.instance().startLocationsUpdates();
        PhoneController.instance().startCompass();
        start();

        checkRequirements();
    }

    @Override
    public void onStop() {
        PhoneController.instance().stopLocationsUpdates();
        PhoneController.instance().stopCompass();
        stop();

        super.onStop();
    }

    @Override
    public boolean trackScreenView() {
        return true;
    }

    @Override
    public String screenName() {
        return ResourceUtils.getString(R.string.radar);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.locate_tab;
    }

    @Override
    public void radarReady() {
        // Without both an accelerometer and a compass, the requirements panel stays up,
        // radar_available stays false and initBeacons is never reached from here.
        if (!checkSensors()) {
            mRequirementsLayout.setVisibility(View.VISIBLE);
            return;
        }

        mRequirementsLayout.setVisibility(View.GONE);
        radar_available = true;

        // The null check makes the avatar setup run once even if the radar reports ready again.
        if (mImageView == null) {
            mImageView = (CircularImageView) mActivity.findViewById(R.id.radar_user);

            float size = Tools.convertDpToPixel(75);

            final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) size, (int) size);
            // Margins centre the square avatar on the radar centre: if 75 dp converts to 150 px
            // and the centre x is 540, the left margin is 540 - 75 = 465.
            layoutParams.setMargins((int) (mRadar.getCenterX() - size / 2),
                    (int) (mRadar.getCenterY()  - size / 2), 0, 0);

            mImageView.setLayoutParams(layoutParams);

            AccountManager am = Injector.getDependency(Injector.getApplicationContext(), AccountManager.class);
            String path = am.getPhotoPath();

            File imageFile = null;
            // With no stored photo path Picasso is given a null file, so the avatar_user
            // placeholder is what shows.
            if(path != null)
                imageFile = new File(path);

            Picasso.with(Injector.getApplicationContext())
                    .load(imageFile)
                    .fit()
                    .centerCrop()
                    .placeholder(R.drawable.avatar_user)
                    .into(mImageView);

            mImageView.setVisibility(View.VISIBLE);
        }

        if (mNearbyLayout == null) {
            mNearbyLayout = (LinearLayout) mActivity.findViewById(R.id.radar_nearby_layout);

            final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(mNearbyLayout.getLayoutParams().width, mNearbyLayout.getLayoutParams().height);
            // Only the vertical position is set: the strip's top margin is the radar centre y
            // minus half the strip's own layout height, which centres it vertically on the radar.
            layoutParams.setMargins(0, mRadar.getCenterY() - mNearbyLayout.getLayoutParams().height / 2,0 ,0);

            mNearbyLayout.setLayoutParams(layoutParams);
        }

        // Either this call or permissionGranted loads the beacons, whichever of the two conditions
        // is satisfied last.
        if (locationPermission.hasPermission())
            initBeacons();
    }

    @ReceiveEvents(name = "trigger.event.phone.location_compass_accuracy")
    public void accuracyChanged(String event, int[] accuracy) {
        // Index 1 of the accuracy array is the same entry checkRequirements compares to high
        // accuracy; any lower status opens a new calibration dialog on every such event.
        if (accuracy[1] != SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
            new CalibrationDialog().show(getChildFragmentManager());
        }
        checkRequirements();
    }

    @ReceiveEvents(name = { "trigger.event.findster.data_updated", "trigger.event.phone.location_changed" })
    public synchronized void locationChanged(String event, Object sender) {
        if ("trigger.event.phone.location_changed".equals(event)) {
            if (!PhoneController.instance().isLocationAccurate()) {
                location_accuracy_timeout++;
            } else {
                location_accuracy_timeout = 0;
            }

            checkRequirements();
        }

        // Data updates before initBeacons has built the maps are ignored apart from the label
        // refresh below.
        if ("trigger.event.findster.data_updated".equals(event) && beacons != null && uiBeaconsMap != null) {

            Beacon beacon = (Beacon) sender;

            // Only beacons currently shown on the radar are repositioned; a beacon the user has
            // toggled off still gets its selector entry refreshed below.
            if(beacons.containsKey(beacon)){

                // Nearby beacons are placed at the phone's location, the others at their own
                LL location = PhoneController.instance().getLocation();

                // Beacon is nearby: strong BLE signal, or within 7 meters with an accurate phone location
                if( (beacon.isBleConnected() && beacon.getRSSI() != -1 && Math.abs(beacon.getRSSI()) < 75) ||
                        MapUtils.distanceBetween(beacon.getLocation(), location) < 7 &&
                        PhoneController.instance().isLocationAccurate()) {

                    // A beacon is added to the nearby list once; its radar marker's updates are
                    // stopped because it is now drawn in the nearby strip.
                    if(!nearbyBeacons.contains(beacon)){
                        nearbyBeacons.add(beacon);
                        beacons.get(beacon).stopUpdates(null);
                        setNearbyBeacons();
                    }
                }else{

                    // Connected with an RSSI between 75 and 85: keep the current state
                    if(beacon.isBleConnected() && Math.abs(beacon.getRSSI()) > 75 && Math.abs(beacon.getRSSI()) < 85)
                        return;

                    location = beacon.getLocation();

                    // Leaving the nearby state removes the beacon from the strip and restarts its
                    // marker if it is not already visible.
                    if(nearbyBeacons.contains(beacon)){
                        nearbyBeacons.remove(beacon);
                        setNearbyBeacons();
                    }

                    if(!beacons.get(beacon).isVisible())
                        beacons.get(beacon).startUpdates();
                }

                // In the nearby branch this writes the phone's coordinates into the beacon, so a
                // nearby beacon's stored position follows the phone.
                beacon.mLatitude = location.getLatitude();
                beacon.mLongitude = location.getLongitude();

                beacons.get(beacon).setLocation(location);

                // A plain put on an existing key keeps the old key object; removing first makes
                // the map hold this newer Beacon instance as the key.
                LocateBeacon locateBeacon = beacons.remove(beacon);
                beacons.put(beacon, locateBeacon);
            }

            if(uiBeaconsMap.containsValue(beacon)){

                for(CircularImageView civ : this.uiBeaconsMap.keySet()){

                    if(beacon.equals(this.uiBeaconsMap.get(civ))){
                        // Replaces the stored value with the newer instance that equals it, so
                        // later clicks act on current beacon data.
                        this.uiBeaconsMap.put(civ, beacon);
                        break;
                    }
                }
            }
        }

        if (beacons != null)
            mRadar.updateLabels(PhoneController.instance().getLocation(), this.beacons.keySet());
    }

    @ReceiveEvents(name = "trigger.event.bluetooth.gps_state_changed")
    public void onSensorStateChanged(String event, int newState) {
        // The banner is refreshed first, then RSSI polling is started or stopped to follow whether
        // location services are on.
        checkRequirements();

        if (ConnectivityUtils.isLocationEnabled(mActivity)) {
            start();
        } else {
            stop();
        }
    }

    @Override
    public void onClick(View v) {
        if (uiBeaconsMap.containsKey(v)) {
            Beacon b = uiBeaconsMap.get(v);

            // Alpha doubles as the on/off state of a selector avatar: below 1 means hidden from
            // the radar, so the click turns it on, otherwise it dims to 0.25 and turns it off.
            if (v.getAlpha() < 1.0f) {
                v.setAlpha(1.0f);
                // A fresh marker is created each time the beacon is switched back on; feeding the
                // beacon through locationChanged then places it or moves it to the nearby strip.
                LocateBeacon uiBeacon = new LocateBeacon(mRootView, mRadar, b);
                beacons.put(b, uiBeacon);
                locationChanged("trigger.event.findster.data_updated", b);
            } else {
                v.setAlpha(.25f);
                LocateBeacon locateBeacon = beacons.get(b);

                // Nearby beacons already had their marker updates stopped when they entered the
                // strip, so only radar-drawn ones are stopped here.
                if(locateBeacon != null && !nearbyBeacons.contains(b)){
                    locateBeacon.stopUpdates(null);
                }

                beacons.remove(b);

                if(nearbyBeacons.contains(b)){
                    nearbyBeacons.remove(b);
                    setNearbyBeacons();
                }
            }

            mRadar.updateLabels(PhoneController.instance().getLocation(), this.beacons.keySet());
        }
    }

    @Override
    public void permissionGranted() {
        // Location updates are started again because onStart may have run before the permission
        // existed.
        PhoneController.instance().startLocationsUpdates();

        if (radar_available)
            initBeacons();
    }

    @Override
    public void permissionDenied() {

    }

    /**
     * Safe to call more than once: each collection is built only while still null, so selector
     * views and markers are created on the first call only.
     */
    private synchronized void initBeacons() {

        List<Beacon> myBeacons = Injector.getDependency(getActivity(), BeaconDataManager.class).getBeaconsOwnedByMe();

        if(nearbyBeacons == null){
            nearbyBeacons = new ArrayList<>();
        }

        if (uiBeaconsMap == null) {

            uiBeaconsMap = new HashMap<>();

            CircularImageView[] views = {
                    (CircularImageView) mActivity.findViewById(R.id.radar_profile1),
                    (CircularImageView) mActivity.findViewById(R.id.radar_profile2),
                    (CircularImageView) mActivity.findViewById(R.id.radar_profile3),
                    (CircularImageView) mActivity.findViewById(R.id.radar_profile4)
            };

            // Offset by one against the profile views: the first avatar has no connecting line and
            // avatar i, for i from 1 to 3, shows line i.
            View[] viewLines = {
                    null,
                    mActivity.findViewById(R.id.radar_profile1_line),
                    mActivity.findViewById(R.id.radar_profile2_line),
                    mActivity.findViewById(R.id.radar_profile3_line),
            };

            // At most four owned beacons get a selector avatar; any beyond the fourth have no
            // avatar to toggle.
            for (int i = 0; i < myBeacons.size() && i < views.length; i++) {

                CircularImageView curCircularImageView = views[i];
                Beacon curBeacon = myBeacons.get(i);

                curCircularImageView.setOnClickListener(this);
                curCircularImageView.setBorderColor(curBeacon.getColorInt());
                curCircularImageView.setVisibility(View.VISIBLE);

                Picasso.with(Injector.getApplicationContext())
                        .load(curBeacon.getImagePath() != null ? new File(curBeacon.getImagePath()) : null)
                        .fit()
                        .centerCrop()
                        .placeholder(curBeacon.getType().avatar())
                        .into(curCircularImageView);

                uiBeaconsMap.put(curCircularImageView, curBeacon);

                if (viewLines[i] != null)
                    viewLines[i].setVisibility(View.VISIBLE);
            }
        }

        if (beacons == null) {
            beacons = new HashMap<>();

            mRadar.updateLabels(PhoneController.instance().getLocation(), myBeacons);

            for (Beacon b : myBeacons) {
                // Only beacons with a valid location get a marker, and each is placed at once
                // through the data-updated path.
                if (MapUtils.isLLValid(b.getLocation())) {
                    LocateBeacon bv = new LocateBeacon(mRootView, mRadar, b);
                    beacons.put(b, bv);
                    locationChanged("trigger.event.findster.data_updated", b);
                }

                // Beacons not in tracking mode are switched off through the same click path as a
                // user tap, which dims their avatar and drops any marker.
                if(!b.isTrackingMode()){
                    CircularImageView civ = getKeyByValue(uiBeaconsMap, b);
                    onClick(civ);
                }
            }
        }

        // The selector row is only useful with two or more beacons, so it is hidden for zero or
        // one.
        mFindsterSelectorLayout.setVisibility(myBeacons.size() <= 1 ? View.GONE : View.VISIBLE);
    }

    private void setNearbyBeacons() {

        CircularImageView[] views = {
                (CircularImageView) mActivity.findViewById(R.id.radar_nearby1),
                (CircularImageView) mActivity.findViewById(R.id.radar_nearby2),
                (CircularImageView) mActivity.findViewById(R.id.radar_nearby3),
                (CircularImageView) mActivity.findViewById(R.id.radar_nearby4)
        };

        // All four slots are hidden first so that a beacon removed from the list does not leave a
        // stale avatar behind.
        for(CircularImageView civ : views){
            civ.setVisibility(View.GONE);
        }

        for(int i = 0; i < nearbyBeacons.size() && i < views.length; i++){

            Beacon beacon = nearbyBeacons.get(i);

            CircularImageView civ = views[i];
            Picasso.with(Injector.getApplicationContext())
                    .load(beacon.getImagePath() != null ? new File(beacon.getImagePath()) : null)
                    .fit()
                    .centerCrop()
                    .placeholder(beacon.getType().avatar())
                    .into(civ);

            civ.setBorderColor(beacon.getColorInt());
            civ.setVisibility(View.VISIBLE);
        }
    }

    private Handler mReadRssiHandler;

    /**
     * Runs on the background handler thread. The handler is read once into a local so the repost
     * check below compares against the value seen at the start of this run.
     */
    private Runnable mReadRssiRunnable = new Runnable() {
        @Override
        public void run() {
            Handler handler = mReadRssiHandler;
            if(handler == null)
                return;

            BeaconDataManager bdm = Injector.getDependency(getActivity(), BeaconDataManager.class);
            List<Beacon> listBeacons = bdm.getBeaconsOwnedByMe();
            for(Beacon beacon : listBeacons){
                BluetoothMainController.instance().getTrinityController().readRssi(beacon);
            }

            // Reposting only while the field still holds the same handler stops the loop once
            // stop() has cleared it, even if this run was already under way.
            if(handler == mReadRssiHandler){
                handler.postDelayed(mReadRssiRunnable, 3000);
            }
        }
    };

    private void start() {
        // A second start() while polling is active does nothing; the first read happens 2000 ms
        // after starting and later ones every 3000 ms.
        if(mReadRssiHandler == null){
            HandlerThread mHandlerThread = new HandlerThread("RadarReadRssiHandlerThread");
            mHandlerThread.start();
            mReadRssiHandler = new Handler(mHandlerThread.getLooper());
            mReadRssiHandler.postDelayed(mReadRssiRunnable, 2000);
        }
    }

    private void stop() {
        // The handler is cleared so that start() can create a new one. The old HandlerThread is
        // quit here as well.
        if(mReadRssiHandler != null){
            mReadRssiHandler.removeCallbacksAndMessages(null);
            mReadRssiHandler.getLooper().quit();
            mReadRssiHandler = null;
        }
    }

    /**
     * Conditions are checked in priority order and only the first match is shown: missing sensors
     * hide the banner, then location off, then compass accuracy below high, then repeated
     * inaccurate fixes; if none apply the banner is cleared.
     */
    private synchronized void checkRequirements() {

        if (mRequirementsLayout.getVisibility() == View.VISIBLE) {
            mExpandErrorLayout.reset();
            mExpandErrorLayout.setVisibility(View.GONE);
        }
        else if (!ConnectivityUtils.isLocationEnabled(Injector.getApplicationContext())) {
            mExpandErrorLayout.setTitle("Smartphone location is currently off");
            mExpandErrorLayout.setDescription("To use the Radar, access your phone's settings and activate GPS.");
            mExpandErrorLayout.setVisibility(View.VISIBLE);
        }

        else if(PhoneController.instance().getAccuracy()[1] < SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
            mExpandErrorLayout.setTitle("Calibrate your phone's compass");
            mExpandErrorLayout.setDescription("Calibrate by waving your phone in a figure 8 motion.");
            mExpandErrorLayout.setVisibility(View.VISIBLE);
        }

        else if(location_accuracy_timeout > 2){
            mExpandErrorLayout.setTitle("Limited GPS precision detected");
            mExpandErrorLayout.setDescription("Your position is given by your phone's GPS, and this may affect the Radar's accuracy. If you're indoors, it may not work correctly.");
            mExpandErrorLayout.setVisibility(View.VISIBLE);
        }

        else {
            mExpandErrorLayout.reset();
            mExpandErrorLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Linear scan returning the first key whose value equals the given one, or null when no entry
     * matches; Objects.equals lets either side be null.
     */
    private <T, E> T getKeyByValue(Map<T, E> map, E value) {
        for (Map.Entry<T, E> entry : map.entrySet()) {
            if (Objects.equals(value, entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Both features are queried with a non-short-circuit AND, so both calls always run; the radar
     * needs the two together.
     */
    private boolean checkSensors() {
        PackageManager packageManager = mActivity.getPackageManager();
        boolean accelerometer = packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
        boolean compass = packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);

        return accelerometer & compass;
    }
}
