/*
 * Shows one of three full-screen alerts, chosen by an option string in the launching intent. Two
 * of them are for a given device, invalid secret and boot mode, and use a single-page layout. The
 * third is a three-page start-walk explanation on a swipeable layout. The static start helpers
 * build that intent with the option and a serialized device, and onCreate picks the setup from the
 * option, finishing at once when the option is missing or unknown. Each device alert's primary
 * button acts on the device, either marking it for deletion or opening the DFU flow, and then
 * closes. Every close plays the back transition set in finish.
 */
package com.torsatia.android.findsterduo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.adapters.ViewPagerAdapter;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.data.local.Hub;
import com.torsatia.android.findsterduo.fragment.SampleFragment;
import com.torsatia.android.findsterduo.interfaces.BluetoohFindsterDevice;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;
import com.torsatia.android.findsterduo.manager.HubDataManager;
import com.torsatia.android.findsterduo.ui.DotsPageIndicator;
import com.torsatia.android.findsterduo.ui.widget.LinkedTextView;
import com.torsatia.android.findsterduo.utils.IntentUtils;
import com.torsatia.android.findsterduo.utils.ResourceUtils;

import org.droidparts.Injector;
import org.droidparts.annotation.inject.InjectView;

public class AlertActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent keys and the three option values; onCreate compares the options with equals.
     */
    private static final String EXTRA_DEVICE = "extra_alert_device";
    private static final String BOOT_MODE_FOUND = "alert_boot_mode_found";
    private static final String INVALID_SECRET = "alert_invalid_secret";
    private static final String EXTRA_ALERT_OPTION = "extra_alert_option";
    private static final String START_WALK_EXPLANATION = "alert_start_walk_explanation";

    @InjectView(id = R.id.alert_single_page_title) TextView mTitle;
    @InjectView(id = R.id.alert_single_page_image) ImageView mIcon;
    @InjectView(id = R.id.alert_single_page_description) LinkedTextView mDescription;
    @InjectView(id = R.id.alert_single_page_support_action) LinkedTextView mGoToSupportButton;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_dialog);
        // Entry animation; the overridden finish plays the matching back animation.
        overridePendingTransition(R.anim.go_in, R.anim.go_out);

        String option = getIntent().getStringExtra(EXTRA_ALERT_OPTION);
        // With no option there is nothing to show, so the screen closes before any view is
        // touched.
        if (option == null) {
            finish();
            return;
        }

        mDescription.setMovementMethod(ScrollingMovementMethod.getInstance());

        // The two device alerts also need the EXTRA_DEVICE key in the intent, the start-walk page
        // does not, and any other combination closes the screen.
        if (INVALID_SECRET.equals(option) && getIntent().hasExtra(EXTRA_DEVICE)) {
            initInvalidSecretView();
        } else if (BOOT_MODE_FOUND.equals(option) && getIntent().hasExtra(EXTRA_DEVICE)) {
            initBootModeView();
        } else if (START_WALK_EXPLANATION.equals(option)) {
            initStartWalkExplanationView();
        } else {
            finish();
        }
    }

    @Override public void onClick(View v) {
        // Taps on the outer layout or the close button dismiss the alert; clicks on other views
        // are ignored.
        if (v.getId() == R.id.alert_top_layout || v.getId() == R.id.alert_close_button) {
            finish();
        }
    }

    /**
     * Overridden so that every close path, including the early exits in onCreate and the button
     * handlers, plays the back_in/back_out transition.
     */
    @Override public void finish() {
        super.finish();
        overridePendingTransition(R.anim.back_in, R.anim.back_out);
    }

    private void initInvalidSecretView() {
        // Shows the single-page layout and hides the multi-page pager; initBootModeView does the
        // same and initStartWalkExplanationView the reverse.
        findViewById(R.id.alert_single_page_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.alert_multi_page_layout).setVisibility(View.GONE);

        mTitle.setText(ResourceUtils.getString(R.string.alert_invalid_secret_title));
        final BluetoohFindsterDevice device = (BluetoohFindsterDevice) getIntent()
                .getSerializableExtra(EXTRA_DEVICE);
        // Model 0 gets its own image, text and support label. Every other model picks its image by
        // device type, 0 for guardian_transparent and any other value for pet_transparent, and
        // shares the model4 texts.
        if (device.getModel() == 0) {
            mIcon.setImageResource(R.drawable.firmware_pc_guardian);
            mDescription.setText(R.string.alert_invalid_secret_description_model0);
            mGoToSupportButton.setTextFromRes(R.string.alert_invalid_secret_action_model0);
        } else {
            if (device.getDeviceType() == 0) {
                mIcon.setImageResource(R.drawable.guardian_transparent);
            } else {
                mIcon.setImageResource(R.drawable.pet_transparent);
            }
            mDescription.setText(ResourceUtils.getString(R.string
                    .alert_invalid_secret_description_model4));
            mGoToSupportButton.setTextFromRes(R.string.alert_invalid_secret_action_model4);
        }

        Button finishAction = (Button) findViewById(R.id.alert_single_page_button);
        finishAction.setText(R.string.alert_invalid_secret_primary_action);
        // The cast must match the device type: type 0 must be a Hub and any other value a Beacon,
        // or the cast throws. The matching data manager is fetched from the injector at click
        // time, then the alert closes.
        finishAction.setOnClickListener(view -> {
            if (device.getDeviceType() == 0) {
                Injector.getDependency(getApplicationContext(), HubDataManager.class)
                        .markForDeletion(((Hub) device));
            } else {
                Injector.getDependency(getApplicationContext(), BeaconDataManager.class)
                        .markForDeletion(((Beacon) device));
            }
            AlertActivity.this.finish();
        });
    }

    private void initBootModeView() {
        findViewById(R.id.alert_single_page_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.alert_multi_page_layout).setVisibility(View.GONE);

        // Kept final so the button lambda can pass the same device to the DFU screen.
        final BluetoohFindsterDevice device = (BluetoohFindsterDevice) getIntent()
                .getSerializableExtra(EXTRA_DEVICE);
        if (device.getDeviceType() == 0) {
            mIcon.setImageResource(R.drawable.guardian_transparent);
        } else {
            mIcon.setImageResource(R.drawable.pet_transparent);
        }

        mTitle.setText(ResourceUtils.getString(R.string.alert_boot_mode_title));
        mDescription.setText(ResourceUtils.getString(R.string.alert_boot_mode_description));
        mGoToSupportButton.setTextFromRes(R.string.alert_boot_mode_action);

        Button finishAction = (Button) findViewById(R.id.alert_single_page_button);
        finishAction.setText(R.string.alert_boot_mode_primary_action);
        // Opens the DFU screen for this device before closing; finish here is the overridden one,
        // so the back animation plays.
        finishAction.setOnClickListener(view -> {
            TrinityUtilsActivity.startDfu(this, device, false);
            finish();
        });
    }

    private void initStartWalkExplanationView() {
        findViewById(R.id.alert_single_page_layout).setVisibility(View.GONE);
        findViewById(R.id.alert_multi_page_layout).setVisibility(View.VISIBLE);

        final ViewPager mMultiPageViewPager = (ViewPager) findViewById(R.id.alert_multi_page_viewpager);
        final DotsPageIndicator mMultiPageDotsIndicator = (DotsPageIndicator) findViewById(R.id.alert_multi_page_dots_indicator);

        // Each layout becomes one SampleFragment page in this order, and the dots indicator is
        // bound to the same pager, so three layouts give three pages and three dots.
        final int[] layouts = new int[]{
                R.layout.start_walk_explanation_1,
                R.layout.start_walk_explanation_2,
                R.layout.start_walk_explanation_3
        };
        ViewPagerAdapter mAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        for (int layout : layouts) {
            mAdapter.addFragment(
                    SampleFragment.newInstance(layout));
        }
        mMultiPageViewPager.setAdapter(mAdapter);
        mMultiPageDotsIndicator.initViewPager(mMultiPageViewPager);

        final Button finishAction = (Button) findViewById(R.id.alert_multi_page_button);
        finishAction.setText(R.string.alert_start_walk_explanation_button);
        // The button only opens an external video link; the alert stays open.
        finishAction.setOnClickListener(view ->
                IntentUtils.openUrl(this, "https://youtu.be/bgMHE2zjYf4"));
    }

    public static void startInvalidSecretScreen(Context context, BluetoohFindsterDevice device) {
        start(context, INVALID_SECRET, device);
    }

    public static void startBootModeScreen(Context context, BluetoohFindsterDevice device) {
        start(context, BOOT_MODE_FOUND, device);
    }

    /**
     * Passes no device, since the start-walk branch never reads one.
     */
    public static void startStartWalkExplanation(Context context) {
        start(context, START_WALK_EXPLANATION, null);
    }

    public static void start(Context context, String option,
            final BluetoohFindsterDevice device) {
        // Nothing is started without a context and an option.
        if (context == null || option == null) {
            return;
        }
        Intent intent = new Intent(context, AlertActivity.class);
        intent.putExtra(EXTRA_ALERT_OPTION, option);
        // Stored for every option; the start-walk screen never reads it.
        intent.putExtra(EXTRA_DEVICE, device);
        // Brings an AlertActivity already running in the task to the front instead of stacking a
        // new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    @Override public String screenName() {
        return "Alert";
    }

    @Override public boolean trackScreenView() {
        return true;
    }
}
