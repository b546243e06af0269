/*
 * Builds the account settings screen: on view creation it reads each stored setting from a fresh
 * Preferences object into the labels and switches, and only then attaches the change listeners, so
 * showing the initial state never writes it back. Taps on the injected rows all route to onClick,
 * which opens single-choice dialogs for map type and units, the reminder time picker, other
 * settings activities, or the sign-out confirmation. Switch changes and dialog picks write
 * straight to Preferences, and some also act at once on the beacon controller or the reminder job.
 * The home location row is rebuilt on every onStart, and RestClient is asked to sync preferences
 * when the view is destroyed.
 */
package com.torsatia.android.findsterduo.fragment.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.activity.EditAccountActivity;
import com.torsatia.android.findsterduo.activity.HomeLocationActivity;
import com.torsatia.android.findsterduo.activity.NotificationsConfigActivity;
import com.torsatia.android.findsterduo.activity.OfflineRegionActivity;
import com.torsatia.android.findsterduo.controller.BluetoothMainController;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.fragment.BaseFragment;
import com.torsatia.android.findsterduo.jobs.ReminderJob;
import com.torsatia.android.findsterduo.manager.AccountManager;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;
import com.torsatia.android.findsterduo.network.RestClient;
import com.torsatia.android.findsterduo.utils.AppOptimizationUtil;
import com.torsatia.android.findsterduo.utils.DateUtils;
import com.torsatia.android.findsterduo.utils.NotificationType;
import com.torsatia.android.findsterduo.utils.Preferences;
import com.torsatia.android.findsterduo.utils.ResourceUtils;
import com.torsatia.android.findsterduo.utils.ShowDialogUtil;
import com.torsatia.android.findsterduo.utils.VersionUtils;
import com.jzxiang.pickerview.TimePickerDialog;
import com.jzxiang.pickerview.data.Type;
import com.jzxiang.pickerview.listener.OnDateSetListener;

import java.util.List;

import org.droidparts.Injector;
import org.droidparts.annotation.inject.InjectView;

public class AccountPreferencesFragment extends BaseFragment implements View.OnClickListener, OnDateSetListener {

    /**
     * With click set, the injector also makes this fragment the click listener of the view, which
     * is why onClick tells rows apart by comparing the view against these fields; a view injected
     * without it, such as a switch, never reaches onClick.
     */
    @InjectView(id = R.id.account_map_type, click = true)
    LinearLayout mMapType;
    @InjectView(id = R.id.account_unit_distance, click = true)
    LinearLayout mUnitDistance;
    @InjectView(id = R.id.account_unit_weight, click = true)
    LinearLayout mUnitWeight;

    @InjectView(id = R.id.account_edit_profile, click = true)
    RelativeLayout mEditProfile;
    @InjectView(id = R.id.account_change_password, click = true)
    RelativeLayout mChangePassword;
    @InjectView(id = R.id.account_notifications, click = true)
    RelativeLayout mNotifications;
    @InjectView(id = R.id.account_notifications_reminder, click = true)
    RelativeLayout mReminderLayout;
    @InjectView(id = R.id.account_map_offline_regions, click = true)
    RelativeLayout mMapOfflineRegions;

    @InjectView(id = R.id.account_map_type_description)
    TextView mMapTypeDescription;
    @InjectView(id = R.id.account_unit_distance_description)
    TextView mUnitDistanceDescription;
    @InjectView(id = R.id.account_unit_weight_description)
    TextView mUnitWeightDescription;

    @InjectView(id = R.id.account_power_saving_switch)
    SwitchCompat mPowerSavingSwitch;
    @InjectView(id = R.id.account_daily_reminder_switch)
    SwitchCompat mDailyReminderSwitch;
    @InjectView(id = R.id.account_achievements_switch)
    SwitchCompat mAchievementsSwitch;
    /**
     * This button comes from the rey material widget library rather than android.widget.Button,
     * hence the fully qualified type.
     */
    @InjectView(click = true, id = R.id.account_sign_out)
    com.rey.material.widget.Button mSignOut;
    @InjectView(click = true, id = R.id.account_low_power_info_image)
    ImageView mLowPowerInfoImageView;
    /**
     * Shown only when the user owns beacons but none passes the firmware check in initLowPowerUi;
     * tapping it shows the error explanation.
     */
    @InjectView(click = true, id = R.id.account_low_power_button)
    Button mLowPowerEnableErrorButton;

    @InjectView(id = R.id.account_general_home_location, click = true)
    RelativeLayout mHomeLocation;
    @InjectView(id = R.id.account_general_home_location_switch)
    SwitchCompat mHomeLocationSwitch;
    @InjectView(id = R.id.account_general_home_location_title)
    TextView mHomeLocationButtonTitle;
    @InjectView(id = R.id.account_general_home_location_enable_layout)
    RelativeLayout mHomeLocationSwitchLayout;
    @InjectView(id = R.id.account_low_power_switch)
    SwitchCompat mLowPowerSwitch;
    @InjectView(id = R.id.account_daily_reminder_time_picker)
    TextView mReminderTimeTextView;
    @InjectView(id = R.id.account_general_battery_optimization, click = true)
    RelativeLayout mBatteryOptimizationLayout;
    @InjectView(id = R.id.account_general_autostart, click = true)
    RelativeLayout mAutoStartLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base call runs first, and the method later returns mView, which this class never
        // assigns, so the injected fields read below belong to the view created by that call.
        super.onCreateView(inflater, container, savedInstanceState);
        // One Preferences instance is shared by every listener created below, each of which
        // captures it as final.
        final Preferences preferences = new Preferences();

        // Each label shows the enum's toString; the dialogs in onClick update the same labels when
        // a new value is picked.
        mMapTypeDescription.setText(preferences.getMapType().toString());
        mUnitDistanceDescription.setText(preferences.getDistanceUnit().toString());
        mUnitWeightDescription.setText(preferences.getWeightUnit().toString());

        // Power saving is the inverse of CROWDED: a CROWDED environment shows the switch off, and
        // any other stored environment shows it on.
        if (preferences.getMapEnvironment() == Preferences.Environment.CROWDED) {
            mPowerSavingSwitch.setChecked(false);
        } else {
            mPowerSavingSwitch.setChecked(true);
        }

        // The reminder time row is visible only while the daily reminder is enabled, so the time
        // picker can't be opened with the reminder off.
        if (preferences.isNotificationDailyReminderEnable()) {
            mReminderLayout.setVisibility(View.VISIBLE);
        } else {
            mReminderLayout.setVisibility(View.GONE);
        }

        // Fills the time label, e.g. a stored time whose hour and minute are 7 and 5 shows as
        // 07:05.
        setDailyReminderTime(preferences.getDailyReminderTime());

        // Attached after setChecked above so the initial state does not call setPowerSavingMode;
        // on maps to CITY and off to CROWDED, and each toggle changes the beacon controller's
        // environment as well as the stored value.
        mPowerSavingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    setPowerSavingMode(Preferences.Environment.CITY);
                } else {
                    setPowerSavingMode(Preferences.Environment.CROWDED);
                }
            }
        });
        // Checked before its listener is set, so restoring the stored state neither reschedules
        // nor cancels the job.
        mDailyReminderSwitch.setChecked(preferences.isNotificationDailyReminderEnable());
        mDailyReminderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.setNotificationDailyReminder(isChecked);
                // Turning on reschedules the reminder job and reveals the time row; turning off
                // cancels the job and hides the row, keeping both in step with the stored flag.
                if (isChecked) {
                    ReminderJob.rescheduleJob();
                    mReminderLayout.setVisibility(View.VISIBLE);
                } else {
                    ReminderJob.cancelJob();
                    mReminderLayout.setVisibility(View.GONE);
                }
            }
        });
        mAchievementsSwitch.setChecked(preferences.isNotificationEnabled(NotificationType.ACHIEVEMENTS));
        mAchievementsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Writes only the ACHIEVEMENTS notification flag, immediately on each toggle.
                preferences.setNotificationEnabled(NotificationType.ACHIEVEMENTS, isChecked);
            }
        });

        // Given the shared preferences object so its switch listener writes to the same instance.
        initLowPowerUi(preferences);

        // The autostart row is hidden unless AppOptimizationUtil reports autostart settings as
        // available for this context.
        mAutoStartLayout.setVisibility(AppOptimizationUtil.isAutostartAvailable(getContext()) ? View.VISIBLE : View.GONE);
        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebuilt on every start, not only on creation, so the title and switch row reflect a home
        // location set in HomeLocationActivity once the user comes back.
        setHomeLocationUi();
    }

    @Override
    public void onDestroyView() {
        // Every setting on this screen is written locally as it changes, so a single
        // syncPreferences request when the view is destroyed covers all changes made here.
        RestClient.instance().syncPreferences();
        super.onDestroyView();
    }

    @Override
    public String screenName() {
        return ResourceUtils.getString(R.string.account_preferences);
    }

    @Override
    public void onClick(View view) {
        // A fresh Preferences per click; the dialog callbacks below capture this instance.
        final Preferences mPrefences = new Preferences();

        // The preselected item is the stored value's ordinal and the picked index is mapped back
        // through values(), so names() must list entries in declaration order; e.g. with the
        // second map type stored, item 1 starts checked and picking item 0 stores values()[0].
        if (view == mMapType) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("Map Type")
                    .setSingleChoiceItems(Preferences.MapType.names(), mPrefences.getMapType().ordinal(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Preferences.MapType type = Preferences.MapType.values()[i];
                            mMapTypeDescription.setText(type.toString());
                            mPrefences.setMapType(type);
                            // Closes the dialog right after the pick, so one tap both saves and
                            // dismisses; Cancel leaves the stored value untouched.
                            dialogInterface.cancel();
                        }
                    })
                    .setNegativeButton("Cancel", null)
                    .create()
                    .show();

        } else if (view == mUnitDistance) {
            // Same ordinal-to-index mapping as the map type dialog, for the distance unit.
            new AlertDialog.Builder(getActivity())
                    .setTitle("Distance Units")
                    .setSingleChoiceItems(Preferences.DistanceUnit.names(), mPrefences.getDistanceUnit().ordinal(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Preferences.DistanceUnit unit = Preferences.DistanceUnit.values()[i];
                            mUnitDistanceDescription.setText(unit.toString());
                            mPrefences.setDistanceUnit(unit);
                            dialogInterface.cancel();
                        }
                    })
                    .setNegativeButton("Cancel", null)
                    .create()
                    .show();

        } else if (view == mUnitWeight) {
            // Same ordinal-to-index mapping again, for the weight unit.
            new AlertDialog.Builder(getActivity())
                    .setTitle("Weight Units")
                    .setSingleChoiceItems(Preferences.WeightUnit.names(), mPrefences.getWeightUnit().ordinal(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Preferences.WeightUnit unit = Preferences.WeightUnit.values()[i];
                            mUnitWeightDescription.setText(unit.toString());
                            mPrefences.setWeightUnit(unit);
                            dialogInterface.cancel();
                        }
                    })
                    .setNegativeButton("Cancel", null)
                    .create()
                    .show();

        } else if (view == mEditProfile) {
            // Profile and password edits both open EditAccountActivity; the boolean extra tells it
            // which mode to show.
            Intent intent = new Intent(getActivity(), EditAccountActivity.class);
            intent.putExtra("extra_change_account", true);
            startActivity(intent);
        } else if (view == mChangePassword) {
            Intent intent = new Intent(getActivity(), EditAccountActivity.class);
            intent.putExtra("extra_change_password", true);
            startActivity(intent);
        } else if (view == mNotifications) {
            startActivity(new Intent(getActivity(), NotificationsConfigActivity.class));
        } else if (view == mSignOut) {
            signOut();
        } else if (view == mReminderLayout) {
            // Results come back through onDateSet because this fragment is the callback; the
            // wheels start at the stored reminder time, show only hours and minutes, and are
            // cyclic so they wrap around.
            TimePickerDialog dialog = new TimePickerDialog.Builder()
                    .setCallBack(this)
                    .setCancelStringId("Cancel")
                    .setSureStringId("Change")
                    .setTitleStringId("Time")
                    .setHourText(" h")
                    .setMinuteText(" min")
                    .setCyclic(true)
                    .setWheelItemTextSize(16)
                    .setCurrentMillseconds(mPrefences.getDailyReminderTime())
                    .setType(Type.HOURS_MINS)
                    .setThemeColor(ResourceUtils.getColor(R.color.colorPrimary))
                    .build();
            // Shown through the child fragment manager, which ties the dialog to this fragment.
            dialog.show(getChildFragmentManager(), "hour_minute");
        } else if (view == mMapOfflineRegions) {
            OfflineRegionActivity.start(mActivity);
        } else if (view == mLowPowerInfoImageView) {
            // The info icon and the error button both show a plain OK dialog under the same title;
            // only the message differs.
            ShowDialogUtil.showOkDialog(mActivity, R.string.low_power_mode, R.string.low_power_mode_description,R.string.button_got_it);
        } else if (view == mLowPowerEnableErrorButton) {
            ShowDialogUtil.showOkDialog(mActivity, R.string.low_power_mode, R.string.low_power_mode_settings_change_fw_error,R.string.button_got_it);
        } else if (view == mHomeLocation) {
            HomeLocationActivity.start(mActivity, true);
        } else if (view == mBatteryOptimizationLayout) {
            // The battery optimization and autostart rows hand off to AppOptimizationUtil, which
            // starts the matching settings intent from the activity.
            AppOptimizationUtil.startIntentForBatteryOptimization(getActivity());
        } else if (view == mAutoStartLayout) {
            AppOptimizationUtil.startIntentForAutoStart(getActivity());
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.account_settings;
    }

    /**
     * Applies the environment to the beacon controller first and then stores it, so the live
     * controller and the saved value agree.
     */
    private void setPowerSavingMode(Preferences.Environment env) {
        BluetoothMainController.instance().getBeaconController().changeEnvironment(env, null);
        new Preferences().setMapEnvironment(env);
    }

    private void setDailyReminderTime(long time) {
        // Index 0 is read as the hour and index 1 as the minute; %02d pads each, so 9 and 0 give
        // 09:00.
        long[] hourMin = DateUtils.getHourMinFromTime(time);
        mReminderTimeTextView.setText(String.format("%02d:%02d", hourMin[0], hourMin[1]));
    }

    private void initLowPowerUi(final Preferences preferences) {
        // Only beacons owned by the current user count toward low power mode.
        List<Beacon> ownedBeacons = Injector.getDependency(getContext(), BeaconDataManager.class).getBeaconsOwnedByMe();
        // With no owned beacons the switch is disabled, never checked or wired, and the error
        // button is hidden.
        if (ownedBeacons.isEmpty()) {
            mLowPowerSwitch.setEnabled(false);
            mLowPowerEnableErrorButton.setVisibility(View.GONE);
            return;
        }
        // Low power mode needs at least one owned beacon with firmware 1.3.0 or newer
        boolean fwSufficient = false;
        for (Beacon beacon : ownedBeacons) {
            // A compareVersion result of zero or more means the firmware equals or passes the
            // threshold; one such beacon is enough, so the loop stops at the first.
            if (VersionUtils.compareVersion(beacon.getFwVersion(), "1.3.0") >= 0) {
                fwSufficient = true;
                break;
            }
        }
        // The switch stays enabled even when no beacon qualifies; the visible error button is the
        // only signal.
        mLowPowerEnableErrorButton.setVisibility(fwSufficient ? View.GONE : View.VISIBLE);
        // Only ALWAYS_ENABLE shows as on; any other stored mode shows off and is replaced by
        // ALWAYS_ENABLE or ALWAYS_DISABLE on the first toggle.
        mLowPowerSwitch.setChecked(preferences.getLowPowerMode() == Preferences.LowPowerMode.ALWAYS_ENABLE);
        mLowPowerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                preferences.setLowPower(b ? Preferences.LowPowerMode.ALWAYS_ENABLE : Preferences.LowPowerMode.ALWAYS_DISABLE);
            }
        });
    }

    private void setHomeLocationUi() {
        final Preferences preferences = new Preferences();
        // With a home location saved the title offers editing and the enable switch row appears;
        // without one the switch row is hidden and the title carries a warning icon.
        if (preferences.hasHomeLocationSet()) {
            mHomeLocationButtonTitle.setText(R.string.home_location_edit);
            // Clears a warning icon that an earlier onStart may have set while no location
            // existed.
            mHomeLocationButtonTitle.setCompoundDrawables(null, null, null, null);
            mHomeLocationSwitchLayout.setVisibility(View.VISIBLE);
        } else {
            mHomeLocationSwitchLayout.setVisibility(View.GONE);
            Drawable warning = ResourceUtils.getDrawable(R.drawable.ic_warning);
            // setCompoundDrawables draws with the drawable's own bounds, so they are set here to a
            // 60 by 60 pixel box; left unset, the icon would have empty bounds and not appear.
            warning.setBounds(0, 0, 60, 60);
            mHomeLocationButtonTitle.setText(R.string.home_location_setup);
            mHomeLocationButtonTitle.setCompoundDrawables(null, null, warning, null);
        }
        // Checked before the new listener is attached; each toggle then writes to this call's
        // Preferences object.
        mHomeLocationSwitch.setChecked(preferences.isHomeLocationEnable());
        mHomeLocationSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> preferences.setHomeLocationEnable(isChecked));
    }

    private void signOut() {
        // Sign-out needs confirmation: only the positive button invalidates the auth token, while
        // the negative one just closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(ResourceUtils.getString(R.string.sign_out_title));
        builder.setMessage(ResourceUtils.getString(R.string.sign_out_message));
        builder.setPositiveButton(ResourceUtils.getString(R.string.sign_out_positive_action), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // The string argument goes to AccountManager.invalidateAuthToken as is; whatever
                // follows the sign-out is left to that manager.
                Injector.getDependency(getActivity(), AccountManager.class).invalidateAuthToken("trigger.event.logout");
            }
        });
        builder.setNegativeButton(ResourceUtils.getString(R.string.sign_out_negative_action), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    @Override
    public void onDateSet(TimePickerDialog timePickerDialog, long millseconds) {
        // Updates the label, stores the picked time, then reschedules the job after the store; the
        // picker is reachable only while the reminder is enabled, so this reschedule matches the
        // switch state.
        setDailyReminderTime(millseconds);
        new Preferences().setDailyReminderTime(millseconds);
        ReminderJob.rescheduleJob();
    }

    @Override
    public boolean trackScreenView() {
        // Returns false for this screen's screen-view tracking flag.
        return false;
    }
}
