/*
 * Sets the home: the phone's current position with a radius picked on a seek bar, drawn as a
 * circle on the map, plus the Wi-Fi the phone is on. Saving stores it in Preferences, sends it to
 * the server and shows the positive popup; without a valid position, or when the user is not at
 * home, the negative popup shows instead. Either popup finishes the screen. start's flag tells
 * an edit from the settings (with a back button) from the first setup after pairing.
 */
package com.torsatia.android.findsterduo.activity;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.controller.PhoneController;
import com.torsatia.android.findsterduo.fragment.SampleMapFragment;
import com.torsatia.android.findsterduo.fragment.dialog.HomeLocationDialog;
import com.torsatia.android.findsterduo.helper.fence.CircularFenceHelper;
import com.torsatia.android.findsterduo.network.RestClient;
import com.torsatia.android.findsterduo.utils.LL;
import com.torsatia.android.findsterduo.utils.MapUtils;
import com.torsatia.android.findsterduo.utils.Preferences;
import com.torsatia.android.findsterduo.utils.ResourceUtils;
import com.mapbox.mapboxsdk.annotations.Polygon;
import com.mapbox.mapboxsdk.annotations.PolygonOptions;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.util.Date;

import org.droidparts.annotation.bus.ReceiveEvents;
import org.droidparts.annotation.inject.InjectView;

public class HomeLocationActivity extends BaseActivity implements SampleMapFragment.OnMapboxReadyCallback,
        SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    private static final String EXTRA_FROM_SETTINGS = "extra_from_settings";
    /**
     * The seek bar runs from 0; the radius is its progress plus this minimum, in meters.
     */
    private static final int MIN_RADIUS = 10;

    @InjectView(id = R.id.home_location_radius_seekbar) SeekBar mRadiusSeekBar;
    @InjectView(id = R.id.home_location_radius) TextView mRadiusTextView;
    @InjectView(id = R.id.home_location_save, click = true) Button mSaveButton;
    @InjectView(id = R.id.home_location_not_home, click = true) Button mNotHomeButton;

    private MapboxMap mMap;
    private Polygon mCircle;
    private LL mLocation;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_location);

        changeTitle(getString(R.string.home_location));
        if (getIntent().getBooleanExtra(EXTRA_FROM_SETTINGS, false)) {
            showBackButton();
        }
        mRadiusSeekBar.setOnSeekBarChangeListener(this);
        mRadiusSeekBar.setProgress(new Preferences().getHomeRadius() - MIN_RADIUS);
        drawHome();
        ((SampleMapFragment) getSupportFragmentManager().findFragmentById(R.id.home_location_map)).getMapAsync(this);
    }

    @Override protected void onStart() {
        super.onStart();
        PhoneController.instance().startLocationsUpdates();
    }

    @Override protected void onStop() {
        super.onStop();
        PhoneController.instance().stopLocationsUpdates();
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override public void onClick(View v) {
        if (v == mSaveButton && MapUtils.isLLValid(mLocation)) {
            Preferences preferences = new Preferences();
            preferences.setHomeLocation(mLocation, radius(), new Date());
            NetworkInfo wifi = PhoneController.instance().getWifiInfo();
            preferences.setHomeWifi(wifi != null && wifi.isConnected() ? wifi.getExtraInfo() : null);
            preferences.setHomeLocationEnable(true);
            RestClient.instance().setHomeLocation(preferences);
            new HomeLocationDialog().show(getSupportFragmentManager(), HomeLocationDialog.HomeLocationSet.AFFIRMATIVE);
        } else if (v == mSaveButton || v == mNotHomeButton) {
            new HomeLocationDialog().show(getSupportFragmentManager(), HomeLocationDialog.HomeLocationSet.NEGATIVE);
        } else {
            super.onClick(v);
        }
    }

    @Override public boolean showUserLocation() {
        return true;
    }

    @Override public void onMapReady(MapView mapView, MapboxMap mapboxMap, SampleMapFragment fragment) {
        mMap = mapboxMap;
        drawHome();
    }

    @ReceiveEvents(name = "trigger.event.phone.location_changed")
    protected void onLocationChanged(final String eventName, final Object data) {
        drawHome();
    }

    @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        drawHome();
    }

    @Override public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override public String screenName() {
        return "Home Location";
    }

    @Override public boolean trackScreenView() {
        return true;
    }

    private int radius() {
        return mRadiusSeekBar.getProgress() + MIN_RADIUS;
    }

    /**
     * Shows the radius and, once both map and position are known, redraws the circle around the
     * phone and centres the camera on it.
     */
    private void drawHome() {
        mRadiusTextView.setText(MapUtils.formatDistanceWithUnit(radius()));
        mLocation = PhoneController.instance().getLocation();
        if (mMap == null || !MapUtils.isLLValid(mLocation)) {
            return;
        }
        if (mCircle != null) {
            mCircle.remove();
        }
        int color = ResourceUtils.getColor(R.color.blue);
        mCircle = mMap.addPolygon(new PolygonOptions()
                .addAll(CircularFenceHelper.getCirclePoints(mLocation, radius()))
                .strokeColor(color)
                .fillColor(color)
                .alpha(0.5f));
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mLocation, 16));
    }

    public static void start(Context context, boolean fromSettings) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, HomeLocationActivity.class);
        intent.putExtra(EXTRA_FROM_SETTINGS, fromSettings);
        context.startActivity(intent);
    }
}
