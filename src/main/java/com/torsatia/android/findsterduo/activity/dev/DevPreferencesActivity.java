/*
 * Developer settings screen that shows and edits the stored home Wi-Fi, home location and radius,
 * and the API and backoffice base URLs, and offers shortcuts for battery optimisation, autostart
 * and an offline assist download. Clicks and the radius slider write through Preferences and then
 * call initUi to redraw from storage. Location updates run only between onStart and onStop, so
 * "set home location" reads a live fix. The URL fields are saved only in onDestroy.
 */
package com.torsatia.android.findsterduo.activity.dev;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.activity.BaseActivity;
import com.torsatia.android.findsterduo.controller.PhoneController;
import com.torsatia.android.findsterduo.network.RestClient;
import com.torsatia.android.findsterduo.utils.AppOptimizationUtil;
import com.torsatia.android.findsterduo.utils.DevPreferences;
import com.torsatia.android.findsterduo.utils.LL;
import com.torsatia.android.findsterduo.utils.Preferences;

import java.util.Date;

import org.droidparts.annotation.inject.InjectView;

public class DevPreferencesActivity extends BaseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    @InjectView(id = R.id.dev_preferences_home_location_wifi, click = true)
    LinearLayout mHomeLocationWifiLayout;
    @InjectView(id = R.id.dev_preferences_home_location_wifi_description)
    TextView mHomeLocationWifiTextView;
    @InjectView(id = R.id.dev_preferences_home_location, click = true)
    LinearLayout mHomeLocationLayout;
    @InjectView(id = R.id.dev_preferences_home_location_description)
    TextView mHomeLocationTextView;
    @InjectView(id = R.id.dev_preferences_home_location_radius_value)
    TextView mHomeLocationRadiusTextView;
    @InjectView(id = R.id.dev_preferences_home_location_radius_seekbar)
    SeekBar mHomeLocationRadiusSeekbar;
    @InjectView(id = R.id.dev_preferences_base_api_url)
    EditText mApiEditText;
    @InjectView(id = R.id.dev_preferences_base_backoffice_url)
    EditText mBackofficeEditText;
    @InjectView(id = R.id.dev_preferences_download_offline_assist, click = true)
    LinearLayout mDownloadOfflineAssistButton;

    @InjectView(id = R.id.dev_preferences_app_optimization_battery, click = true)
    LinearLayout mBatteryOptimizationButton;
    @InjectView(id = R.id.dev_preferences_app_optimization_autostart, click = true)
    LinearLayout mAutostartButton;

    private Preferences mPrefs;
    private DevPreferences mDevPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dev_preferences);
        changeTitle("Dev Preferences");
        showBackButton();

        // The listener is attached before initUi so that initUi's setProgress fires
        // onProgressChanged and fills in the radius label on first display.
        mHomeLocationRadiusSeekbar.setOnSeekBarChangeListener(this);

        initUi();
    }

    @Override
    protected void onStart() {
        super.onStart();
        PhoneController.instance().startLocationsUpdates();
    }

    @Override
    protected void onStop() {
        super.onStop();
        PhoneController.instance().stopLocationsUpdates();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    protected void onDestroy() {
        String apiBaseUrl = mApiEditText.getText().toString().trim();
        if(!TextUtils.isEmpty(apiBaseUrl) ) {
            mDevPrefs.setApiBaseUrl(apiBaseUrl);
        }
        String backofficeBaseUrl = mBackofficeEditText.getText().toString().trim();
        if(!TextUtils.isEmpty(backofficeBaseUrl) ) {
            mDevPrefs.setBackofficeBaseUrl(backofficeBaseUrl);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the screen, but the item is still passed to super so the base class can
        // handle it as well.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override public boolean trackScreenView() { return true; }
    @Override public String screenName() { return "Dev Preferences"; }

    @Override
    public void onClick(View view) {
        if (view == mHomeLocationWifiLayout) {
            NetworkInfo networkInfo = PhoneController.instance().getWifiInfo();
            // With no Wi-Fi info, the stored home Wi-Fi is set to null, and initUi then shows "not
            // set".
            if (networkInfo == null) {
                mPrefs.setHomeWifi(null);
            } else {
                mPrefs.setHomeWifi(networkInfo.getExtraInfo());
            }
            initUi();
        } else if (view == mHomeLocationLayout) {
            LL location = PhoneController.instance().getLocation();
            // Only the location changes here; the current stored radius is kept, and the timestamp
            // is refreshed to now.
            mPrefs.setHomeLocation(location, mPrefs.getHomeRadius(), new Date());
            initUi();
        } else if (view == mBatteryOptimizationButton) {
            AppOptimizationUtil.startIntentForBatteryOptimization(this);
        } else if (view == mAutostartButton) {
            Intent intent = AppOptimizationUtil.getIntentForAutoStart(this);
            if (intent != null) {
                startActivity(intent);
            }
        } else if(view == mDownloadOfflineAssistButton) {
            RestClient.instance().getAssistOffline(null);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // This only updates the label while dragging; nothing is saved until the touch ends.
        mHomeLocationRadiusTextView.setText(progress + " m");
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Saves the new radius once the drag ends, keeping the stored home location and stamping
        // the current time.
        mPrefs.setHomeLocation(mPrefs.getHomeLocation(), seekBar.getProgress(), new Date());
        initUi();
    }

    /**
     * Rebuilds both preference helpers and reloads every view from storage. Because it also resets
     * both URL fields, any text typed there but not yet saved by onDestroy is replaced by the
     * stored values.
     */
    private void initUi () {
        mPrefs = new Preferences();
        mDevPrefs = new DevPreferences();

        String homeWifi = mPrefs.getHomeWifi();
        mHomeLocationWifiTextView.setText(homeWifi == null ? "not set" : homeWifi);
        mHomeLocationTextView.setText(mPrefs.getHomeLocation().toString());
        mHomeLocationRadiusSeekbar.setProgress(mPrefs.getHomeRadius());

        mApiEditText.setText(mDevPrefs.getApieBaseUrl());
        mBackofficeEditText.setText(mDevPrefs.getBackofficeBaseUrl());
    }

    public static void start(Context context) {
        // A null context is ignored silently instead of throwing.
        if (context == null) {
            return;
        }

        Intent intent = new Intent(context, DevPreferencesActivity.class);
        context.startActivity(intent);
    }
}
