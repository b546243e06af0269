/*
 * A step-by-step pairing screen that walks the user through adding a tracker device, using a
 * ViewFlipper for its pages and one shared action button whose effect depends on page_index. It
 * opens on a hub-connection page when no hub is connected, otherwise on the power-on page. Moving
 * to the press-button page starts a scan, whose found, not-found and error callbacks post page
 * changes to the UI thread. The found Beacon in new_beacon is shared state that name edits, colour
 * choice and image picking write into, until the user confirms and it is saved and its LED colour
 * sent. Bluetooth connection events switch between the connection and power-on pages only while no
 * beacon has been found.
 */
package com.torsatia.android.findsterduo.fragment.pair;

import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AlertDialog;

import cat.ppicas.customtypeface.CustomTypeface;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.activity.HelpActivity;
import com.torsatia.android.findsterduo.activity.PairActivity;
import com.torsatia.android.findsterduo.analytics.AnalyticsTrackers;
import com.torsatia.android.findsterduo.bluetooth.gatt.GattManager;
import com.torsatia.android.findsterduo.controller.BluetoothMainController;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.fragment.BaseFragment;
import com.torsatia.android.findsterduo.fragment.dialog.ColorChooserDialog;
import com.torsatia.android.findsterduo.helper.easyimage.EasyImage;
import com.torsatia.android.findsterduo.interfaces.OnImagePickedListener;
import com.torsatia.android.findsterduo.logging.Log;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;
import com.torsatia.android.findsterduo.manager.HubDataManager;
import com.torsatia.android.findsterduo.ui.widget.CircularImageView;
import com.torsatia.android.findsterduo.ui.widget.LinkedTextView;
import com.torsatia.android.findsterduo.utils.ColorUtils;
import com.torsatia.android.findsterduo.utils.ResourceUtils;
import com.torsatia.android.findsterduo.utils.ScanFindster;
import com.torsatia.android.findsterduo.utils.ShowDialogUtil;
import com.mklimek.frameviedoview.FrameVideoView;
import com.mklimek.frameviedoview.FrameVideoViewListener;
import com.rey.material.widget.Button;
import com.rey.material.widget.EditText;
import com.squareup.picasso.Picasso;

import java.io.File;

import org.droidparts.Injector;
import org.droidparts.annotation.bus.ReceiveEvents;
import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.annotation.inject.InjectView;

/**
 * One object receives every event the screen needs: colour-dialog results, clicks, video
 * completion, scan results, name-field edits and image-picker results.
 */
public class PairFindsterFragment extends BaseFragment implements ColorChooserDialog.Callback, View.OnClickListener,
        MediaPlayer.OnCompletionListener, ScanFindster.OnFindsterResult, TextWatcher,
        OnImagePickedListener {

    /**
     * Used only in updateBeaconData, to persist the confirmed beacon.
     */
    @InjectDependency
    BeaconDataManager mBeaconDataManager;

    /**
     * Shows children 0 to 4. The page constants below are logical states, not child indexes, and
     * showView does the mapping.
     */
    @InjectView(id = R.id.pair_findster_viewflipper)
    ViewFlipper mViewFlipper;

    /**
     * The single action button. Its label is set by showView and its effect is chosen in onClick
     * from page_index.
     */
    @InjectView(id = R.id.pair_findster_button, click = true)
    Button mButton;

    @InjectView(id = R.id.pair_findster_title)
    TextSwitcher mPairTitle;

    @InjectView(id = R.id.pair_findster_description)
    TextSwitcher mPairDescription;

    /**
     * showView gives this view a different raw-resource clip for each instruction page.
     */
    @InjectView(id = R.id.pair_findster_video)
    FrameVideoView mPairVideo;

    @InjectView(id = R.id.pair_findster_profile_image, click = true)
    CircularImageView mProfileImage;

    @InjectView(id = R.id.pair_findster_profile_name)
    EditText mProfileName;

    @InjectView(id = R.id.pair_findster_profile_color)
    ImageView mProfileColor;

    /**
     * Filled by the scan callbacks just before they switch to the error page.
     */
    @InjectView(id = R.id.pair_findster_error_description)
    LinkedTextView mErrorDescription;

    @InjectView(id = R.id.pair_findster_color_action, click = true)
    Button mSelectColorAction;

    /**
     * Both help views open the same help screen from onClick.
     */
    @InjectView(id = R.id.pair_findster_help, click = true)
    TextView mHelp;

    @InjectView(id = R.id.pair_findster_help1, click = true)
    ImageButton mHelp1;

    /**
     * POWER_ON_PAGE and PRESS_BUTTON_PAGE share flipper child 1. The other pages map to children
     * 0, 2, 3 and 4.
     */
    private static final int PARENT_CONNECTION_PAGE = 0;
    private static final int POWER_ON_PAGE = 1;
    private static final int PRESS_BUTTON_PAGE = 2;
    private static final int EDIT_PROFILE_PAGE = 3;
    private static final int SUCCESS_PAGE = 4;
    private static final int ERROR_PAGE = 5;

    private ScanFindster scanFindster;
    /**
     * Written only by showView, and only after it has handled a known index. The initial value is
     * always overwritten in onCreateView.
     */
    private volatile int page_index = POWER_ON_PAGE;
    /**
     * Stays null until onFindsterFound runs. While it is non-null, connection events are ignored
     * and edits to the form are copied into it.
     */
    private Beacon new_beacon = null;


    @Override
    protected int getLayoutId() {
        return R.layout.pair_findster;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The same two Animation objects are shared by the flipper and both switchers, so all
        // three slide in the same direction.
        Animation anim_in = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_right);
        Animation anim_out = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_left);

        mViewFlipper.setInAnimation(anim_in);
        mViewFlipper.setOutAnimation(anim_out);

        mPairTitle.setInAnimation(anim_in);
        mPairTitle.setOutAnimation(anim_out);

        mPairDescription.setInAnimation(anim_in);
        mPairDescription.setOutAnimation(anim_out);

        mProfileName.addTextChangedListener(this);

        // A TextSwitcher builds its two child TextViews through its factory. Both factories are
        // therefore set before showView below first calls setText.
        mPairTitle.setFactory(new ViewSwitcher.ViewFactory() {
            public View makeView() {
                TextView myText = new TextView(getContext());
                myText.setGravity(Gravity.CENTER);
                myText.setTextSize(22.0F);
                myText.setTextColor(ResourceUtils.getColor(R.color.colorPrimary));
                myText.setTypeface(CustomTypeface.getInstance().getTypeface("avenir_next"));
                return myText;
            }
        });

        mPairDescription.setFactory(new ViewSwitcher.ViewFactory() {
            public View makeView() {
                TextView myText = new TextView(getContext());
                myText.setGravity(Gravity.CENTER);
                myText.setTextSize(16.0F);
                myText.setTextColor(ResourceUtils.getColor(R.color.colorAccent));
                myText.setTypeface(CustomTypeface.getInstance().getTypeface("avenir_next"));
                return myText;
            }
        });

        // Playback starts as soon as a clip is prepared. No one has to call start for each page.
        mPairVideo.setFrameVideoViewListener(new FrameVideoViewListener() {
            @Override
            public void mediaPlayerPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.start();
            }

            @Override
            public void mediaPlayerPrepareFailed(MediaPlayer mediaPlayer, String errorMessage) {

            }
        });

        // set default color
        int[] colors = ResourceUtils.getColorArray(R.array.device_colors);
        // The swatch starts on the first entry of device_colors. The cast assumes the swatch
        // background is a GradientDrawable.
        GradientDrawable gradient = (GradientDrawable) mProfileColor.getBackground();
        gradient.setColor(colors[0]);

        // Scan results come back to this fragment. The scan itself only starts when the
        // press-button page is shown.
        scanFindster = new ScanFindster(this);

        HubDataManager hubDataManager = Injector.getDependency(getContext(), HubDataManager.class);

        // Without a connected hub the flow cannot go on, so the user sees the connection page,
        // whose button just closes the screen.
        if (hubDataManager.getConnectedHub() == null) {
            page_index = PARENT_CONNECTION_PAGE;
        } else {
            page_index = POWER_ON_PAGE;
        }

        showView(page_index);

        // Set up here and cleared in onDestroyView, so the two calls stay paired with the view's
        // lifetime.
        EasyImage.configuration(getContext());

        return mView;
    }

    @Override
    public void onDestroyView() {
        // Stops the scan, so its result callbacks no longer try to update views that are being
        // torn down.
        if (scanFindster != null)
            scanFindster.stopScan();
        EasyImage.clearConfiguration(getContext());
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // For example, NEXT on the power-on page goes to the press-button page and starts
        // scanning. TRY AGAIN on the error page returns to the power-on page. On the edit page the
        // flow only advances if the name is accepted.
        if (v == mButton) {
            switch (page_index) {
                case PARENT_CONNECTION_PAGE:
                    exit();
                    break;

                case POWER_ON_PAGE:
                    showView(PRESS_BUTTON_PAGE);
                    break;

                case PRESS_BUTTON_PAGE:
                    exit();
                    break;

                case EDIT_PROFILE_PAGE:
                    if (updateBeaconData())
                        showView(SUCCESS_PAGE);
                    break;

                case SUCCESS_PAGE:
                    exit();
                    break;

                case ERROR_PAGE:
                    showView(POWER_ON_PAGE);
                    break;
            }
        } else if (v == mSelectColorAction) { // select color
            // The chosen colour comes back through onColorSelection.
            new ColorChooserDialog().show(getChildFragmentManager(), this, R.array.device_colors);
        } else if (v == mProfileImage) {
            ((PairActivity) mActivity).showImagePicker(mProfileImage, this);
        } else if (v == mHelp || v == mHelp1) {
            Intent help_intent = new Intent(mActivity, HelpActivity.class);
            help_intent.putExtra("help_key", 1);
            startActivity(help_intent);
        }
    }

    @Override
    public void onColorSelection(int dialogId, int color, int subColor) {
        // The swatch always changes, but the colour is stored on the beacon only once one exists.
        // It is stored in string form via ColorUtils.
        GradientDrawable bgShape = (GradientDrawable) mProfileColor.getBackground();
        bgShape.setColor(color);
        if (new_beacon != null)
            new_beacon.mColor = ColorUtils.colorToString(color);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Playback restarts only while one of the two instruction pages is shown, so the clip
        // loops there and stops at its end elsewhere.
        if (page_index == POWER_ON_PAGE || page_index == PRESS_BUTTON_PAGE)
            mediaPlayer.start();
    }

    @ReceiveEvents(name = "trigger.event.bluetooth.device_connection_changed")
    public void deviceConnectionStateChanged(String intend, GattManager.ConnectionStateChangedBundle newState) {

        // Once a device has been found, connection changes no longer move pages, so profile
        // editing is not interrupted.
        if (new_beacon != null)
            return;

        // State code 133 is handled the same way as a disconnect.
        if (newState.mNewState == BluetoothProfile.STATE_DISCONNECTED || newState.mNewState == 133) {
            showView(PARENT_CONNECTION_PAGE);
        } else if (newState.mNewState == BluetoothProfile.STATE_CONNECTED) {
            showView(POWER_ON_PAGE);
        }
    }

    @Override
    public void onStartScanning() {
        Log.e(TAG, "Start Scan Findster");
    }

    @Override
    public void onStopScanning() {
        Log.e(TAG, "Stop Scan Findster: " + new_beacon);
    }

    @Override
    public void onFindsterFound(Beacon beacon, final boolean is_repair) {
        // Stored before the UI work is posted, because the posted runnable and the TextWatcher
        // both read it. View changes go through runOnUiThread, since this callback may arrive off
        // the UI thread.
        new_beacon = beacon;

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // For a re-paired device the form is pre-filled from its stored data. Otherwise
                // the form keeps its current contents.
                if (is_repair) {
                    initializeBeacon();
                }
                showView(EDIT_PROFILE_PAGE);
            }
        });

        AnalyticsTrackers.getInstance().trackEvent("pair", "findster", "success");
    }

    @Override
    public void onFindsterNotFound() { // Findster Not Found
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The help link is shown for a not-found result, while onErrorFound hides it.
                mErrorDescription.setTextFromRes(R.string.pair_findster_error_not_found);
                mHelp.setVisibility(View.VISIBLE);
                reportException("Findster Not Found");
                showView(ERROR_PAGE);
            }
        });

        AnalyticsTrackers.getInstance().trackEvent("pair", "findster", "timeout");
    }

    /**
     * error_description is a string resource id passed to setTextFromRes, and long_description is
     * only logged.
     */
    @Override
    public void onErrorFound(final int error_description, final String long_description) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mErrorDescription.setTextFromRes(error_description);
                mHelp.setVisibility(View.GONE);
                reportException(long_description);
                showView(ERROR_PAGE);
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Clears the blank-name error set by updateBeaconData as soon as the user types.
        mProfileName.setError(null);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Copies the name on every edit. The null check covers edits made before a device is
        // found.
        String name = mProfileName.getText().toString();
        if (new_beacon != null)
            new_beacon.mName = name;
    }

    @Override
    public void onImageClear() {

    }

    @Override
    public void onImagePicked(File image_file) {
        // Only the file path is recorded, and only when a beacon exists.
        if (new_beacon != null)
            new_beacon.mImageFilePath = image_file.getAbsolutePath();
    }

    @Override
    public void onImagePickedError() {
        ShowDialogUtil.showOkDialog(mActivity, ResourceUtils.getString(R.string.error), ResourceUtils.getString(R.string.error_pick_image));
    }

    /**
     * Requires new_beacon to be non-null with a non-null image path, since File(String) rejects
     * null. It is called only on the re-pair path.
     */
    private void initializeBeacon() {
        String image_path = new_beacon.mImageFilePath;
        Picasso.with(getContext()).load(new File(image_path))
                .fit().centerCrop()
                .placeholder(ResourceUtils.getDrawable(R.drawable.avatar_other))
                .into(mProfileImage);

        // This setText fires the TextWatcher, so afterTextChanged writes the same name back into
        // new_beacon.
        mProfileName.setText(new_beacon.mName);
        GradientDrawable bgShape = (GradientDrawable) mProfileColor.getBackground();
        bgShape.setColor(new_beacon.getColorInt());
    }

    private boolean updateBeaconData() {
        String name = mProfileName.getText().toString();
        // A whitespace-only name such as "   " trims to length 0. The error is shown, false is
        // returned and onClick stays on the edit page.
        if (name.trim().length() == 0) { // if name field is blank
            mProfileName.setError("Name cannot be blank.");
            return false;
        }

        // The untrimmed text is stored, so " Rex " keeps its spaces.
        new_beacon.mName = name;

        // create new_beacon
        mBeaconDataManager.createBeacon(new_beacon);
        // set beacon settings
        BluetoothMainController.instance().changeLedColor(new_beacon);
        // The beacon is saved and the LED colour request sent before true lets onClick show the
        // success page.
        return true;
    }

    /**
     * Maps a page constant to a flipper child and a button label. An unknown index returns early
     * and leaves page_index unchanged.
     */
    private void showView(int index) {
        switch (index) {
            case PARENT_CONNECTION_PAGE:
                mViewFlipper.setDisplayedChild(0);
                mButton.setVisibility(View.VISIBLE);
                mButton.setText("CLOSE");
                break;

            case POWER_ON_PAGE:
                mButton.setVisibility(View.VISIBLE);
                mViewFlipper.setDisplayedChild(1);
                mButton.setText("NEXT");

                mPairTitle.setText("PUSH THE BUTTON TO START");
                mPairDescription.setText("Push on the Findster's button and wait for the heart to light up.\nThen, press NEXT.");

                // The video URI is built from the package name and the raw resource id.
                mPairVideo.setup(Uri.parse("android.resource://" + getContext().getPackageName() + "/" + R.raw.pair_findster_video_1));
                break;

            // The flipper child is not changed here, so this page reuses the power-on layout. Only
            // the title, description and video change, and scanning begins.
            case PRESS_BUTTON_PAGE:
                mButton.setText("CANCEL");
                mPairTitle.setText("PUSH THE BUTTON AGAIN");
                mPairDescription.setText("The Findster is now ready to connect.\nPush its button to confirm.");

                mPairVideo.setup(Uri.parse("android.resource://" + getContext().getPackageName() + "/" + R.raw.pair_findster_video_2));
                // Each entry to this page starts a new scan. The power-on page's NEXT button is
                // the only path here.
                scanFindster.startScan();
                break;

            case EDIT_PROFILE_PAGE:
                mViewFlipper.setDisplayedChild(2);
                mButton.setText("NEXT");
                break;

            case SUCCESS_PAGE:
                mViewFlipper.setDisplayedChild(3);
                mButton.setText("CLOSE");
                break;

            case ERROR_PAGE:
                mViewFlipper.setDisplayedChild(4);
                mButton.setText("TRY AGAIN");
                break;

            default:
                return;
        }
        page_index = index;
    }

    private void exit() {
        // onClick calls exit only from the connection, press-button and success pages, so in
        // practice the confirmation dialog appears only during scanning.
        if (page_index == PARENT_CONNECTION_PAGE || page_index == SUCCESS_PAGE || page_index == ERROR_PAGE) {
            mActivity.finish();
            return;
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
        alert.setTitle("Attention");
        alert.setMessage("Are you sure you want to go back? You'll still be able to pair a Findster later.");

        alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });

        alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The scan is stopped before the activity finishes, so no scan result arrives
                // after the user has cancelled.
                scanFindster.stopScan();
                AnalyticsTrackers.getInstance().trackEvent("pair", "findster", "cancel");
                mActivity.finish();
            }
        });

        alert.create().show();
    }

    /**
     * Wraps the message in an Exception and passes that object, not plain text, to the logger.
     */
    private void reportException(String long_description) {
        Exception e = new Exception(long_description);
        Log.e(TAG, e);
    }

    @Override
    public String screenName() {
        return "Pair Findster Duo";
    }

    @Override
    public boolean trackScreenView() {
        return true;
    }
}
