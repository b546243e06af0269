/*
 * Walks the user through refreshing GNSS assistance data on the beacons they own. initialize reads
 * GnssPreferences and shows either a download button or a connect button, and stores the visible
 * one in mActionButton, which every later progress, success and error call acts on. A download
 * started through RestClient reports back through the onDownloadFileStatusChanged methods, and a
 * finished download leads into startConnect. startConnect asks the TrinityController to update
 * each beacon in tracking mode and records the addresses in beaconsToUpdate. Bus events then
 * report progress or failure and mark each address done, so success shows only when the list
 * empties, while a failure resets the screen after 1.5 s through mHandler.
 */
package com.torsatia.android.findsterduo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.controller.BluetoothMainController;
import com.torsatia.android.findsterduo.controller.TrinityController;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.interfaces.onDownloadFileStatusChanged;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;
import com.torsatia.android.findsterduo.network.RestClient;
import com.torsatia.android.findsterduo.task.FindsterTask;
import com.torsatia.android.findsterduo.ui.MultiStateButton;
import com.torsatia.android.findsterduo.utils.GnssPreferences;
import com.torsatia.android.findsterduo.utils.ResourceUtils;
import com.torsatia.android.findsterduo.utils.TaskType;

import java.util.ArrayList;
import java.util.List;

import org.droidparts.annotation.bus.ReceiveEvents;
import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.annotation.inject.InjectView;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class GpsOutofDateActivity extends BaseActivity implements View.OnClickListener, onDownloadFileStatusChanged {

    @InjectDependency BeaconDataManager mBeaconDataManager;
    @InjectView(id = R.id.gps_out_of_date_view_flipper, click = false) ViewFlipper mViewFlipper;
    @InjectView(id = R.id.gps_out_of_date_close, click = true) ImageView mCloseImageView;
    @InjectView(id = R.id.gps_out_of_date_gif, click = false) GifImageView mGifImageView;
    @InjectView(id = R.id.gps_out_of_date_message_textview, click = false) TextView mMessageTextView;
    @InjectView(id = R.id.gps_out_of_date_download_button, click = true) MultiStateButton mDownloadButton;
    @InjectView(id = R.id.gps_out_of_date_connect_button, click = true) MultiStateButton mConnectButton;
    @InjectView(id = R.id.gps_out_of_date_update_later_button, click = true) TextView mUpdateLaterButton;
    @InjectView(id = R.id.gps_out_of_date_message_textview2, click = false) TextView mMessageTextView2;
    @InjectView(id = R.id.gps_out_of_date_close2, click = true) MultiStateButton mCloseButton;

    /**
     * Addresses of beacons still waiting for a device-updated event; startConnect replaces the
     * list and setSuccess drains it.
     */
    private List<String> beaconsToUpdate;
    /**
     * Set on the first task error of a round so that later events in the same round cannot
     * overwrite the failure; startConnect clears it.
     */
    private boolean assistFailed = false;
    /**
     * The download or connect button chosen by initialize; start, setSuccess and setFail call it
     * directly, so initialize must run before any of them.
     */
    private MultiStateButton mActionButton;
    /**
     * Created with the activity, so it posts to the looper of the thread that built it; onDestroy
     * clears its pending callbacks.
     */
    private final Handler mHandler = new Handler();

    public GpsOutofDateActivity() {
        beaconsToUpdate = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gps_out_of_date);
        Animation in = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
        Animation out = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
        mViewFlipper.setInAnimation(in);
        mViewFlipper.setOutAnimation(out);
        // Starts on the first page; the update-later path and a full success both switch to page
        // 1.
        changeViewFlipperPage(0);
        mGifImageView.setImageResource(R.drawable.gps_waiting);
        // The cast relies on the resource loading as a GifDrawable; reset restarts the animation
        // from its first frame.
        GifDrawable tmp = (GifDrawable)mGifImageView.getDrawable();
        tmp.reset();
        initialize();
    }

    @Override
    protected void onDestroy() {
        // Drops pending delayed runnables, such as setFail's re-initialize and the explosion GIF
        // swap, so they don't touch views after destruction.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v == mCloseImageView || v == mCloseButton) {
            finish();
        } else if (v == mDownloadButton) {
            // Passes this activity as the listener, so downloadStarted, downloadFinished and
            // downloadFinishedWithError drive the screen from here.
            RestClient.instance().getAssistFile(false, this);
        } else if (v == mConnectButton) {
            startConnect();
        } else if (v == mUpdateLaterButton) {
            // Switches page at once and swaps in the explosion GIF one second later;
            // setLoopCount(1) makes it play a single time.
            changeViewFlipperPage(1);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mGifImageView.setImageResource(R.drawable.gps_waiting_explosion);
                    GifDrawable tmp = (GifDrawable)mGifImageView.getDrawable();
                    tmp.reset();
                    tmp.setLoopCount(1);
                }
            }, 1000);
        }
    }

    @Override
    public String screenName() {
        return "GPS Update";
    }

    @Override
    public boolean trackScreenView() {
        return true;
    }

    @Override
    public void downloadStarted() {
        start("Downloading");
    }

    @Override
    public void downloadProgressUpdate(int progress) {
        // We don't need to update progress
    }

    @Override
    public void downloadFinished(String fileLocation) {
        // mActionButton is still the download button picked in initialize, so the connect progress
        // is shown on that same button.
        startConnect();
    }

    @Override
    public void downloadFinishedWithError(String error) {
        // Shows the error state, and setFail re-runs initialize after 1.5 s, which checks again
        // whether a download is needed.
        setFail();
    }

    // -- PRIVATE METHODS --

    @ReceiveEvents(name = {"trigger.event.findster.task.error", "trigger.event.findster.task.updated"})
    private void onFindterTaskChanged(String event, FindsterTask task) {
        if (task != null) {
            // Only GNSS update tasks for devices whose model is 4 affect this screen; events for
            // other tasks and devices are ignored.
            if (task.getDevice().getModel() == 4 && task.getTaskType() == TaskType.GNSS_UPDATE) {
                if (assistFailed) {
                    return; // We don't want to notify the status update, because one beacon has already failed
                }
                switch (event) {
                    case "trigger.event.findster.task.updated":
                        start("Updating");
                        break;
                    case "trigger.event.findster.task.error":
                        assistFailed = true;
                        mMessageTextView.setText(R.string.dfu_device_not_found_error);
                        setFail();
                        break;
                    default:
                        // Do nothing
                        break;
                }
            }
        }
    }

    @ReceiveEvents(name = "trigger.event.network.assist_now.device_updated")
    private void gpsDataUpdated(String event, String address) {
        // Each updated beacon sends its own event; setSuccess counts it off, and unrelated
        // addresses are ignored.
        setSuccess(address);
    }

    private void initialize() {
        // start() hides this button, so it is shown again here, including on the re-initialize
        // that setFail schedules.
        mUpdateLaterButton.setVisibility(View.VISIBLE);
        GnssPreferences prefs = new GnssPreferences();
        if (prefs.needFetchNewOnlineAssist()) {
            // The assist file must be downloaded first -> the download button is the "action" button
            mMessageTextView.setText(ResourceUtils.getString(R.string.gps_out_of_date_no_internet));
            mConnectButton.setVisibility(View.GONE);
            mDownloadButton.setVisibility(View.VISIBLE);
            mActionButton = mDownloadButton;
        } else {
            // The assist file is available -> the connect button is the "action" button
            List<Beacon> beaconsOwnedByMe = mBeaconDataManager.getBeaconsOwnedByMe();
            // Exactly one owned beacon picks the singular message; zero or several pick the plural
            // one.
            mMessageTextView.setText(ResourceUtils.getString(beaconsOwnedByMe.size() == 1 ? R.string.gps_out_of_date_no_one_pet_far_away : R.string.gps_out_of_date_no_several_pet_far_away));
            mDownloadButton.setVisibility(View.GONE);
            mConnectButton.setVisibility(View.VISIBLE);
            mActionButton = mConnectButton;
        }
        mActionButton.initialize();
    }

    private void start(String message) {
        mActionButton.startProcessing(message);
        // Whatever the stage, the message view shows the same updating string; only the button
        // text carries the stage name.
        mMessageTextView.setText(R.string.gps_out_of_date_updating);
        mUpdateLaterButton.setVisibility(View.INVISIBLE);
    }

    private void startConnect() {
        start("Connecting");
        // Clears the failure latch and starts a fresh list so that addresses from an earlier round
        // are not counted.
        assistFailed = false;
        beaconsToUpdate = new ArrayList<>();
        List<Beacon> beaconsOwnedByMe = mBeaconDataManager.getBeaconsOwnedByMe();
        TrinityController trinityController = BluetoothMainController.instance().getTrinityController();
        for (Beacon beacon : beaconsOwnedByMe) {
            if (!beacon.isTrackingMode()) {
                continue; // Only beacons in tracking mode get updates
            }
            if (!beacon.isBleConnected()) {
                // One owned tracking-mode beacon without a BLE connection cancels the whole round:
                // the emptied list makes the check below call setFail.
                beaconsToUpdate.clear(); // Not start the new assist method at all
                break;
            }
            trinityController.updateGnss(beacon, true, false);
            beaconsToUpdate.add(beacon.getAddress());
        }
        // Example: owning no beacons, or only beacons outside tracking mode, leaves the list empty
        // and shows the error at once.
        if (beaconsToUpdate.isEmpty()) {
            setFail();
        }
    }

    private void setSuccess(String address) {
        // An address not in the list is ignored, so a stray event never shows success.
        if (!beaconsToUpdate.remove(address)) {
            return;
        }
        // Example: with two addresses queued, the first event leaves one and changes nothing; the
        // second empties the list and shows success on page 1.
        if (beaconsToUpdate.isEmpty()) {
            mActionButton.setSuccess();
            mMessageTextView2.setText(R.string.gps_out_of_date_updated);
            changeViewFlipperPage(1);
        }
    }

    private void setFail() {
        mActionButton.setError();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Rebuilds the prompt, and the choice between download and connect may change if
                // the preferences changed in the meantime.
                initialize();
            }
        }, 1500);
    }

    private void changeViewFlipperPage(int page) {
        if (mViewFlipper.getDisplayedChild() != page) {
            mViewFlipper.setDisplayedChild(page);
        }
    }

    // -- PUBLIC METHODS --

    public static void start(Context context) {
        // A null context is ignored and nothing is started.
        if (context == null) {
            return;
        }
        Intent starter = new Intent(context, GpsOutofDateActivity.class);
        context.startActivity(starter);
    }
}
