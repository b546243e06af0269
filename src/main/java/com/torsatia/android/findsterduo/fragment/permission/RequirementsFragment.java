/*
 * Shows a checklist of device settings and permissions the app depends on, and keeps each row's
 * toggle, its visibility and its notifications to the host in step with the device's current
 * state. The nested Permissions enum gives each item its state check, its availability check,
 * whether it is required, and its view ids. checkAllPermissions runs on every start and after each
 * relevant change, and hands each item to changePermissionSwitch. That method redraws the row,
 * tells the registered callback when the required set or the full set is satisfied, and shows rows
 * that have become relevant. Closing is gated by the two static checks, which warn through a
 * dialog when items are still off.
 */
package com.torsatia.android.findsterduo.fragment.permission;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.activity.ZendeskHCActivity;
import com.torsatia.android.findsterduo.fragment.BaseFragment;
import com.torsatia.android.findsterduo.fragment.dialog.ChangeStatusDialog;
import com.torsatia.android.findsterduo.helper.PopupState;
import com.torsatia.android.findsterduo.permissions.LocationPermission;
import com.torsatia.android.findsterduo.utils.AppOptimizationUtil;
import com.torsatia.android.findsterduo.utils.ConnectivityUtils;
import com.torsatia.android.findsterduo.utils.PermissionUtils;
import com.torsatia.android.findsterduo.utils.Preferences;
import com.torsatia.android.findsterduo.utils.ResourceUtils;

import org.droidparts.annotation.bus.ReceiveEvents;

public class RequirementsFragment extends BaseFragment implements View.OnClickListener, LocationPermission.Callback, CompoundButton.OnCheckedChangeListener {

    /**
     * Holds the single pending delayed refresh of the battery optimization row; it is replaced on
     * each new check and emptied on stop.
     */
    private Handler mRefreshUiHandler;
    /**
     * Optional host listener; when it is null, closing finishes the hosting activity and
     * acceptance is not reported.
     */
    private OnPermissionStateChanged mCallback;

    public RequirementsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        initView(view);

        return view;
    }


    @Override
    protected int getLayoutId() {
        return R.layout.requirements;
    }

    @Override
    public String screenName() {
        return "Permissions";
    }

    @Override
    public boolean trackScreenView() {
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, not just the first, so rows change to match settings the user
        // altered on the screens opened from this fragment.
        checkAllPermissions();
    }

    @Override
    public void onStop() {
        if (mRefreshUiHandler != null) {
            // Drops any pending battery refresh so it does not touch the views after the fragment
            // has stopped.
            mRefreshUiHandler.removeCallbacksAndMessages(null);
        }
        super.onStop();
    }

    /**
     * LISTENERS
     */

    @Override
    public void onClick(View view) {
        // The close button, the battery optimization button and the help button all come here; the
        // toggles go to onCheckedChanged.
        switch (view.getId()) {
            case R.id.requirements_close:
                // Any required item still off gives a blocking error dialog with no listener;
                // optional items still off give a dialog whose negative option closes anyway.
                if (!hasRequiredPermissions(getContext())) {
                    new ChangeStatusDialog().show(getChildFragmentManager(), null, PopupState.REQUIRED_PERMISSIONS_NOT_ENABLE_ERROR, null);
                } else if (!hasAllPermissions(getContext())) {
                    new ChangeStatusDialog().show(getChildFragmentManager(), null, PopupState.ALL_PERMISSIONS_NOT_ENABLE_ERROR, new ChangeStatusDialog.OnOptionSelectedListener() {
                        @Override
                        public void onDialogPositiveOptionSelected(ChangeStatusDialog dialog) {
                            //Nothing
                        }

                        @Override
                        public void onDialogNegativeOptionSelected(ChangeStatusDialog dialog) {
                            RequirementsFragment.this.close();
                        }
                    });
                } else {
                    close();
                }
                break;

            case R.id.requirment_switch_5:
                AppOptimizationUtil.startIntentForBatteryOptimization(getBaseActivity());
                break;

            case R.id.requirment_permission_5_need_help_button:
                ZendeskHCActivity.showArticle(getBaseActivity(), 360000666497L);
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Toggling in either direction only opens the matching system screen or request; the
        // toggle's real state is set again later by changePermissionSwitch.
        switch (buttonView.getId()) {

            case R.id.requirment_switch_1:
                getBaseActivity().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                break;

            case R.id.requirment_switch_2:
                new LocationPermission(getBaseActivity(), this).requestPermission();
                break;

            case R.id.requirment_switch_3:
                getBaseActivity().startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                break;

            case R.id.requirment_switch_4:
                AppOptimizationUtil.startIntentForAutoStart(getBaseActivity());

                Preferences preferences = new Preferences();
                // The background tracking item counts as enabled once this counter is above zero,
                // so opening the autostart screen once marks it done. For example, a count of 0
                // becomes 1 and the row shows as on at the next refresh.
                preferences.setAutostartScreenCout(preferences.getAutostartScreenCout() + 1);
                break;
        }
    }

    /**
     * Granted and denied both just redraw the location permission row, since its state is read
     * again from the system.
     */
    @Override public void permissionGranted() {
        checkAllPermissions(Permissions.LOCATION_PERMISSION);
    }

    @Override public void permissionDenied() {
        checkAllPermissions(Permissions.LOCATION_PERMISSION);
    }

    /**
     * SERVICE EVENTS
     */

    @ReceiveEvents(name = {"trigger.event.bluetooth.state_changed", "trigger.event.bluetooth.gps_state_changed"})
    private void stateChanged(String event) {
        // The Bluetooth state event refreshes only the Bluetooth row, and the GPS event refreshes
        // only the location services row.
        switch (event) {
            case "trigger.event.bluetooth.state_changed":
                checkAllPermissions(Permissions.BLUETOOTH);
                break;

            case "trigger.event.bluetooth.gps_state_changed":
                checkAllPermissions(Permissions.LOCATION);
                break;
        }
    }

    /**
     * SETTERS
     */

    public void setCallback(OnPermissionStateChanged callback) {
        this.mCallback = callback;
    }

    /**
     * ACTIONS
     */

    public void onBackPressed() {
        // Back press follows the same gated path as tapping close, with the same dialogs.
        onClick(mView.findViewById(R.id.requirements_close));
    }

    /**
     * HELPER
     */

    private void initView(View view) {
        // default listeners
        view.findViewById(R.id.requirements_close).setOnClickListener(this);
        // The close and help buttons get listeners here; the battery item's button gets its
        // listener in changePermissionSwitch.
        view.findViewById(R.id.requirment_permission_5_need_help_button).setOnClickListener(this);

        // hide layouts that are not available or are already enabled
        for (Permissions permission : Permissions.values()) {
            // Rows for items the device lacks, or that are already on, start hidden;
            // checkLayoutsVisibility can show a row again later, but nothing here hides it after
            // that.
            if (!permission.isPermissionAvailable(getContext()) || permission.isPermissionEnable(getContext())) {
                view.findViewById(permission.layoutId()).setVisibility(View.GONE);
            }
        }

        // set app optimization check events if necessary
        changePermissionSwitch(Permissions.BATTERY_OPTIMIZATION);
    }

    /**
     * An empty argument list means all items; for example onStart passes none, so all five are
     * refreshed.
     */
    private void checkAllPermissions(Permissions... permissions) {
        if (permissions.length == 0) {
            permissions = Permissions.values();
        }

        for (Permissions permission : permissions) {
            // The battery item is redrawn 3000 ms after the request, and a newer request cancels
            // any earlier pending one, so only the last request runs.
            if (permission == Permissions.BATTERY_OPTIMIZATION) {
                // Battery optimization state is refreshed after a delay.
                if (mRefreshUiHandler != null) {
                    mRefreshUiHandler.removeCallbacksAndMessages(null);
                }
                mRefreshUiHandler = new Handler();
                mRefreshUiHandler.postDelayed(() -> changePermissionSwitch(permission), 3000);
            } else {
                changePermissionSwitch(permission);
            }
        }
    }

    /**
     * Redraws one item's control from its live state, then reports acceptance and fixes
     * visibility; it is called once for each item checked.
     */
    private void changePermissionSwitch(Permissions permission) {
        View view = mView.findViewById(permission.switchId());
        if (view instanceof SwitchCompat) {
            SwitchCompat switchCompat = (SwitchCompat) view;
            // The listener is removed while the state is set, so setting the toggle in code does
            // not fire onCheckedChanged and open a settings screen.
            switchCompat.setOnCheckedChangeListener(null);
            switchCompat.setChecked(permission.isPermissionEnable(getContext()));
            switchCompat.setOnCheckedChangeListener(this);
        } else if (view instanceof Button) {
            // The battery item is a button instead of a toggle: it is greyed and unclickable once
            // optimizations are ignored, and active otherwise.
            boolean enabled = permission.isPermissionEnable(getContext());
            Button button = (Button) view;
            button.setOnClickListener(this);
            button.setEnabled(!enabled);
            if (enabled) {
                button.setText("Disabled");
                button.setTextColor(ResourceUtils.getColor(R.color.gray));
                button.setBackgroundColor(ResourceUtils.getColor(R.color.light_gray));
            } else {
                button.setText("Disable");
                button.setTextColor(ResourceUtils.getColor(R.color.white));
                button.setBackgroundColor(ResourceUtils.getColor(R.color.colorPrimary));
            }
        }

        // These checks cover every item, not just the one being redrawn, and they run on every
        // redraw, so a full refresh can report the same acceptance up to five times.
        if (mCallback != null && hasRequiredPermissions(getContext())) {
            mCallback.onRequiredPermissionsAccepted();
        }

        if (mCallback != null && hasAllPermissions(getContext())) {
            mCallback.onAllPermissionsAccepted();
        }

        checkLayoutsVisibility(permission);
    }

    /**
     * Items the device does not offer are skipped; for example, with no Bluetooth hardware the
     * BLUETOOTH item cannot make this false.
     */
    public static boolean hasAllPermissions(Context context) {
        for (Permissions permission : Permissions.values()) {
            if (permission.isPermissionAvailable(context) && !permission.isPermissionEnable(context)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only LOCATION, LOCATION_PERMISSION and BLUETOOTH are marked required, so the two
     * optimization items never affect this result.
     */
    public static boolean hasRequiredPermissions(Context context) {
        for (Permissions permission : Permissions.values()) {
            if (permission.isPermissionAvailable(context) && permission.isRequired() && !permission.isPermissionEnable(context)) {
                return false;
            }
        }
        return true;
    }

    /**
     * When there is a host callback, it decides what closing means; otherwise the whole hosting
     * activity is finished.
     */
    private void close() {
        if (mCallback != null) {
            mCallback.onPermissionsDialogClosed();
        } else {
            getBaseActivity().finish();
        }
    }

    /**
     * CALLBACK
     */

    public interface OnPermissionStateChanged {
        void onPermissionsDialogClosed();

        void onRequiredPermissionsAccepted();

        void onAllPermissionsAccepted();
    }

    /**
     * HELPER ENUMS
     */

    private enum Permissions {
        /**
         * Location services switched on in the system; always offered and required.
         */
        LOCATION {
            @Override
            boolean isPermissionEnable(Context context) {
                return ConnectivityUtils.isLocationEnabled(context);
            }

            @Override
            boolean isPermissionAvailable(Context context) {
                return true;
            }

            @Override
            boolean isRequired() {
                return true;
            }

            @Override
            int switchId() {
                return R.id.requirment_switch_1;
            }

            @Override
            int layoutId() {
                return R.id.requirment_permission_1_layout;
            }
        },
        /**
         * Runtime location permission granted to the app; always offered and required.
         */
        LOCATION_PERMISSION {
            @Override
            boolean isPermissionEnable(Context context) {
                return PermissionUtils.hasLocationPermission();
            }

            @Override
            boolean isPermissionAvailable(Context context) {
                return true;
            }

            @Override
            boolean isRequired() {
                return true;
            }

            @Override
            int switchId() {
                return R.id.requirment_switch_2;
            }

            @Override
            int layoutId() {
                return R.id.requirment_permission_2_layout;
            }
        },
        /**
         * Bluetooth radio switched on; offered only when the device has Bluetooth, and required.
         */
        BLUETOOTH {
            @Override
            boolean isPermissionEnable(Context context) {
                return ConnectivityUtils.isBluetoothOn(context);
            }

            @Override
            boolean isPermissionAvailable(Context context) {
                return ConnectivityUtils.isBluetoothAvailable(context);
            }

            @Override
            boolean isRequired() {
                return true;
            }

            @Override
            int switchId() {
                return R.id.requirment_switch_3;
            }

            @Override
            int layoutId() {
                return R.id.requirment_permission_3_layout;
            }
        },
        /**
         * Autostart screen opened at least once, judged by the stored counter; offered only where
         * autostart exists, optional.
         */
        BACKGROUND_TRACKING {
            @Override
            boolean isPermissionEnable(Context context) {
                Preferences preferences = new Preferences();
                return preferences.getAutostartScreenCout() > 0;
            }

            @Override
            boolean isPermissionAvailable(Context context) {
                return AppOptimizationUtil.isAutostartAvailable(context);
            }

            @Override
            boolean isRequired() {
                return false;
            }

            @Override
            int switchId() {
                return R.id.requirment_switch_4;
            }

            @Override
            int layoutId() {
                return R.id.requirment_permission_4_layout;
            }
        },
        /**
         * App exempt from battery optimizations; offered only where that exemption exists,
         * optional, and shown with a button.
         */
        BATTERY_OPTIMIZATION {
            @Override
            boolean isPermissionEnable(Context context) {
                return AppOptimizationUtil.isIgnoringBatteryOptimizations(context);
            }

            @Override
            boolean isPermissionAvailable(Context context) {
                return AppOptimizationUtil.isIgnoringBatteryOptimizationAvailable();
            }

            @Override
            boolean isRequired() {
                return false;
            }

            @Override
            int switchId() {
                return R.id.requirment_switch_5;
            }

            @Override
            int layoutId() {
                return R.id.requirment_permission_5_layout;
            }
        };

        /**
         * True when the item is currently satisfied on the device.
         */
        abstract boolean isPermissionEnable(Context context);

        /**
         * False hides the row at setup and excludes the item from both static checks.
         */
        abstract boolean isPermissionAvailable(Context context);

        abstract boolean isRequired();

        /**
         * View id of the item's toggle or button, which changePermissionSwitch tells apart by its
         * type.
         */
        abstract int switchId();

        abstract int layoutId();
    }

    private void checkLayoutsVisibility(Permissions permission) {
        View layout = mView.findViewById(permission.layoutId());
        // A row is shown again only when it was hidden and its item is available but now off.
        if ((layout.getVisibility() == View.GONE) &&
                (!permission.isPermissionEnable(getContext()) && permission.isPermissionAvailable(getContext()))) {
            layout.setVisibility(View.VISIBLE);
        }

        View locationLayout = mView.findViewById(Permissions.LOCATION.layoutId());
        View locationPermissionLayout = mView.findViewById(Permissions.LOCATION_PERMISSION.layoutId());
        View bluetoothLayout = mView.findViewById(Permissions.BLUETOOTH.layoutId());
        View backgroundLayout = mView.findViewById(Permissions.BACKGROUND_TRACKING.layoutId());
        View subtitle = mView.findViewById(R.id.requirements_subtitle_textview);

        // The subtitle follows the first four rows only; a visible battery optimization row alone
        // leaves it hidden.
        if ((locationLayout.getVisibility() == View.VISIBLE) ||
                (locationPermissionLayout.getVisibility() == View.VISIBLE) ||
                (bluetoothLayout.getVisibility() == View.VISIBLE) ||
                (backgroundLayout.getVisibility() == View.VISIBLE)) {
            subtitle.setVisibility(View.VISIBLE);
        } else {
            subtitle.setVisibility(View.GONE);
        }
    }
}
