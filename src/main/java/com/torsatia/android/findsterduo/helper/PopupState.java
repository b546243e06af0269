/*
 * Describes each dialog the app can show as one enum constant, and each constant answers
 * everything a dialog builder asks for: which of the negative button, positive button and "do not
 * show again" checkbox appear, the title and description, both button labels, and a fixed
 * preferences key string. Text is read through ResourceUtils.getString on every call, so it
 * follows the resources at call time and is not fixed when the constant is created. Some constants
 * build the title or description from the beacon's name with String.format and Locale.US. The rest
 * ignore the beacon, so only those few need a non-null one.
 */
package com.torsatia.android.findsterduo.helper;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.utils.ResourceUtils;

import java.util.Locale;

/**
 * Each constant overrides all eight abstract methods declared at the bottom, so a new constant
 * must supply every one of them. showPositiveButton returns true for all thirteen constants, and
 * only four show the checkbox.
 */
public enum PopupState {

    /**
     * Confirm-style dialog that shows both buttons and the checkbox. Every text comes from its own
     * resource, so the beacon argument is unused.
     */
    START_TRACKING_ALL_PETS {
        @Override
        public boolean showNegativeButton() {
            return true;
        }

        @Override
        public boolean showNotShowAgainCheckBox() {
            return true;
        }

        @Override
        public boolean showPositiveButton() {
            return true;
        }

        @Override
        public String getTitle(Beacon beacon) {
            return ResourceUtils.getString(R.string.start_walk_all_pets_title);
        }

        @Override
        public String getDescription(Beacon beacon) {
            return ResourceUtils.getString(R.string.start_walk_all_pets_description);
        }

        @Override
        public String positiveButtonText() {
            return ResourceUtils.getString(R.string.start_walk_all_pets_positive_option);
        }

        @Override
        public String negativeButtonText() {
            return ResourceUtils.getString(R.string.start_walk_all_pets_negative_option);
        }

        // Key strings do not follow the order of the constants and are not all distinct:
        // prefDialog10 and prefDialog9 each appear on two constants below.
        @Override
        public String getPreferencesKey() {
            return "prefDialog0";
        }
    },
    /**
     * Same layout as START_TRACKING_ALL_PETS, with the stop texts.
     */
    STOP_TRACKING_ALL_PETS {
        @Override
        public boolean showNegativeButton() {
            return true;
        }

        @Override
        public boolean showNotShowAgainCheckBox() {
            return true;
        }

        @Override
        public boolean showPositiveButton() {
            return true;
        }

        @Override
        public String getTitle(Beacon beacon) {
            return ResourceUtils.getString(R.string.stop_walk_all_pets_title);
        }

        @Override
        public String getDescription(Beacon beacon) {
            return ResourceUtils.getString(R.string.stop_walk_all_pets_description);
        }

        @Override
        public String positiveButtonText() {
            return ResourceUtils.getString(R.string.stop_walk_all_pets_positive_option);
        }

        @Override
        public String negativeButtonText() {
            return ResourceUtils.getString(R.string.stop_walk_all_pets_negative_option);
        }

        // FIRMWARE_UPDATE_CANCEL returns this same key, so a caller that stores state under it
        // sees one entry for both dialogs.
        @Override
        public String getPreferencesKey() {
            return "prefDialog10";
        }
    },
    /**
     * Single-button notice: only the positive button appears. negativeButtonText still returns the
     * same label, so a caller that reads it gets a non-null string.
     */
    START_TRACKING_DISTANCE_ERROR {
        @Override
        public boolean showNegativeButton() {
            return false;
        }

        @Override
        public boolean showNotShowAgainCheckBox() {
            return false;
        }

        @Override
        public boolean showPositiveButton() {
            return true;
        }

        @Override
        public String getTitle(Beacon beacon) {
            return ResourceUtils.getString(R.string.start_walk_error_distance_title);
        }

        @Override
        public String getDescription(Beacon beacon) {
            // Fills the description's format arguments with the beacon name, so the beacon must
            // not be null for this constant. Locale.US fixes the formatting locale regardless of
            // the device setting.
            return String.format(Locale.US, ResourceUtils.getString(R.string.start_walk_error_distance_description), beacon.getName());
        }

        @Override
        public String positiveButtonText() {
            return ResourceUtils.getString(R.string.button_got_it);
        }

        @Override
        public String negativeButtonText() {
            return ResourceUtils.getString(R.string.button_got_it);
        }

        @Override
        public String getPreferencesKey() {
            return "prefDialog1";
        }
    },
    /**
     * Same layout as START_TRACKING_DISTANCE_ERROR with its own texts, and it also needs a
     * non-null beacon for the description.
     */
    START_ACTIVITY_DISTANCE_ERROR {
        @Override
        public boolean showNegativeButton() {
            return false;
        }

        @Override
        public boolean showNotShowAgainCheckBox() {
            return false;
        }

        @Override
        public boolean showPositiveButton() {
            return true;
        }

        @Override
        public String getTitle(Beacon beacon) {
            return ResourceUtils.getString(R.string.start_activity_error_distance_title);
        }

        @Override
        public String getDescription(Beacon beacon) {
            return String.format(Locale.US, ResourceUtils.getString(R.string.start_activity_error_distance_description), beacon.getName());
        }

        @Override
        public String positiveButtonText() {
            return ResourceUtils.getString(R.string.button_got_it);
        }

        @Override
        public String negativeButtonText() {
            return ResourceUtils.getString(R.string.button_got_it);
        }

        @Override
        public String getPreferencesKey() {
            // START_TRACKING_CHARGING_ERROR returns this same key.
            return "prefDialog9";
        }
    },
    /**
     * Shows the positive button and the checkbox but no negative button. The beacon name goes into
     * the title, and the description is a plain resource.
     */
    WALK_STOPPED_FINDSTER_TURNED_OFF {

        @Override
        public boolean showNegativeButton() {
            return false;
        }

        @Override
        public boolean showNotShowAgainCheckBox() {
            return true;
        }

        @Override
        public boolean showPositiveButton() {
            return true;
        }

        @Override
        public String getTitle(Beacon beacon) {
            // The beacon must be non-null here because getName is called for the title.
            return String.format(Locale.US, ResourceUtils.getString(R.string.walk_stopped_findster_turned_off_title),
                    beacon.getName());
        }

        @Override
        public String getDescription(Beacon beacon) {
            return ResourceUtils.getString(R.string.walk_stopped_findster_turned_off_description);
        }

        @Override
        public String positiveButtonText() {
            return ResourceUtils.getString(R.string.button_got_it);
        }

        @Override
        public String negativeButtonText() {
            return ResourceUtils.getString(R.string.button_got_it);
        }

        @Override
        public String getPreferencesKey() {
            return "prefDialog7";
        }
    },
    /**
     * Same button layout as WALK_STOPPED_FINDSTER_TURNED_OFF, but both the title and the
     * description read the beacon name.
     */
    WALK_STOPPED_FINDSTER_CHARGING {
        @Override
        public boolean showNegativeButton() {
            return false;
        }

        @Override
        public boolean showNotShowAgainCheckBox() {
            return true;
        }

        @Override
        public boolean showPositiveButton() {
            return true;
        }

        @Override
        public String getTitle(Beacon beacon) {
            return String.format(Locale.US, ResourceUtils.getString(R.string.walk_stopped_findster_charging_title), beacon.getName());
        }

        @Override
        public String getDescription(Beacon beacon) {
            // The name is passed twice so the description's format string can use it in two
            // argument positions. String.format ignores surplus arguments, so a format string with
            // fewer arguments still works.
            return String.format(Locale.US, ResourceUtils.getString(R.string.walk_stopped_findster_charging_description),
                    beacon.getName(), beacon.getName());
        }

        @Override
        public String positiveButtonText() {
            return ResourceUtils.getString(R.string.button_got_it);
        }

        @Override
        public String negativeButtonText() {
            return ResourceUtils.getString(R.string.button_got_it);
        }

        @Override
        public String getPreferencesKey() {
            return "prefDialog8";
        }
    },
    /**
     * Single-button notice whose texts take no beacon data, so a null beacon is fine here.
     */
    START_TRACKING_CHARGING_ERROR {
        @Override
        public boolean showNegativeButton() {
            return false;
        }

        @Override
        public boolean showNotShowAgainCheckBox() {
            return false;
        }

        @Override
        public boolean showPositiveButton() {
            return true;
        }

        @Override
        public String getTitle(Beacon beacon) {
            return ResourceUtils.getString(R.string.start_walk_error_charging_title);
        }

        @Override
        public String getDescription(Beacon beacon) {
            return ResourceUtils.getString(R.string.start_walk_error_charging_description);
        }

        @Override
        public String positiveButtonText() {
            return ResourceUtils.getString(R.string.button_got_it);
        }

        @Override
        public String negativeButtonText() {
            return ResourceUtils.getString(R.string.button_got_it);
        }

        @Override
        public String getPreferencesKey() {
            // Same key as START_ACTIVITY_DISTANCE_ERROR.
            return "prefDialog9";
        }
    },
    /**
     * Both buttons appear, without the checkbox.
     */
    FIRMWARE_UPDATE_CANCEL {
        @Override
        public boolean showNegativeButton() {
            return true;
        }

        @Override
        public boolean showNotShowAgainCheckBox() {
            return false;
        }

        @Override
        public boolean showPositiveButton() {
            return true;
        }

        @Override
        public String getTitle(Beacon beacon) {
            return ResourceUtils.getString(R.string.dfu_cancel_title);
        }

        @Override
        public String getDescription(Beacon beacon) {
            return ResourceUtils.getString(R.string.dfu_cancel_description);
        }

        // The positive slot carries the button_no string and the negative slot carries button_yes.
        // A caller that wires the positive button therefore gets the "no" label.
        @Override
        public String positiveButtonText() {
            return ResourceUtils.getString(R.string.button_no);
        }

        @Override
        public String negativeButtonText() {
            return ResourceUtils.getString(R.string.button_yes);
        }

        @Override
        public String getPreferencesKey() {
            return "prefDialog10";
        }
    },
    /**
     * Two-button dialog without the checkbox. All four texts are fixed resources, and the beacon
     * is unused.
     */
    LEADERBOARD_PERMISSION {
        @Override
        public boolean showNegativeButton() {
            return true;
        }

        @Override
        public boolean showNotShowAgainCheckBox() {
            return false;
        }

        @Override
        public boolean showPositiveButton() {
            return true;
        }

        @Override
        public String getTitle(Beacon beacon) {
            return ResourceUtils.getString(R.string.leaderboard_permission_title);
        }

        @Override
        public String getDescription(Beacon beacon) {
            return ResourceUtils.getString(R.string.leaderboard_permission_description);
        }

        @Override
        public String positiveButtonText() {
            return ResourceUtils.getString(R.string.leaderboard_permission_positive_action);
        }

        @Override
        public String negativeButtonText() {
            return ResourceUtils.getString(R.string.leaderboard_permission_negative_action);
        }

        @Override
        public String getPreferencesKey() {
            return "prefDialog11";
        }
    },
    /**
     * Single-button notice with fixed texts. STOP_TRACKING_GPS_OFF_ERROR below has the same layout
     * and a different key.
     */
    START_TRACKING_GPS_OFF_ERROR {
        @Override
        public boolean showNegativeButton() {
            return false;
        }

        @Override
        public boolean showNotShowAgainCheckBox() {
            return false;
        }

        @Override
        public boolean showPositiveButton() {
            return true;
        }

        @Override
        public String getTitle(Beacon beacon) {
            return ResourceUtils.getString(R.string.start_tracking_gps_error_title);
        }

        @Override
        public String getDescription(Beacon beacon) {
            return ResourceUtils.getString(R.string.start_tracking_gps_error_description);
        }

        @Override
        public String positiveButtonText() {
            return ResourceUtils.getString(R.string.button_got_it);
        }

        @Override
        public String negativeButtonText() {
            return ResourceUtils.getString(R.string.button_got_it);
        }

        @Override
        public String getPreferencesKey() {
            return "prefDialog12";
        }
    },
    STOP_TRACKING_GPS_OFF_ERROR {
        @Override
        public boolean showNegativeButton() {
            return false;
        }

        @Override
        public boolean showNotShowAgainCheckBox() {
            return false;
        }

        @Override
        public boolean showPositiveButton() {
            return true;
        }

        @Override
        public String getTitle(Beacon beacon) {
            return ResourceUtils.getString(R.string.stop_tracking_gps_error_title);
        }

        @Override
        public String getDescription(Beacon beacon) {
            return ResourceUtils.getString(R.string.stop_tracking_gps_error_description);
        }

        @Override
        public String positiveButtonText() {
            return ResourceUtils.getString(R.string.button_got_it);
        }

        @Override
        public String negativeButtonText() {
            return ResourceUtils.getString(R.string.button_got_it);
        }

        @Override
        public String getPreferencesKey() {
            return "prefDialog13";
        }
    },
    /**
     * Only the positive button is shown. Unlike the other single-button constants,
     * negativeButtonText returns null here.
     */
    REQUIRED_PERMISSIONS_NOT_ENABLE_ERROR {
        @Override
        public boolean showNegativeButton() {
            return false;
        }

        @Override
        public boolean showNotShowAgainCheckBox() {
            return false;
        }

        @Override
        public boolean showPositiveButton() {
            return true;
        }

        @Override
        public String getTitle(Beacon beacon) {
            return ResourceUtils.getString(R.string.permissions_required_not_enable_error_title);
        }

        @Override
        public String getDescription(Beacon beacon) {
            return ResourceUtils.getString(R.string.permissions_required_not_enable_error_description);
        }

        @Override
        public String positiveButtonText() {
            return ResourceUtils.getString(R.string.permissions_required_not_enable_error_positive_button);
        }

        // showNegativeButton is false for this constant, so callers should check it before reading
        // this label.
        @Override
        public String negativeButtonText() {
            return null;
        }

        @Override
        public String getPreferencesKey() {
            return "prefDialog14";
        }
    },
    /**
     * Two-button form of the permissions error, with its own text for each button.
     */
    ALL_PERMISSIONS_NOT_ENABLE_ERROR {
        @Override
        public boolean showNegativeButton() {
            return true;
        }

        @Override
        public boolean showNotShowAgainCheckBox() {
            return false;
        }

        @Override
        public boolean showPositiveButton() {
            return true;
        }

        @Override
        public String getTitle(Beacon beacon) {
            return ResourceUtils.getString(R.string.permissions_all_not_enable_error_title);
        }

        @Override
        public String getDescription(Beacon beacon) {
            return ResourceUtils.getString(R.string.permissions_all_not_enable_error_description);
        }

        @Override
        public String positiveButtonText() {
            return ResourceUtils.getString(R.string.permissions_all_not_enable_error_positive_button);
        }

        @Override
        public String negativeButtonText() {
            return ResourceUtils.getString(R.string.permissions_all_not_enable_error_negative_button);
        }

        @Override
        public String getPreferencesKey() {
            return "prefDialog15";
        }
    };

    /**
     * Whether the dialog shows a negative button. When this is false, negativeButtonText may be a
     * repeated label or null.
     */
    public abstract boolean showNegativeButton();

    /**
     * Whether a "do not show again" checkbox appears. It is true only for the two all-pets dialogs
     * and the two walk-stopped dialogs.
     */
    public abstract boolean showNotShowAgainCheckBox();

    /**
     * True for every constant.
     */
    public abstract boolean showPositiveButton();

    /**
     * Title text. Only the two walk-stopped constants read the beacon, calling getName on it.
     */
    public abstract String getTitle(Beacon beacon);

    /**
     * Description text. The two distance errors and WALK_STOPPED_FINDSTER_CHARGING read the beacon
     * name; the rest ignore the argument.
     */
    public abstract String getDescription(Beacon beacon);

    /**
     * Label for the positive button, looked up afresh on each call.
     */
    public abstract String positiveButtonText();

    /**
     * Label for the negative button. Single-button constants still return a label, except
     * REQUIRED_PERMISSIONS_NOT_ENABLE_ERROR, which returns null.
     */
    public abstract String negativeButtonText();

    /**
     * Fixed key string per constant. Keys are not unique across constants, as noted on the shared
     * ones above.
     */
    public abstract String getPreferencesKey();

}
