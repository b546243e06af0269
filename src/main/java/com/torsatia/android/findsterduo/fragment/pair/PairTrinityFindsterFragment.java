/*
 * Runs the pet-device pairing screens by overriding the PairFragment hooks with Beacon-specific
 * versions: it builds a Beacon for a discovered address, reacts to a successful pair, picks error
 * messages and sets view titles. After a pair succeeds it saves the Beacon and sends setup bytes
 * over Bluetooth. It then hands the Beacon to an embedded PairFindsterProfile child fragment,
 * which has this fragment as its callback and reports page changes, color picks and setup
 * completion back here. mBeacon carries the paired Beacon from devicePairSuccess to
 * onSetupCompleted, so the profile step must follow a successful pair. EasyImage is configured
 * while the view exists and cleared when it is destroyed.
 */
package com.torsatia.android.findsterduo.fragment.pair;

import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.activity.HelpActivity;
import com.torsatia.android.findsterduo.activity.HomeLocationActivity;
import com.torsatia.android.findsterduo.analytics.AnalyticsBuilder;
import com.torsatia.android.findsterduo.analytics.AnalyticsTrackers;
import com.torsatia.android.findsterduo.controller.BluetoothMainController;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.helper.easyimage.EasyImage;
import com.torsatia.android.findsterduo.interfaces.BluetoohFindsterDevice;
import com.torsatia.android.findsterduo.logging.Log;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;
import com.torsatia.android.findsterduo.network.sync.SyncUtils;
import com.torsatia.android.findsterduo.utils.ColorUtils;
import com.torsatia.android.findsterduo.utils.FirmwarePreferences;
import com.torsatia.android.findsterduo.utils.StringUtils;

import org.droidparts.Injector;
import org.droidparts.annotation.bus.ReceiveEvents;
import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.bus.EventBus;

public class PairTrinityFindsterFragment extends PairFragment implements PairFindsterProfile.OnProfilePageChangedListener {
    /**
     * Null until devicePairSuccess assigns the paired device; onColorChanged does not use it, but
     * onSetupCompleted saves this field.
     */
    private Beacon mBeacon;
    /**
     * Set in onCreateView; the previous and skip buttons and the post-pair step drive the profile
     * pages through it.
     */
    private PairFindsterProfile mProfileFragment;

    private String beaconImagePath;
    private String beaconName;

    /**
     * Filled by the droidparts injector; used to save Beacons and to look up ones marked for
     * deletion.
     */
    @InjectDependency
    private BeaconDataManager mBeaconDataManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The base view must be built first, because the buttons and video views below are only
        // touched after super returns.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Set up EasyImage (image capture and gallery) config
        EasyImage.configuration(getContext());

        // The pet flow offers "pair another" and "finish", and hides "pair new Findster"; the
        // guardian screen does the opposite.
        mPairAnotherPetButton.setVisibility(View.VISIBLE);
        mFinishPairingButton.setVisibility(View.VISIBLE);
        mPairNewFindsterButton.setVisibility(View.GONE);

        // Each video view gets this fragment as its listener and an android.resource URI built
        // from the package name and a numeric resource id, with -1 as the second argument.
        mPairVideo1.setFrameVideoViewListener(this);
        mPairVideo1.setup(Uri.parse("android.resource://" + Injector.getApplicationContext().getPackageName() + "/2131820555"), -1);
        mPairVideo2.setFrameVideoViewListener(this);
        mPairVideo2.setup(Uri.parse("android.resource://" + Injector.getApplicationContext().getPackageName() + "/2131820556"), -1);

        // The layout must hold a PairFindsterProfile under R.id.pair_profile, or the cast or the
        // setCallback call throws.
        mProfileFragment = (PairFindsterProfile) getChildFragmentManager().findFragmentById(R.id.pair_profile);
        mProfileFragment.setCallback(this);

        return view;
    }

    @Override
    public void onDestroyView() {

        // Clear configuration
        EasyImage.clearConfiguration(getContext());

        // EasyImage is cleared before the base teardown, mirroring its setup in onCreateView.
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // Previous and skip only move the profile pages. Finish opens HomeLocationActivity, clears
        // firmware preferences and posts a sticky pairing-finished event. super.onClick still runs
        // for every view, including these three.
        if (v == mPreviousButton) {
            mProfileFragment.showPreviousView();
        } else if (v == mSkipButton) {
            mProfileFragment.skipEdition();
        } else if (v == mFinishPairingButton) {
            HomeLocationActivity.start(mActivity, false);

            (new FirmwarePreferences()).clearPreferences();
            EventBus.postEventSticky("trigger.event.app.pairing_finished");
        }

        super.onClick(v);
    }

    @Override
    public void onPageChanged(int currentPage) {

        // Handle back button visibility
        if (currentPage == 0 && mPreviousButton.getVisibility() == View.VISIBLE) {
            mPreviousButton.setVisibility(View.GONE);
        } else if (currentPage != 0 && mPreviousButton.getVisibility() != View.VISIBLE) {
            mPreviousButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSetupCompleted(Beacon beacon) {

        // Navigation is hidden once setup is done. The record saved next is the mBeacon field set
        // on pairing, not the beacon argument. View 4 then shows the success text, and a sync
        // refresh is requested.
        mPreviousButton.setVisibility(View.GONE);
        mSkipButton.setVisibility(View.GONE);

        // Store beacon in DB
        mBeaconDataManager.createBeacon(mBeacon);

        // Show success message
        mSuccessMessageTextView.setText(getString(R.string.pair_findster_success_message));
        showView(4);

        // Trigger data refresh
        SyncUtils.TriggerRefresh();
    }

    @Override
    public void onColorChanged(Beacon findster, int colorCode) {

        // ColorUtils maps the color code to one byte, sent as the second byte of a two-byte
        // command after 0xC3. The device is found by the findster's address through the trinity
        // controller.
        byte value = ColorUtils.getTrinityColorCode(colorCode);
        byte[] command = new byte[]{(byte) 0xC3, value};

        BluetoothDevice device = BluetoothMainController.instance().getTrinityController().getBluetoothDevice(findster.getAddress());
        writeData(device, command);
    }

    @Override
    void trackAnalyticsEvent(String label, String error) {
        // Events are tagged category "pair", action "findster". The error property is added only
        // for a non-empty string, so the null passed on cancel adds none.
        AnalyticsBuilder builder = new AnalyticsBuilder("")
                .setCategory("pair")
                .setAction("findster")
                .setLabel(label);
        if (!TextUtils.isEmpty(error)) {
            builder.setProperty("error", error);
        }
        AnalyticsTrackers.getInstance().trackEvent(builder.get());
    }

    @Override
    void devicePairSuccess(BluetoohFindsterDevice bluetoohFindsterDevice, BluetoothDevice device) {

        // The cast relies on getNewDeviceInstance having produced a Beacon. Connectivity is set
        // before saving so the stored record carries it.
        mBeacon = (Beacon) bluetoohFindsterDevice;
        mBeacon.setConnectivity(8);

        // Store beacon in DB
        mBeaconDataManager.createBeacon(mBeacon);

        // Show profile editing fragment
        showView(3);
        // The profile step is shown with skip available, and the Beacon goes to the profile
        // fragment before the device commands are written.
        mSkipButton.setVisibility(View.VISIBLE);
        mProfileFragment.setFindster(mBeacon);

        // Send setup commands to the device
        writeData(device, new byte[]{(byte) 0x90});

        byte[] command = new byte[]{(byte) 0xC4, (byte) 0xFB};
        writeData(device, command);
    }

    @Override
    void showExitWarningDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Attention");
        builder.setMessage("Skip this step? You'll still be able to pair a Findster later.");
        // "No" only dismisses the dialog. "Yes" logs, tracks a "cancel" event with no error, and
        // ends the activity with result code 0, the value of Activity.RESULT_CANCELED.
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.e(TAG, "Pair Cancel");
                trackAnalyticsEvent("cancel", null);
                mActivity.setResult(0);
                mActivity.finish();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    BluetoohFindsterDevice getNewDeviceInstance(String address, String firmwareVersion, int model) {
        // Each new Beacon gets a fresh random 8-character secret; the address, firmware version
        // and model come from the caller unchanged.
        Beacon newBeacon = new Beacon();
        newBeacon.setSecret(StringUtils.randomString(8));
        newBeacon.setAddress(address);
        newBeacon.setFwVersion(firmwareVersion);
        newBeacon.setModel(model);

        return newBeacon;
    }

    @Override
    void showHelp() {
        HelpActivity.start(getBaseActivity(), 4);
    }

    @Override
    void showErrorForDeviceType() {
        // Priority is charging, then already paired, then not found. For example, if both lists
        // hold devices, the charging error wins.
        if (!deviceChargingList.isEmpty()) {
            showError(PairErrorFragment.ErrorEnum.PET_CHARGING);
        } else if (!devicePairedList.isEmpty()) {
            showError(PairErrorFragment.ErrorEnum.PET_ALREADY_PAIRED);
        } else {
            showError(PairErrorFragment.ErrorEnum.PET_NOT_FOUND);
        }
    }

    @Override
    void showErrorDeviceUnavailable() {
        showError(PairErrorFragment.ErrorEnum.PET_DEVICE_UNAVAILABLE);
    }

    @Override
    BluetoohFindsterDevice getDeviceMarkedForDeletion(String address) {
        return mBeaconDataManager.getDeviceMarkedForDeletion(address);
    }

    @Override
    protected boolean showView(int view) {

        // Show view
        if (!super.showView(view)) {
            return false;
        }

        // Handle specific state cases
        switch (view) {
            case 0:
                mPairTitle.setText("Power-on your Findster Pet");
                mPairDescription.setText("Push on the Findster's button and wait for the heart to light up.");
                break;
            case 1:
                mPairTitle.setText("Found");
                mPairDescription.setText("Connecting to Findster...");
                break;
            case 2:
                mPairTitle.setText("Confirm pairing");
                mPairDescription.setText("Push the button on the Findster Pet to confirm.");
                break;
        }

        return true;
    }

    @Override
    @ReceiveEvents(name = "trigger.event.bluetooth.state_changed")
    public void bluetoothConnectionStateChanged(String action, int state) {
        super.bluetoothConnectionStateChanged(action, state);
    }

    @Override
    int getPairingDeviceType() {
        // Pairing type 3 for this screen; the guardian screen returns 0.
        return 3;
    }

    @Override
    public String screenName() {
        return "Pair Findster Duo+";
    }
}
