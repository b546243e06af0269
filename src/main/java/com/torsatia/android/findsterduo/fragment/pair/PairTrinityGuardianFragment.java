/*
 * Runs the guardian pairing screens by overriding the PairFragment hooks with Hub-specific
 * versions: it builds a Hub with a random key for a discovered address, saves it on a successful
 * pair, picks guardian error messages and sets view titles. Unlike the pet screen, there is no
 * profile step and no setup bytes are written to the device. A successful pair goes straight to
 * success view 4. The only state kept here is the injected HubDataManager.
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
import com.torsatia.android.findsterduo.analytics.AnalyticsBuilder;
import com.torsatia.android.findsterduo.analytics.AnalyticsTrackers;
import com.torsatia.android.findsterduo.data.local.Hub;
import com.torsatia.android.findsterduo.interfaces.BluetoohFindsterDevice;
import com.torsatia.android.findsterduo.logging.Log;
import com.torsatia.android.findsterduo.manager.HubDataManager;
import com.torsatia.android.findsterduo.utils.StringUtils;

import org.droidparts.Injector;
import org.droidparts.annotation.bus.ReceiveEvents;
import org.droidparts.annotation.inject.InjectDependency;

public class PairTrinityGuardianFragment extends PairFragment {

    /**
     * Filled by the droidparts injector; used to save Hubs and to find ones marked for deletion.
     */
    @InjectDependency
    private HubDataManager mHubDataManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The result of super is ignored; the method returns the base class's mView field.
        super.onCreateView(inflater, container, savedInstanceState);

        // Only "pair new Findster" is offered, the reverse of the pet screen's buttons.
        mPairAnotherPetButton.setVisibility(View.GONE);
        mFinishPairingButton.setVisibility(View.GONE);
        mPairNewFindsterButton.setVisibility(View.VISIBLE);

        // Same video wiring as the pet screen, with different numeric resource ids.
        mPairVideo1.setFrameVideoViewListener(this);
        mPairVideo1.setup(Uri.parse("android.resource://" + Injector.getApplicationContext().getPackageName() + "/2131820557"), -1);
        mPairVideo2.setFrameVideoViewListener(this);
        mPairVideo2.setup(Uri.parse("android.resource://" + Injector.getApplicationContext().getPackageName() + "/2131820558"), -1);

        return mView;
    }

    @Override
    protected void trackAnalyticsEvent(String label, String error) {
        // Same event shape as the pet screen but with action "guardian"; an empty or null error
        // adds no property.
        AnalyticsBuilder builder = new AnalyticsBuilder("")
                .setCategory("pair")
                .setAction("guardian")
                .setLabel(label);
        if (!TextUtils.isEmpty(error)) {
            builder.setProperty("error", error);
        }
        AnalyticsTrackers.getInstance().trackEvent(builder.get());
    }

    @Override
    void devicePairSuccess(BluetoohFindsterDevice bluetoohFindsterDevice, BluetoothDevice bluetoothDevice) {

        // The cast relies on getNewDeviceInstance having returned a Hub. Connectivity is set
        // before createHub so the saved record carries it.
        Hub hub = (Hub) bluetoohFindsterDevice;
        hub.setConnectivity(8);

        // Store hub in DB
        mHubDataManager.createHub(hub);

        // Show success message
        mSuccessMessageTextView.setText(getString(R.string.pair_guardian_success_message));
        // With no profile step, a successful pair jumps straight to the success view.
        showView(4);
    }

    @Override
    void showExitWarningDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Attention");
        builder.setMessage("Skip this step? You'll still be able to pair a Guardian later.");
        // "No" only dismisses. "Yes" logs, tracks "cancel" and finishes the activity with result
        // code 0, the RESULT_CANCELED value.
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
        Hub newHub = new Hub();
        // Each new Hub gets a fresh random 8-character key; the address, firmware version and
        // model are copied from the caller.
        newHub.setKey(StringUtils.randomString(8));
        newHub.setAddress(address);
        newHub.setFwVersion(firmwareVersion);
        newHub.setModel(model);

        return newHub;
    }

    @Override
    void showHelp() {
        HelpActivity.start(getBaseActivity(), 3);
    }

    @Override
    void showErrorForDeviceType() {
        // Charging takes precedence over already paired, which takes precedence over not found.
        if (!deviceChargingList.isEmpty()) {
            showError(PairErrorFragment.ErrorEnum.GUARDIAN_CHARGING);
        } else if (!devicePairedList.isEmpty()) {
            showError(PairErrorFragment.ErrorEnum.GUARDIAN_ALREADY_PAIRED);
        } else {
            showError(PairErrorFragment.ErrorEnum.GUARDIAN_NOT_FOUND);
        }
    }

    @Override
    void showErrorDeviceUnavailable() {
        showError(PairErrorFragment.ErrorEnum.GUARDIAN_DEVICE_UNAVAILABLE);
    }

    @Override
    BluetoohFindsterDevice getDeviceMarkedForDeletion(String address) {
        return mHubDataManager.getDeviceMarkedForDeletion(address);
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
                mPairTitle.setText("Power-on your Findster Guardian");
                mPairDescription.setText("Push the Guardian’s button and wait for the heart to light up.");
                break;
            case 1:
                mPairTitle.setText("Found");
                mPairDescription.setText("Connecting to Guardian...");
                break;
            case 2:
                mPairTitle.setText("Confirm pairing");
                mPairDescription.setText("Push the button on the Findster Guardian to confirm.");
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
        // Pairing type 0 for this screen, against 3 on the pet screen.
        return 0;
    }

    @Override
    public String screenName() {
        return "Pair Guardian Duo+";
    }
}
