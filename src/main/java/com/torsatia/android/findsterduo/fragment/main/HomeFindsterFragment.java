/*
 * Shows one pet tracker device on the home screen and lets the user switch it between activity
 * mode and live tracking (a walk). The Beacon passed through newInstance is reloaded by address in
 * onStart, then kept current by bus events that redraw the profile, the status, the activity
 * progress and the sync progress. Start and stop requests pass through a check of connection,
 * location and charging state, and may first open a dialog that applies the change to every owned
 * pet. A failed Bluetooth write puts the button back to the device's stored state.
 */
package com.torsatia.android.findsterduo.fragment.main;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cat.ppicas.customtypeface.CustomTypeface;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.activity.AlertActivity;
import com.torsatia.android.findsterduo.activity.FindsterStatsActivity;
import com.torsatia.android.findsterduo.activity.InfoActivity;
import com.torsatia.android.findsterduo.activity.LiveHistoryActivity;
import com.torsatia.android.findsterduo.activity.ShareWalkActivity;
import com.torsatia.android.findsterduo.analytics.AnalyticsTrackers;
import com.torsatia.android.findsterduo.bluetooth.gatt.operation.GattCharacteristicWriteOperation;
import com.torsatia.android.findsterduo.controller.BluetoothMainController;
import com.torsatia.android.findsterduo.controller.FenceController;
import com.torsatia.android.findsterduo.data.local.ActivityData;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.data.local.Hub;
import com.torsatia.android.findsterduo.data.local.WalkData;
import com.torsatia.android.findsterduo.fragment.BaseFragment;
import com.torsatia.android.findsterduo.fragment.dialog.ChangeStatusDialog;
import com.torsatia.android.findsterduo.helper.PopupState;
import com.torsatia.android.findsterduo.logging.Log;
import com.torsatia.android.findsterduo.manager.ActivityDataManager;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;
import com.torsatia.android.findsterduo.manager.WalkDataManager;
import com.torsatia.android.findsterduo.network.sync.SyncUtils;
import com.torsatia.android.findsterduo.task.FindsterTask;
import com.torsatia.android.findsterduo.ui.widget.AutoResizeTextView;
import com.torsatia.android.findsterduo.ui.widget.BatteryView;
import com.torsatia.android.findsterduo.ui.widget.CircularImageView;
import com.torsatia.android.findsterduo.ui.widget.SignalView;
import com.torsatia.android.findsterduo.ui.widget.StartTrackingButton;
import com.torsatia.android.findsterduo.utils.ConnectivityUtils;
import com.torsatia.android.findsterduo.utils.MapUtils;
import com.torsatia.android.findsterduo.utils.Preferences;
import com.torsatia.android.findsterduo.utils.ResourceUtils;
import com.torsatia.android.findsterduo.utils.TaskType;
import com.torsatia.android.findsterduo.utils.VersionUtils;
import com.gigamole.library.PulseView;
import com.rey.material.widget.ProgressView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.itangqi.waveloadingview.WaveLoadingView;

import org.droidparts.Injector;
import org.droidparts.annotation.bus.ReceiveEvents;
import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.annotation.inject.InjectView;
import org.droidparts.bus.EventBus;

public class HomeFindsterFragment extends BaseFragment implements View.OnClickListener,
        GattCharacteristicWriteOperation.OnGattCharacteristicWrite, ChangeStatusDialog.OnOptionSelectedListener,
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Arguments key for the Beacon. newInstance fills it and onCreateView reads it, so the
     * fragment must be built through newInstance or getArguments() will be null.
     */
    public static final String EXTRA_FINDSTER = "extra_findster";

    @InjectView(id = R.id.home_findster_image)
    CircularImageView mImageView;

    @InjectView(id = R.id.home_findster_name)
    TextView mNameTextView;

    @InjectView(id = R.id.home_findster_connection)
    SignalView mConnectionView;

    @InjectView(id = R.id.home_findster_battery)
    BatteryView mBatteryView;

    @InjectView(id = R.id.home_findster_gps)
    AutoResizeTextView mGpsTextView;

    @InjectView(id = R.id.home_findster_status)
    TextView mStatusTextView;

    @InjectView(id = R.id.home_findster_shared_by)
    TextView mSharedByTextView;

    @InjectView(id = R.id.home_findster_states)
    LinearLayout mDeviceStatesLayout;

    @InjectView(id = R.id.home_findster_tracking_button_layout)
    LinearLayout mTrackingButtonLayout;

    @InjectView(click = true, id = R.id.home_findster_tracking_button)
    StartTrackingButton mTrackingButton;

    @InjectView(click = true, id = R.id.home_findster_tracking_explanation)
    TextView mWalkExplanation;

    @InjectView(click = true, id = R.id.home_findster_wave_progress)
    WaveLoadingView mWaveProgress;

    @InjectView(id = R.id.home_findster_wave_background)
    ImageView mWaveProgressBackground;

    @InjectView(id = R.id.home_findster_distance_progress)
    TextView mDistanceTextView;

    @InjectDependency
    private BeaconDataManager mBeaconDataManager;

    @InjectDependency
    private ActivityDataManager mActivityDataManager;

    @InjectView(id = R.id.home_findster_image_pulse)
    PulseView mPulseView;

    @InjectView(click = true, id = R.id.home_findster_profile)
    LinearLayout mProfileLayout;

    @InjectView(id = R.id.home_findster_progress)
    ProgressView mSyncProgress;

    @InjectView(id = R.id.home_findster_progress_message)
    TextView mSyncProgressMessage;

    @InjectView(id = R.id.home_findster_refresh)
    SwipeRefreshLayout mSwipeRefreshLayout;

    @InjectView(click = true, id = R.id.home_findster_activity_unavailable_button)
    TextView mActivityUnavailableButton;

    @InjectView(id = R.id.home_findster_activity_unavailable_layout)
    LinearLayout mActivityUnavailableLayout;

    /**
     * The device on screen. It is replaced on onStart and on matching findster events, and is null
     * if the reload in onStart finds no stored device, which makes the null-guarded handlers do
     * nothing.
     */
    private Beacon mBeacon;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // initUi runs only here, so the shared-versus-owned layout is fixed by the device as it
        // was when the fragment was created.
        mBeacon = (Beacon) getArguments().getSerializable(EXTRA_FINDSTER);

        initUi(mBeacon);

        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (mBeacon != null) {
            // Reloads the device from the data manager by address so the views show stored state,
            // not the state the fragment was created with. A null result leaves mBeacon null.
            mBeacon = mBeaconDataManager.getBeaconByAddress(mBeacon.getAddress());
            if (mBeacon != null) {
                updateProfile(mBeacon);
                updateStatus(mBeacon);
            }

        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Clears any sync progress left showing. A hide already posted by updateProgress can still
        // run later and does the same thing.
        mSyncProgress.stop();
        mSyncProgressMessage.setText("");
        mSyncProgressMessage.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        if (view == mProfileLayout) {
            LiveHistoryActivity.start(mActivity, mBeacon);
        } else if (view == mTrackingButton && mBeacon != null) {
            if (mBeacon.isActivityMode()) {
                startWalk(mBeacon, true, false);
            } else {
                stopWalk(mBeacon, true, false);
            }
        } else if (view == mActivityUnavailableButton) {
            Intent activationGuide = new Intent(getContext(), InfoActivity.class);
            activationGuide.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activationGuide.putExtra("device_id_picked", mBeacon);
            startActivity(activationGuide);
        } else if (view == mWaveProgress) {
            FindsterStatsActivity.start(mActivity, mBeacon);
        } else if (view == mWalkExplanation) {
            AlertActivity.startStartWalkExplanation(getBaseActivity());
        }
    }

    @Override
    public void onWrite(GattCharacteristicWriteOperation operation, final int status, GattCharacteristicWriteOperation.ErrorCode error) {
        // Restore the button to the device's actual state when the write failed
        if (status == BluetoothGatt.GATT_FAILURE) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Reads mBeacon when the runnable runs, so it shows whatever state was last
                    // stored rather than the optimistic one set in startWalk or stopWalk.
                    mTrackingButton.setCurrentState(mBeacon.getState());
                }
            });
        }
    }

    @Override
    public void onDialogPositiveOptionSelected(ChangeStatusDialog popup) {
        // Positive button pressed, toggle to and from Activity or Tracking modes on all owned devices
        BeaconDataManager beaconDataManager = Injector.getDependency(getContext(), BeaconDataManager.class);
        // Moves the current device to the front so its walk is handled first. remove followed by
        // add(0) also keeps it from appearing twice, because removal uses Beacon.equals.
        List<Beacon> beaconList = beaconDataManager.getBeaconsOwnedByMe();
        beaconList.remove(mBeacon);
        beaconList.add(0, mBeacon);

        if (popup.getPopupState() == PopupState.START_TRACKING_ALL_PETS) {
            Log.e(TAG, "Enable tracking in all devices - positive");
            for (Beacon b : beaconList) {
                // Devices already tracking are skipped, so re-applying START to a mixed list
                // changes only those still in activity mode.
                if(!b.isTrackingMode()) {
                    // all=false stops the dialog from opening again. allDevice=true marks the
                    // analytics and error events as part of a bulk change.
                    startWalk(b, false, true);
                }
            }
        } else if (popup.getPopupState() == PopupState.STOP_TRACKING_ALL_PETS) {
            Log.e(TAG, "Disable tracking in all devices - positive");
            for (Beacon b : beaconList) {
                if(b.isTrackingMode()) {
                    stopWalk(b, false, true);
                }
            }
        }
    }

    @Override
    public void onDialogNegativeOptionSelected(ChangeStatusDialog popup) {
        if (popup.getPopupState() == PopupState.START_TRACKING_ALL_PETS) {
            Log.e(TAG, "Enable tracking all devices - negative");
            startWalk(mBeacon, false, false);
        } else if (popup.getPopupState() == PopupState.STOP_TRACKING_ALL_PETS) {
            Log.e(TAG, "Disable tracking in all devices - negative");
            stopWalk(mBeacon, false, false);
        }
    }

    @ReceiveEvents(name = "trigger.event.hub.updated")
    public void onGuardianConnectivityChanged(String name, Hub hub) {
        if (mBeacon != null) {
            updatePulse(mBeacon);
        }
    }

    @ReceiveEvents(name = {"trigger.event.findster.info_updated", "trigger.event.findster.data_updated"})
    public void onFindsterChanged(String name, Beacon data) {
        if (mBeacon != null && mBeacon.equals(data)) {
            switch (name) {
                case "trigger.event.findster.data_updated":
                    updateStatus(data);
                    break;
                case "trigger.event.findster.info_updated":
                    updateProfile(data);
                    break;
            }

            // Assigned only after the update: updateStatus compares the old mBeacon's connection
            // with the new one, and updateStats needs the incoming device to equal mBeacon.
            mBeacon = data;
        }
    }

    @ReceiveEvents(name = {"trigger.event.findster.task.started", "trigger.event.findster.task.updated",
            "trigger.event.findster.task.finished", "trigger.event.findster.task.error"})
    public void findsterTaskChanged(String eventName, FindsterTask task) {
        // Only activity-sync tasks for this device drive the progress widgets. Other task types
        // and devices are ignored.
        if (task.getDevice().equals(mBeacon) && task.getTaskType() == TaskType.ACTIVITY_SYNC) {
            updateProgress(task);
        }
    }

    @Override
    public void onRefresh() {
        if (mBeacon == null) {
            return;
        }

        Log.d(TAG, "Pull to refresh: " + mBeacon.toString());

        updateProfile(mBeacon);
        updateStatus(mBeacon);

        if (!mBeacon.isShared()) {
           BluetoothMainController.instance().getTrinityController().requestOfflineData(mBeacon);
        }

        SyncUtils.TriggerRefresh();

        // The spinner is cleared at once and not when the sync ends. Progress is shown through
        // updateProgress instead.
        mSwipeRefreshLayout.setRefreshing(false);

        // Posted as sticky events, so a subscriber that registers later still gets the last
        // request.
        EventBus.postEventSticky("trigger.event.network.request_new_badges");
        EventBus.postEventSticky("trigger.event.network.request_invites");
    }

    private void initUi(Beacon device) {
        // The wave runs a looping 5000 ms animation behind the activity percentage that
        // updateStats sets.
        mWaveProgress.setAnimDuration(5000);
        mWaveProgress.startAnimation();

        mSwipeRefreshLayout.setColorSchemeResources(R.color.findster, R.color.findster_light,
                R.color.findster_dark);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        // If it's shared, we need hide the buttons and say who has shared it
        if (device.isShared()) {
            // Shared devices lose the state indicators and the tracking button, so onClick never
            // starts or stops a walk for them from this screen.
            mDeviceStatesLayout.setVisibility(View.GONE);
            mSharedByTextView.setVisibility(View.VISIBLE);
            mTrackingButtonLayout.setVisibility(View.GONE);
            mSharedByTextView.setText(String.format(Locale.US, ResourceUtils.getString(R.string.home_cell_shared_by),
                    device.getShareInfo()));
        } else {
            device.canTurnOff();

            // Only can turn on Tracking if its available
            if (!device.offlineModeAvailable()) {
                mTrackingButton.setVisibility(View.GONE);
            } else {
                mTrackingButton.setCurrentState(device.getState());
            }
        }
    }

    /**
     * Method to update the profile section
     */
    private void updateProfile(Beacon device) {
        // Picture and name
        Picasso.with(Injector.getApplicationContext())
                .load(device.getImagePath() != null ? new File(device.getImagePath()) : null)
                .fit()
                .centerCrop()
                .placeholder(device.getType().avatar())
                .into(mImageView);
        mNameTextView.setText(device.getName());

        // Border color
        mImageView.setBorderColor(device.getColorInt());

        // Show a message if activity can't be computed without the pet's size and weight
        if (!device.isShared()) {
            // Activity goals need both the size and a weight above zero. For example, size set and
            // weight 0 still shows the message. For shared devices the visibility is left
            // unchanged.
            if (device.getSize() == null || device.getWeight() <= 0D) {
                mActivityUnavailableLayout.setVisibility(View.VISIBLE);
            } else {
                mActivityUnavailableLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Method to update the Beacon status
     */
    private void updateStatus(Beacon device) {
        // Battery, connectivity and GPS status
        mBatteryView.setBattery(device.getBattery(), !device.isConnected());
        mConnectionView.setState(device.getConnectivity(), device.getSpreadF(), device.getPower(), device.getTimeout(), device.getRSSI());
        // Colour and typeface are reset on every call because the activity-mode branch below
        // switches them to gray italic. Without the reset that style would stay after the mode
        // changes.
        mStatusTextView.setTextColor(ResourceUtils.getColor(R.color.dark_gray));
        mStatusTextView.setTypeface(CustomTypeface.getInstance().getTypeface("avenir_next"));

        // GPS: 2 = off, 1 = located, anything else = searching
        if (device.getGpsFix() == 2) {
            mGpsTextView.setText("Off");
        } else if (device.getGpsFix() == 1) {
            mGpsTextView.setText("On");
        } else {
            mGpsTextView.setText("Searching");
        }

        // The branches go in order: shared, connecting, connected, then any state other than
        // disconnecting. While disconnecting, the previous status text stays.
        if(device.isShared()) {
            mStatusTextView.setText(FenceController.instance().torsaTiaLocationDescription(device));
        } else if (device.isConnecting()) {
            mStatusTextView.setText(ResourceUtils.getString(R.string.home_cell_connecting));
        } else if (device.isConnected()) {
            if (device.isChargingMode()) {
                // 255 means fully charged
                if (device.getBattery() == 255) {
                    mStatusTextView.setText(ResourceUtils.getString(R.string.home_cell_battery_charged));
                } else {
                    mStatusTextView.setText(ResourceUtils.getString(R.string.home_cell_battery_charging));
                }
            } else if (device.isActivityMode()) {
                mStatusTextView.setTextColor(ResourceUtils.getColor(R.color.gray));
                mStatusTextView.setTypeface(CustomTypeface.getInstance().getTypeface("avenir_next_italic"));
                mStatusTextView.setText(FenceController.instance().torsaTiaLocationDescription(device));
            } else {
                mStatusTextView.setText(FenceController.instance().torsaTiaLocationDescription(device));
            }
        } else if (!device.isDisconnecting()) {
            // 999 means the battery is dead
            if (device.getBattery() == 999) {
                mStatusTextView.setText(ResourceUtils.getString(R.string.home_cell_no_battery));
            } else {
                // A connectivity value of 0 is shown as disconnected, and any other value while
                // not connected is shown as turned off.
                mStatusTextView.setText(device.getConnectivity() == 0 ?
                        ResourceUtils.getString(R.string.home_cell_disconnected)
                        : ResourceUtils.getString(R.string.home_cell_turned_off));
            }
        }

        // The button is disabled while charging, or when a disconnected device sits in activity
        // mode, because a walk cannot start then. Otherwise it mirrors the device state.
        if ((!device.isConnected() && device.isActivityMode()) || device.isChargingMode()) {
            mTrackingButton.setCurrentState(StartTrackingButton.State.STARTING_TRACKING_DISABLE);
        } else if (!mBeacon.isConnected() && device.isConnected()) {
            mTrackingButton.setCurrentState(device.getState());
        } else {
            mTrackingButton.setCurrentState(device.getState());
        }

        if (!device.isShared()) {
            // Shared devices get no pulse. updatePulse also checks this because the hub event
            // calls it directly.
            updatePulse(device);
        }

        // Called with a null event name. updateStats ignores the name and only checks that the
        // device matches mBeacon.
        updateStats(null, device);
    }

    /**
     * Method to update the Beacon pulse section
     *
     * @param device Beacon
     */
    private void updatePulse(Beacon device) {
        // The pulse and border colour are the device colour only while connected, otherwise gray,
        // so they change with each connection event.
        if (device.isShared()) {
            return;
        }

        // Only show colored pulse when connected
        if (device.isConnected()) {
            mPulseView.setPulseColor(device.getColorInt());
            mImageView.setBorderColor(device.getColorInt());
        } else {
            int grey = ResourceUtils.getColor(R.color.gray);
            mPulseView.setPulseColor(grey);
            mImageView.setBorderColor(grey);
        }

        // If its tracking mode, we need to animate the pulse
        if (device.isTrackingMode()) {
            // The pulse animates only during a walk. Activity mode and other states stop it.
            mPulseView.startPulse();
        } else {
            mPulseView.finishPulse();
        }
    }

    @ReceiveEvents(name = "trigger.event.findster.statistics_updated")
    private void updateStats(String name, Beacon device) {
        if (device == null || !device.equals(mBeacon)) {
            return;
        }

        // Uses today's activity record. With no record, an empty ActivityData stands in so the
        // percentage and distance come from its default values.
        ActivityData activityData = mActivityDataManager.getActivityForDay(device, new Date());
        Beacon.Size size = device.getSize();

        if (activityData == null) {
            activityData = new ActivityData();
        }

        int goal;

        if (size != null) {
            // Integer percentage of today's paws against the size goal, rounded down. For example,
            // 150 paws with a goal of 400 gives 15000 / 400 = 37, shown as "37%". It can go past
            // 100 once the goal is beaten. With no size the result is 0.
            goal = (activityData.getPaws() * 100) / size.goal();
        } else {
            goal = 0;
        }

        mWaveProgress.setProgressValue(goal);
        mWaveProgress.setCenterTitle(goal + "%");

        int distanceMeters = activityData.getDistance();

        // Pet walking distance
        String measurement = MapUtils.formatDistanceWithUnit(distanceMeters);
        mDistanceTextView.setText(getString(R.string.your_progress_distance, measurement));
    }

    /**
     * Method to check if can start or stop live tracking
     *
     * @param device    Beacon
     * @param allDevice boolean
     * @return boolean
     */
    private boolean checkConditionToStartStopWalk(Beacon device, boolean allDevice) {
        // Returns true only when the device is connected over Bluetooth and not charging. Each
        // refusal logs a walk error with a reason and opens a popup. The direction comes from the
        // current mode: tracking means a stop was asked for, otherwise a start.
        WalkDataManager walkDataManager = Injector.getDependency(getContext(), WalkDataManager.class);

        if (!device.isBleConnected()) {
            // Without Bluetooth, the location check comes first and applies only on Android N and
            // later. On older versions the code goes straight to the distance errors.
            if (!ConnectivityUtils.isLocationEnabled(Injector.getApplicationContext()) && VersionUtils.isAtLeastN()) {
                if (device.isTrackingMode()) {
                    walkDataManager.stopWalkError(device, "gps_off", allDevice);
                    showPopup(device, PopupState.STOP_TRACKING_GPS_OFF_ERROR);
                } else {
                    walkDataManager.startWalkError(device, "gps_off", allDevice);
                    showPopup(device, PopupState.START_TRACKING_GPS_OFF_ERROR);
                }

                return false;
            } else if (device.isTrackingMode()) {
                // The reason tells a device that is connected by some other path
                // ("maze_connected") apart from one that is not connected at all.
                walkDataManager.stopWalkError(device, device.isConnected() ? "maze_connected" : "disconnected",
                        allDevice);
                showPopup(device, PopupState.START_ACTIVITY_DISTANCE_ERROR);

                return false;
            } else {
                walkDataManager.startWalkError(device, "disconnected", allDevice);
                showPopup(device, PopupState.START_TRACKING_DISTANCE_ERROR);

                return false;
            }
        } else if (device.isChargingMode()) {
            // Charging blocks both directions, and the refusal is always logged through
            // startWalkError.
            walkDataManager.startWalkError(device, "charging", allDevice);
            showPopup(device, PopupState.START_TRACKING_CHARGING_ERROR);

            return false;
        }

        return true;
    }

    /**
     * Method to start live tracking
     *
     * @param device    Beacon
     * @param all       boolean
     * @param allDevice boolean
     */
    private void startWalk(final Beacon device, boolean all, boolean allDevice) {
        // Ask whether to start tracking on all pets; the dialog takes over if shown
        if (all && askTurnLiveTrackingOnAllDevices()) {
            return;
        }

        // Check conditions to start the walk, and ask user only if we are able to start it
        if (checkConditionToStartStopWalk(device, allDevice)) {
            // Starting a walk turns activity mode off on the device. This fragment gets the write
            // result in onWrite.
            BluetoothMainController.instance().getTrinityController().disableActivityMode(device, this);
            WalkDataManager walkDataManager = Injector.getDependency(getContext(), WalkDataManager.class);

            AnalyticsTrackers.getInstance().queueEvent(walkDataManager.getWalkEvent(device, "start_walk", false, "button", allDevice, null));

            if (device.equals(mBeacon)) {
                // Only the device on screen gets the optimistic button state. Bulk changes for
                // other pets leave this button alone.
                mTrackingButton.setCurrentState(StartTrackingButton.State.STARTING_TRACKING);
            }

            // Flag the walk banner to be shown
            new Preferences().setCustomBooleanPreference("prefShowWalkBanner", true);
        }
    }

    /**
     * Method to stop live tracking
     *
     * @param device    Beacon
     * @param all       boolean
     * @param allDevice boolean
     */
    private void stopWalk(Beacon device, boolean all, boolean allDevice) {
        // Ask whether to stop tracking on all pets; the dialog takes over if shown
        if (all && askTurnLiveTrackingOffAllDevices()) {
            return;
        }

        if (checkConditionToStartStopWalk(device, allDevice)) {
            // Stopping a walk means turning activity mode back on.
            BluetoothMainController.instance().getTrinityController().enableActivityMode(device, this);
            WalkDataManager walkDataManager = Injector.getDependency(getContext(), WalkDataManager.class);
            // The last walk is read after the request is sent. It feeds the analytics event and,
            // for the device on screen, the share screen.
            WalkData walk = walkDataManager.getLastWalk(device);

            AnalyticsTrackers.getInstance().queueEvent(walkDataManager.getWalkEvent(device, "stop_walk", false, "button", allDevice, walk));

            if (device.equals(mBeacon)) {
                mTrackingButton.setCurrentState(StartTrackingButton.State.STARTING_ACTIVITY);

                // Show the result of the walk
                ShareWalkActivity.start(mActivity, walk);
            }
        }
    }

    /**
     * Method to ask whether to start tracking on all connected pets in activity mode
     *
     * @return whether the dialog was shown
     */
    private boolean askTurnLiveTrackingOnAllDevices() {
        // Counts owned devices that are connected and in activity mode, this one included. More
        // than one means at least one other pet could start too. A count of 0 or 1 returns false
        // and the single-device path carries on.
        boolean canShowDialog = false;

        BeaconDataManager beaconDataManager = Injector.getDependency(getContext(), BeaconDataManager.class);
        List<Beacon> beaconList = beaconDataManager.getBeaconsOwnedByMe();

        // To count how many pets
        int petCount = 0;

        for (Beacon beacon : beaconList) {
            if (beacon.isConnected() && beacon.isActivityMode()) {
                petCount++;
            }
        }

        // If we have more than one device, we need show the popup to ask if the user want apply the same to all devices
        if (petCount > 1) {
            ChangeStatusDialog dialog = new ChangeStatusDialog();
            // The result of show decides whether the caller stops here, so a dialog that could not
            // be shown falls back to changing this device alone.
            canShowDialog = dialog.show(getChildFragmentManager(), null, PopupState.START_TRACKING_ALL_PETS, this);
        }

        return canShowDialog;
    }

    /**
     * Method to ask whether to stop tracking on all connected pets in tracking mode
     *
     * @return whether the dialog was shown
     */
    private boolean askTurnLiveTrackingOffAllDevices() {
        boolean canShowDialog = false;

        BeaconDataManager beaconDataManager = Injector.getDependency(getContext(), BeaconDataManager.class);
        List<Beacon> beaconList = beaconDataManager.getBeaconsOwnedByMe();

        // To count how many pets
        int petCount = 0;

        for (Beacon beacon : beaconList) {
            // Counts owned devices that are connected and tracking, the mirror of the start check.
            if (beacon.isConnected() && beacon.isTrackingMode()) {
                petCount++;
            }
        }

        // If we have more than one device, we need show the popup to ask if the user want apply the same to all devices
        if (petCount > 1) {
            ChangeStatusDialog dialog = new ChangeStatusDialog();
            canShowDialog = dialog.show(getChildFragmentManager(), null, PopupState.STOP_TRACKING_ALL_PETS, this);
        }

        return canShowDialog;
    }

    /**
     * Method to show a popup of info or error regarding the Walk status
     *
     * @param device Beacon
     * @param state  PopupState
     */
    private void showPopup(Beacon device, PopupState state) {
        // The error popups pass the device and use this fragment as the listener. The bulk-change
        // callbacks only act on the two *_ALL_PETS states, so these popups do not change any mode.
        new ChangeStatusDialog().show(getChildFragmentManager(), device, state, this);
    }

    public void updateProgress(FindsterTask task) {
        // The message is shown for every task state, and the view is made visible on first use.
        String message = task.getMessage();

        mSyncProgressMessage.setText(message);

        if (mSyncProgressMessage.getVisibility() == View.GONE) {
            mSyncProgressMessage.setVisibility(View.VISIBLE);
        }

        switch (task.getState()) {
            case WAITING:
            case STARTED:
                mSyncProgress.setProgress(0);
                mSyncProgress.start();

                break;
            case SYNCING:
                // Task progress is a 0 to 100 value, and the view takes a fraction. For example,
                // 45 becomes 0.45.
                mSyncProgress.setProgress(task.getProgress() / 100f);

                break;
            case COMPLETED:
                // COMPLETED fills the bar, then continues into the ERROR case, so both states
                // schedule the same delayed hide.
                mSyncProgress.setProgress(1);

            case ERROR:
                // Create a new Handler
                Handler handler = new Handler();
                // Define the code block to be executed
                Runnable runnableCode = new Runnable() {
                    @Override
                    public void run() {
                        // Hide the progress after 2 seconds
                        mSyncProgress.stop();
                        mSyncProgressMessage.setText("");
                        mSyncProgressMessage.setVisibility(View.GONE);
                    }
                };
                // Post the runnable through the handler
                handler.postDelayed(runnableCode, 2000);
                break;
        }
    }

    public static BaseFragment newInstance(Beacon device) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_FINDSTER, device);
        BaseFragment fragment = new HomeFindsterFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.home_findster;
    }

    @Override
    public String screenName() {
        return "";
    }

    @Override
    public boolean trackScreenView() {
        return false;
    }
}
