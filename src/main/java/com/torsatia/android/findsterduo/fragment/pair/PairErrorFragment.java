/*
 * Shows one pairing failure at a time. showError takes an ErrorEnum value, fills in the image,
 * title and description from it, and sets the action button's label and animation for that kind of
 * error. The enum gives each failure a title, description resource, image resource and report
 * message; the Bluetooth and GPS cases take their title, description and image from ScanError.
 * User actions go back to the host through OnPairErrorDidReceiveActionListener. callback is used
 * without a null check, so setCallback must run before the fragment receives a click, resumes with
 * an error shown, or gets a bus event for a matching error. The fragment also retries by itself
 * when a blocking condition clears: on resume, and on Bluetooth or GPS state events from the
 * droidparts bus.
 */
package com.torsatia.android.findsterduo.fragment.pair;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.provider.Settings;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.activity.TrinityUtilsActivity;
import com.torsatia.android.findsterduo.bluetooth.scan.ScanError;
import com.torsatia.android.findsterduo.fragment.BaseFragment;
import com.torsatia.android.findsterduo.utils.ConnectivityUtils;
import com.torsatia.android.findsterduo.utils.ResourceUtils;

import java.util.ArrayList;

import org.droidparts.annotation.bus.ReceiveEvents;
import org.droidparts.annotation.inject.InjectView;

/**
 * onClick tells the action button and the close button apart by comparing view identity.
 */
public class PairErrorFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Each constant overrides all four abstract methods, so adding a constant means giving it a
     * title, report message, image and description.
     */
    public enum ErrorEnum {
        /**
         * Title, description and image come from the ScanError constant of the same name. Only the
         * report message belongs to this enum.
         */
        BLUETOOTH_OFF {
            @Override
            public String title() {
                return ScanError.BLUETOOTH_OFF.title();
            }

            @Override
            public int descriptionResId() {
                return ScanError.BLUETOOTH_OFF.descriptionResId();
            }

            @Override
            public int imgResId() {
                return ScanError.BLUETOOTH_OFF.imgResId();
            }

            @Override
            public String reportMessage() {
                return ResourceUtils.getString(R.string.report_bt_off);
            }
        },
        GPS_OFF {
            @Override
            public String title() {
                return ScanError.GPS_OFF.title();
            }

            @Override
            public int descriptionResId() {
                return ScanError.GPS_OFF.descriptionResId();
            }

            @Override
            public int imgResId() {
                return ScanError.GPS_OFF.imgResId();
            }

            @Override
            public String reportMessage() {
                return ResourceUtils.getString(R.string.report_gps_off);
            }
        },
        /**
         * Both not-found cases use the same image and report message. They differ only in title
         * and description.
         */
        GUARDIAN_NOT_FOUND {
            @Override
            public String title() {
                return ResourceUtils.getString(R.string.pair_error_guardian_not_found_string);
            }

            @Override
            public String reportMessage() {
                return ResourceUtils.getString(R.string.report_not_found);
            }

            @Override
            public int descriptionResId() {
                return R.string.pair_trinity_guardian_not_found_error;
            }

            @Override
            public int imgResId() {
                return R.drawable.pair_error_not_found;
            }
        },
        PET_NOT_FOUND {
            @Override
            public String title() {
                return ResourceUtils.getString(R.string.pair_error_pet_not_found_string);
            }

            @Override
            public String reportMessage() {
                return ResourceUtils.getString(R.string.report_not_found);
            }

            @Override
            public int descriptionResId() {
                return R.string.pair_trinity_findster_not_found_error;
            }

            @Override
            public int imgResId() {
                return R.drawable.pair_error_not_found;
            }
        },
        PET_DEVICE_UNAVAILABLE {
            @Override
            public String title() {
                return ResourceUtils.getString(R.string.pair_error_device_unavailable_string);
            }

            @Override
            public String reportMessage() {
                return ResourceUtils.getString(R.string.report_unavailable);
            }

            @Override
            public int descriptionResId() {
                return R.string.pair_findster_disconnected;
            }

            @Override
            public int imgResId() {
                return R.drawable.pair_error_pet_unavailable;
            }
        },
        GUARDIAN_DEVICE_UNAVAILABLE {
            @Override
            public String title() {
                return ResourceUtils.getString(R.string.pair_error_device_unavailable_string);
            }

            @Override
            public String reportMessage() {
                return ResourceUtils.getString(R.string.report_unavailable);
            }

            @Override
            public int descriptionResId() {
                return R.string.pair_guardian_disconnected;
            }

            @Override
            public int imgResId() {
                return R.drawable.pair_error_guardian_unavailable;
            }
        },
        PET_ALREADY_PAIRED {
            @Override
            public String title() {
                return ResourceUtils.getString(R.string.pair_error_pet_paired_string);
            }

            @Override
            public String reportMessage() {
                return ResourceUtils.getString(R.string.report_already_paired);
            }

            @Override
            public int descriptionResId() {
                return R.string.pair_error_pet_factory_reset;
            }

            @Override
            public int imgResId() {
                return R.drawable.pair_error_pet_paired;
            }
        },
        GUARDIAN_ALREADY_PAIRED {
            @Override
            public String title() {
                return ResourceUtils.getString(R.string.pair_error_guardian_paired_string);
            }

            @Override
            public String reportMessage() {
                return ResourceUtils.getString(R.string.report_already_paired);
            }

            @Override
            public int descriptionResId() {
                return R.string.pair_error_factory_reset;
            }

            @Override
            public int imgResId() {
                return R.drawable.pair_error_guardian_paired;
            }
        },
        /**
         * animation() casts the background to AnimationDrawable for the charging, Bluetooth and
         * GPS cases. Those image resources must therefore be frame animations, or that cast
         * throws.
         */
        PET_CHARGING {
            @Override
            public String title() {
                return ResourceUtils.getString(R.string.pair_error_device_charging_string);
            }

            @Override
            public String reportMessage() {
                return ResourceUtils.getString(R.string.report_device_charging);
            }

            @Override
            public int descriptionResId() {
                return R.string.pair_trinity_findster_charger_error;
            }

            @Override
            public int imgResId() {
                return R.drawable.charging_pet_animation;
            }
        },
        GUARDIAN_CHARGING {
            @Override
            public String title() {
                return ResourceUtils.getString(R.string.pair_error_device_charging_string);
            }

            @Override
            public String reportMessage() {
                return ResourceUtils.getString(R.string.report_device_charging);
            }

            @Override
            public int descriptionResId() {
                return R.string.pair_trinity_guardian_charger_error;
            }

            @Override
            public int imgResId() {
                return R.drawable.charging_animation;
            }
        };

        abstract String title();

        abstract String reportMessage();

        abstract int imgResId();

        abstract int descriptionResId();
    }

    /**
     * A separate pulsing overlay. It is shown only for the not-found, unavailable and
     * already-paired cases, and hidden again by stopErrorAnimation.
     */
    @InjectView(id = R.id.error_zoom)
    ImageView errorAnimation;

    @InjectView(id = R.id.pair_error_image)
    ImageView errorImage;

    @InjectView(id = R.id.pair_error_title)
    TextView title;

    @InjectView(id = R.id.pair_error_description)
    TextView description;

    @InjectView(id = R.id.pair_error_button, click = true)
    Button button;

    @InjectView(id = R.id.pair_error_close_button, click = true)
    ImageView closeButton;

    private OnPairErrorDidReceiveActionListener callback;

    /**
     * Null until showError runs. Until then, the comparisons in onResume and in the bus handlers
     * are all false, so nothing is retried.
     */
    private ErrorEnum errorName;

    public interface OnPairErrorDidReceiveActionListener {
        void closePairing();

        void retryPair();

        ArrayList<String> getDevicesPairedList();
    }

    @Override
    public String screenName() {
        return null;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.pair_error;
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume runs when the user comes back from the settings screens opened in onClick. If
        // Bluetooth or location is now on, pairing restarts without another tap.
        if (errorName == ErrorEnum.BLUETOOTH_OFF && ConnectivityUtils.isBluetoothOn(getContext())) {
            callback.retryPair();
        } else if (errorName == ErrorEnum.GPS_OFF && ConnectivityUtils.isLocationEnabled(getContext())) {
            callback.retryPair();
        } else if (errorName == ErrorEnum.GUARDIAN_ALREADY_PAIRED ||
                errorName == ErrorEnum.PET_ALREADY_PAIRED) {
            // The already-paired cases retry on every resume without any check, so coming back
            // from the factory-reset screen restarts pairing.
            callback.retryPair();
        }
    }

    @Override
    public boolean trackScreenView() {
        return false;
    }

    @Override
    public void onClick(final View view) {

        if (view == closeButton) {
            callback.closePairing();
        } else if (view == button) {
            switch (errorName) {
                // Opens the system Bluetooth settings. The check on return happens in onResume or
                // in the state-change event, not here.
                case BLUETOOTH_OFF: {
                    final Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                    startActivity(intent);
                }
                break;
                case GPS_OFF: {
                    final Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                }
                break;
                case GUARDIAN_NOT_FOUND:
                case PET_NOT_FOUND:
                case GUARDIAN_DEVICE_UNAVAILABLE:
                case PET_DEVICE_UNAVAILABLE:
                    // For not-found and unavailable devices, the button simply runs pairing again.
                    callback.retryPair();
                    break;
                case PET_ALREADY_PAIRED:
                    // Both already-paired cases open the factory-reset screen with the host's
                    // paired-device list. They differ only in the integer argument passed.
                    TrinityUtilsActivity.startFactoryReset(getContext(), 3, callback.getDevicesPairedList());
                    break;
                case GUARDIAN_ALREADY_PAIRED:
                    TrinityUtilsActivity.startFactoryReset(getContext(), 0, callback.getDevicesPairedList());
                    break;
                case PET_CHARGING:
                case GUARDIAN_CHARGING:
                    // A charging device cannot be paired here, so the button ends the pairing
                    // flow, like the close button.
                    callback.closePairing();
                    break;
            }
        }
    }

    @ReceiveEvents(name = "trigger.event.bluetooth.state_changed")
    public synchronized void bluetoothConnectionStateChanged(final String event, final int state) {
        // Only a change to STATE_ON matters, and only while the Bluetooth-off error is shown.
        // Other states, or other errors, are ignored.
        if (state == BluetoothAdapter.STATE_ON && errorName == ErrorEnum.BLUETOOTH_OFF) {
            callback.retryPair();
        }
    }

    @ReceiveEvents(name = "trigger.event.bluetooth.gps_state_changed")
    private void gps_on(final String event) {
        // This event carries no state, so the location setting is read again before deciding to
        // retry.
        if (ConnectivityUtils.isLocationEnabled(getContext())) {
            if (errorName == ErrorEnum.GPS_OFF) {
                callback.retryPair();
            }
        }
    }

    public void setCallback(final OnPairErrorDidReceiveActionListener value) {
        callback = value;
    }

    public void showError(final ErrorEnum error) {
        // The previous pulse is stopped first, so moving from, say, not-found to charging does not
        // leave the overlay showing.
        stopErrorAnimation();

        errorName = error;

        // The background has to be set before animation() runs, because that method reads the
        // background back to start it.
        errorImage.setBackgroundResource(errorName.imgResId());
        title.setText(errorName.title());
        description.setText(errorName.descriptionResId());
        animation(errorName);
    }

    /**
     * Sets the button label for each kind of error. The settings and charging cases run the
     * image's frame animation, while the device cases start the pulsing overlay.
     */
    private void animation(final ErrorEnum error) {
        AnimationDrawable animationBackground = null;

        switch (error) {
            case GPS_OFF:
            case BLUETOOTH_OFF:
                button.setText(getString(R.string.pair_error_go_to_setting_button));
                animationBackground = (AnimationDrawable) errorImage.getBackground();
                break;
            case GUARDIAN_NOT_FOUND:
            case PET_NOT_FOUND:
            case GUARDIAN_DEVICE_UNAVAILABLE:
            case PET_DEVICE_UNAVAILABLE:
                startErrorAnimation();
                button.setText(getString(R.string.pair_error_try_again_button));
                break;
            case PET_ALREADY_PAIRED:
            case GUARDIAN_ALREADY_PAIRED:
                startErrorAnimation();
                button.setText(getString(R.string.pair_error_factory_reset_button));
                break;
            case PET_CHARGING:
            case GUARDIAN_CHARGING:
                button.setText(getString(R.string.pair_error_got_it_button));
                animationBackground = (AnimationDrawable) errorImage.getBackground();
                break;
        }

        // Null for the cases that use the pulsing overlay instead of a frame animation.
        if (animationBackground != null) {
            animationBackground.start();
        }
    }

    private void startErrorAnimation() {
        errorAnimation.setVisibility(View.VISIBLE);


        ScaleAnimation anim;
        // Scales from 0.8 to 1.5 around the view's centre, because both pivots are 0.5 relative to
        // the view itself. With REVERSE and a 1000 ms duration, it grows for one second and
        // shrinks for one second, a two-second cycle that repeats without end.
        anim = new ScaleAnimation(0.8f, 1.5f, 0.8f, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setDuration(1000);
        errorAnimation.startAnimation(anim);
    }

    private void stopErrorAnimation() {

        // The infinite animation has to be cleared explicitly, or it keeps running on the hidden
        // view.
        errorAnimation.clearAnimation();
        errorAnimation.setVisibility(View.GONE);
    }
}
