/*
 * Shows the home screen: a list of the user's beacons, a header for the account and its first hub,
 * an error banner for unmet requirements, an empty-state panel and a low-power banner.
 * onCreateView builds the list and its adapter. onStart refreshes the header, requirements and
 * list, and starts phone location updates only when the list has items; onStop stops them.
 * EventBus events keep the list, header and banners current while the fragment runs. Adapter
 * callbacks route taps and switch changes to activities, dialogs and the Bluetooth controller.
 */
package com.torsatia.android.findsterduo.fragment.main;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.activity.LiveHistoryActivity;
import com.torsatia.android.findsterduo.activity.NewHelpActivity;
import com.torsatia.android.findsterduo.activity.PairActivity;
import com.torsatia.android.findsterduo.activity.RatingAppActivity;
import com.torsatia.android.findsterduo.adapters.BeaconAdapter;
import com.torsatia.android.findsterduo.analytics.AnalyticsTrackers;
import com.torsatia.android.findsterduo.controller.BluetoothMainController;
import com.torsatia.android.findsterduo.controller.PhoneController;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.data.local.Hub;
import com.torsatia.android.findsterduo.fragment.BaseFragment;
import com.torsatia.android.findsterduo.fragment.dialog.GpsOffDialog;
import com.torsatia.android.findsterduo.helper.GamePushNotification;
import com.torsatia.android.findsterduo.manager.AccountManager;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;
import com.torsatia.android.findsterduo.manager.HubDataManager;
import com.torsatia.android.findsterduo.ui.layout.ExpandLayout;
import com.torsatia.android.findsterduo.ui.widget.BatteryView;
import com.torsatia.android.findsterduo.ui.widget.CircularImageView;
import com.torsatia.android.findsterduo.ui.widget.ConnectivityView;
import com.torsatia.android.findsterduo.utils.ConnectivityUtils;
import com.torsatia.android.findsterduo.utils.Preferences;
import com.torsatia.android.findsterduo.utils.ResourceUtils;
import com.torsatia.android.findsterduo.utils.ShowDialogUtil;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.droidparts.Injector;
import org.droidparts.annotation.bus.ReceiveEvents;
import org.droidparts.annotation.inject.InjectView;
import org.droidparts.bus.EventBus;

/**
 * Serves as the adapter's action listener, the GPS dialog's callback and the click handler for
 * injected views, so all three routes end in methods of this class.
 */
public class FindstersFragment extends BaseFragment implements BeaconAdapter.OnBeaconActionListener, GpsOffDialog.Callback,
        View.OnClickListener {

    @InjectView(id = R.id.devices_header_image)
    CircularImageView mParentImage;
    @InjectView(id = R.id.devices_header_title)
    TextView mGuardianName;
    @InjectView(id = R.id.devices_header_battery)
    BatteryView mGuardianBattery;
    @InjectView(id = R.id.devices_header_connectivity)
    ConnectivityView mGuardianConnectivity;
    @InjectView(id = R.id.new_device_button)
    FloatingActionButton actionButton;
    @InjectView(id = R.id.devices_listView)
    RecyclerView mRecyclerView;
    @InjectView(id = R.id.devices_empty_layout)
    RelativeLayout mEmptyLayout;
    @InjectView(id = R.id.devices_empty_title)
    TextView mEmptyTitle;
    @InjectView(id = R.id.devices_empty_description)
    TextView mEmptyDescription;
    @InjectView(id = R.id.devices_error_layout)
    ExpandLayout mErrorLayout;
    @InjectView(id = R.id.devices_low_power_banner)
    LinearLayout mLowPowerBanner;
    /**
     * Injected with click = true so taps reach onClick below, which tells this view apart by
     * identity.
     */
    @InjectView(click = true, id = R.id.devices_low_power_help)
    ImageView mLowPowerHelp;

    /**
     * Created in onCreateView; onStart, the event handlers and checkEmptyAdapter all use it, so
     * they rely on the view having been created first.
     */
    private BeaconAdapter adapter;

    @Override
    protected int getLayoutId() {
        return R.layout.devices_tab;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Sets the host title when the fragment attaches, before any view exists.
        mChangeTitleListener.changeTitle(ResourceUtils.getString(R.string.home));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
        super.onCreateView(inflater, root, savedInstanceState);

        LinearLayoutManager layoutManager = new LinearLayoutManager(Injector.getApplicationContext());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);

        DefaultItemAnimator animator = new DefaultItemAnimator();
        // Without change animations, rows are rebound in place when adapter.update runs on
        // frequent beacon events, instead of cross-fading.
        animator.setSupportsChangeAnimations(false);
        mRecyclerView.setItemAnimator(animator);

        adapter = new BeaconAdapter(mActivity, this);
        mRecyclerView.setAdapter(adapter);

        // The floating button always opens the pairing flow, whether or not the list is empty.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PairActivity.start(mActivity);
            }

        });

        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();

        setUserInfo();
        updateGuardianStatus();
        checkRequirements();

        // The adapter is reloaded before its count is read, so location updates start only with at
        // least one beacon; with an empty list the phone's location is not requested.
        adapter.reload();
        if (adapter.getItemCount() > 0) {
            PhoneController.instance().startLocationsUpdates();
        }

        checkEmptyAdapter();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops unconditionally, even when onStart never started updates because the list was
        // empty.
        PhoneController.instance().stopLocationsUpdates();
    }

    @Override
    public boolean trackScreenView() {
        return true;
    }

    @Override
    public String screenName() {
        return "Home";
    }

    /* View.OnClickListener */

    @Override
    public void onClick(View v) {
        // Compares by reference because the injected field is the same view instance that was
        // clicked.
        if (v == mLowPowerHelp) {
            ShowDialogUtil.showOkDialog(mActivity, R.string.low_power_mode, R.string.low_power_mode_description, R.string.button_got_it);
        }
    }

    /* events */

    @ReceiveEvents(name = "trigger.event.app.show_rating_dialog")
    protected void showRatingDialog(final String eventName, final Object item) {
        // Clears the sticky copy first so the event is not delivered again, for example when the
        // fragment registers again, which would reopen the rating screen.
        EventBus.clearStickyEvents(eventName);
        RatingAppActivity.start(mActivity);
    }

    @ReceiveEvents(name = "trigger.event.game.new_notification")
    protected void newGameNotification(final String eventName, final GamePushNotification item) {
        // Only notifications not opened from a system notification are handled here; otherwise the
        // sticky event is left in place.
        if (item != null && !item.isFromNotification()) {
            EventBus.clearStickyEvents(eventName);
            item.showActivity(mActivity);
        }
    }

    @ReceiveEvents(name = {
            "trigger.event.findster.created",
            "trigger.event.findster.deleted",
            "trigger.event.findster.info_updated",
            "trigger.event.findster.data_updated",
            "trigger.event.findster.statistics_updated",
    })
    public void onBeaconChanged(String eventName, Beacon beacon) {
        // Cases fall through on purpose: statistics_updated reloads the beacon by uid and then
        // runs the low-power check and the update, data_updated runs the check and the update, and
        // info_updated only updates the row. Only created and deleted re-check the empty state.
        switch (eventName) {
            case "trigger.event.findster.created":
                adapter.add(beacon);
                checkEmptyAdapter();
                break;
            case "trigger.event.findster.deleted":
                adapter.delete(beacon);
                checkEmptyAdapter();
                break;
            case "trigger.event.findster.statistics_updated":
                // The event's beacon is replaced with the manager's stored copy, so the row shows
                // the latest statistics.
                beacon = Injector.getDependency(getContext(), BeaconDataManager.class).getBeaconByUid(beacon.getUid());
            case "trigger.event.findster.data_updated":
                checkIfLowPowerModeIsRunning();
            case "trigger.event.findster.info_updated":
                adapter.update(beacon);
                break;
        }
    }

    @ReceiveEvents(name = {
            "trigger.event.hub.created",
            "trigger.event.hub.updated",
            "trigger.event.hub.deleted",
    })
    public synchronized void onGuardianConnectivityChanged(String eventName, Hub hub) {
        // The header name depends on whether any hub exists, so only creation and deletion rebuild
        // it; every hub event refreshes the status icons.
        if (eventName.equals("trigger.event.hub.created") || eventName.equals("trigger.event.hub.deleted")) {
            setUserInfo();
        }
        updateGuardianStatus();
    }

    /**
     * Also an event receiver, so hub updates reach both this method and
     * onGuardianConnectivityChanged; onStart calls it directly as well.
     */
    @ReceiveEvents(name = {
            "trigger.event.bluetooth.state_changed",
            "trigger.event.bluetooth.gps_state_changed",
            "trigger.event.hub.updated",
    })
    private void checkRequirements() {
        HubDataManager hubDataManager = Injector.getDependency(getContext(), HubDataManager.class);
        List<Hub> hubs = hubDataManager.getHubs();
        Hub connectedHub = hubDataManager.getConnectedHub();

        // The first failing check wins: with Bluetooth and location both off, only the Bluetooth
        // message appears. The hub message needs at least one known hub with none connected, so a
        // user without hubs sees no error.
        String error = null;
        if (!ConnectivityUtils.isBluetoothOn(getContext())) {
            error = "Bluetooth is currently off";
        } else if (!ConnectivityUtils.isLocationEnabled(getContext())) {
            error = "Smartphone location is currently off";
        } else if (connectedHub == null && !hubs.isEmpty()) {
            error = "Guardian module is currently off";
        }

        if (error == null) {
            mErrorLayout.setVisibility(View.GONE);
        } else {
            mErrorLayout.setTitle(error);
            // Cleared so a description from an earlier state is not shown under the new title.
            mErrorLayout.setDescription(null);
            mErrorLayout.setVisibility(View.VISIBLE);
        }
    }

    /* BeaconAdapter.OnBeaconActionListener */

    @Override
    public void turnOffPermission(final Beacon beacon) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Attention");
        builder.setMessage(String.format("Are you sure you want to turn %s off ? You'll need to press the button on the module to turn it on again.", beacon.getName()));
        // Not cancelable, so the user must pick a button; "No" also closes the row's swipe so it
        // returns to its resting position.
        builder.setCancelable(false);
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                adapter.closeSwipe(beacon);
                dialog.cancel();
            }
        });
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                // "Yes" sends the terminate request through the controller and leaves the swipe
                // state to the adapter.
                BluetoothMainController.instance().terminate(beacon);
            }
        });
        builder.create().show();
    }

    @Override
    public void onClickItem(Beacon beacon, int position) {
        LiveHistoryActivity.start(mActivity, beacon);
    }

    @Override
    public void onSwitchChanged(Beacon beacon, boolean isEnabled) {
        // Only beacons of model 4 react to the switch; for any other model the change is ignored.
        if (beacon.getModel() == 4) {
            // The mapping is inverted: switching on disables activity mode and is logged as
            // live_tracking enable, while switching off enables it and is logged as disable.
            if (isEnabled) {
                BluetoothMainController.instance().getTrinityController().disableActivityMode(beacon, null);
                AnalyticsTrackers.getInstance().trackClick("live_tracking", "enable");
            } else {
                Preferences preferences = new Preferences();
                // When the preference asks for it, the action waits for GpsOffDialog, which
                // answers through onGpsDialogAccept; otherwise activity mode is enabled at once.
                if (preferences.showGpsOffDialog()) {
                    new GpsOffDialog().show(getChildFragmentManager(), beacon, this);
                } else {
                    BluetoothMainController.instance().getTrinityController().enableActivityMode(beacon, null);
                    AnalyticsTrackers.getInstance().trackClick("live_tracking", "disable");
                }
            }
        }
    }

    @Override
    public void onLiveTrackingHelpClick(Beacon beacon) {
        // Opens the help screen on page 1 and logs the click.
        NewHelpActivity.start(mActivity, 1);
        AnalyticsTrackers.getInstance().trackClick("live_tracking", "help");
    }

    /* GpsOffDialog.Callback */

    @Override
    public void onGpsDialogAccept(Beacon beacon, boolean isAccept) {
        // Repeats the direct switch-off path only when the dialog was accepted with a beacon; a
        // refusal does nothing here.
        if (beacon != null && isAccept) {
            BluetoothMainController.instance().getTrinityController().enableActivityMode(beacon, null);
            AnalyticsTrackers.getInstance().trackClick("live_tracking", "disable");
        }
    }

    /* private */

    private void updateGuardianStatus() {
        Context context = Injector.getApplicationContext();
        HubDataManager hubDataManager = Injector.getDependency(context, HubDataManager.class);
        List<Hub> hubs = hubDataManager.getHubs();
        if (!hubs.isEmpty()) {
            // Only the first hub in the list drives the header, even if several exist.
            Hub hub = hubs.get(0);
            mGuardianConnectivity.setVisibility(View.VISIBLE);
            mGuardianBattery.setVisibility(View.VISIBLE);
            // The view gets one of two states, chosen solely by whether the hub is connected.
            int connectionState = hub.isConnected() ? 3 : 0;
            mGuardianConnectivity.setState(connectionState);

            int battery = hub.getBattery();
            // The second argument is true when the hub is disconnected, so the battery view knows
            // the level may be stale.
            mGuardianBattery.setBattery(battery, !hub.isConnected());
        } else {
            mGuardianConnectivity.setVisibility(View.GONE);
            mGuardianBattery.setVisibility(View.GONE);
        }
    }

    private void setUserInfo() {
        Context context = Injector.getApplicationContext();
        AccountManager accountManager = Injector.getDependency(context, AccountManager.class);
        String firstName = accountManager.getUserData("ACCOUNT_FIRST_NAME");
        // With an empty first name the header text is left unchanged.
        if (!TextUtils.isEmpty(firstName)) {
            HubDataManager hubDataManager = Injector.getDependency(context, HubDataManager.class);
            List<Hub> hubs = hubDataManager.getHubs();
            if (!hubs.isEmpty()) {
                // Despite its name, this holds the final character: a name ending in lowercase s
                // gets only an apostrophe, any other ending gets 's, and the suffix is added only
                // when a hub exists.
                char lastName = firstName.charAt(firstName.length() - 1);
                if (lastName == 's') {
                    firstName += "' Guardian";
                } else {
                    firstName += "'s Guardian";
                }
            }
            mGuardianName.setText(firstName);
        }

        String photoPath = accountManager.getPhotoPath();
        // A null path loads no image, so Picasso shows the placeholder avatar in that case.
        Picasso.with(Injector.getApplicationContext())
                .load(photoPath == null ? null : new File(photoPath))
                .fit()
                .centerCrop()
                .placeholder(R.drawable.avatar_user)
                .into(mParentImage);
    }

    /**
     * Picks between two empty-state texts: one for a user with no hub, one for a user with hubs
     * but no beacons.
     */
    private void checkEmptyAdapter() {
        if (adapter.getItemCount() == 0) {
            mEmptyLayout.setVisibility(View.VISIBLE);
            HubDataManager hubDataManager = Injector.getDependency(Injector.getApplicationContext(), HubDataManager.class);
            if (hubDataManager.getHubs().size() == 0) {
                mEmptyTitle.setText(ResourceUtils.getString(R.string.findster_empty_list_no_guardian_title));
                mEmptyDescription.setText(ResourceUtils.getString(R.string.findster_empty_list_no_guardian_description));
            } else {
                mEmptyTitle.setText(ResourceUtils.getString(R.string.findster_empty_list_no_findster_title));
                mEmptyDescription.setText(ResourceUtils.getString(R.string.findster_empty_list_no_findster_description));
            }
        } else {
            mEmptyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Runs only from data and statistics events, so after onStart the banner keeps its current
     * visibility until such an event arrives.
     */
    private void checkIfLowPowerModeIsRunning() {
        Context context = Injector.getApplicationContext();
        BeaconDataManager beaconDataManager = Injector.getDependency(context, BeaconDataManager.class);
        List<Beacon> beacons = beaconDataManager.getBeaconsOwnedByMe();

        boolean isThereAnyBeaconInLowPowerMode = false;
        for (Beacon beacon : beacons) {
            int battery = beacon.getBattery();
            // A beacon qualifies when connected, in tracking mode and at 30 or below: a battery of
            // 30 qualifies, 31 does not. The loop stops at the first match.
            if (beacon.isConnected() && beacon.isTrackingMode() && battery <= 30) {
                isThereAnyBeaconInLowPowerMode = true;
                break;
            }
        }

        Preferences preferences = new Preferences();
        // The banner appears only when the preference is ALWAYS_ENABLE and a qualifying beacon
        // exists; any other preference hides it.
        if (preferences.getLowPowerMode() == Preferences.LowPowerMode.ALWAYS_ENABLE && isThereAnyBeaconInLowPowerMode) {
            mLowPowerBanner.setVisibility(View.VISIBLE);
        } else {
            mLowPowerBanner.setVisibility(View.GONE);

        }
    }
}
