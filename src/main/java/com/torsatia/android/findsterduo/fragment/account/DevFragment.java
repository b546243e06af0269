/*
 * Collects developer-only actions on one screen: every button is injected with click handling so
 * each tap reaches onClick, which compares the view against the fields and then starts a tool
 * activity, triggers a sync, opens a chat screen, crashes the app on purpose, feeds a fixed
 * payload to the activity-data parser, or opens the NPS screen. The fragment keeps no state beyond
 * its injected views; the layout comes from getLayoutId and view creation is left to the base
 * class.
 */
package com.torsatia.android.findsterduo.fragment.account;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.activity.GPSWaitingActivity;
import com.torsatia.android.findsterduo.activity.GpsOutofDateActivity;
import com.torsatia.android.findsterduo.activity.NpsActivity;
import com.torsatia.android.findsterduo.activity.OfflineRegionActivity;
import com.torsatia.android.findsterduo.activity.dev.AnalysisActivity;
import com.torsatia.android.findsterduo.activity.dev.DevPreferencesActivity;
import com.torsatia.android.findsterduo.activity.dev.FakeDataGeneratorActivity;
import com.torsatia.android.findsterduo.controller.BluetoothMainController;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.fragment.BaseFragment;
import com.torsatia.android.findsterduo.logging.Log;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;
import com.torsatia.android.findsterduo.network.sync.SyncUtils;
import com.torsatia.android.findsterduo.task.ActivityDataSyncv2Task;
import com.torsatia.android.findsterduo.utils.ResourceUtils;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import java.util.List;

import org.droidparts.Injector;
import org.droidparts.annotation.inject.InjectView;

public class DevFragment extends BaseFragment implements View.OnClickListener {
    /**
     * With click set, the injector makes this fragment the button's click listener, so the tap
     * arrives in onClick.
     */
    @InjectView(id = R.id.dev_analysis, click = true)
    Button analysisButton;
    @InjectView(id = R.id.dev_preferences, click = true)
    Button devPref;
    @InjectView(id = R.id.dev_gps_waiting, click = true)
    Button gpsAnimButton;
    @InjectView(id = R.id.dev_offline_region, click = true)
    Button offlineRegionButton;
    @InjectView(id = R.id.dev_manual_assist, click = true)
    Button manualAssistButton;
    @InjectView(id = R.id.dev_fake_data_generator, click = true)
    Button fakeDataGenerator;
    @InjectView(id = R.id.dev_force_sync, click = true)
    Button forceProfileSync;
    @InjectView(id = R.id.dev_chat_zendesk, click = true)
    Button chatZendesk;
    @InjectView(id = R.id.dev_chat_intercom, click = true)
    Button chatIntercom;

    /**
     * Wired like the others, but its branch in onClick throws rather than opening anything.
     */
    @InjectView(id = R.id.dev_for_crash, click = true)
    Button forCrash;

    @InjectView(id = R.id.dev_generate_new_data, click = true)
    Button newDataButton;

    @InjectView(id = R.id.dev_open_nps, click = true)
    Button openNpsScreem;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Delegates entirely to the base class, which is given the dev layout through getLayoutId.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public String screenName() {
        return ResourceUtils.getString(R.string.account_dev);
    }

    @Override
    public void onClick(View view) {
        // Branches are tested in order against the injected fields; a view matching none of them
        // is ignored.
        if (view == analysisButton) {
            AnalysisActivity.start(mActivity);
        } else if (view == gpsAnimButton) {
            GPSWaitingActivity.start(mActivity);
        } else if (view == offlineRegionButton) {
            OfflineRegionActivity.start(mActivity);
        } else if (view == manualAssistButton) {
            GpsOutofDateActivity.start(mActivity);
        } else if (view == fakeDataGenerator) {
            FakeDataGeneratorActivity.start(mActivity);
        } else if (view == forceProfileSync) {
            // Requests a refresh through SyncUtils directly from the click.
            SyncUtils.TriggerRefresh();
        } else if (view == devPref) {
            DevPreferencesActivity.start(mActivity);
        } else if (view == chatZendesk) {
            // Starts the chat activity from the imported chat SDK with no extras.
            startActivity(new Intent(getActivity(), ZopimChatActivity.class));
        } else if (view == chatIntercom) {
            // The Intercom chat button has no action
        } else if (view == forCrash) {
            // Deliberately crashes the app to test crash reporting
            String crash = null;
            Log.e(TAG, crash.toString());
        } else if (view == newDataButton) {
            // A fixed activity-data payload used as test input; it is built on each click and
            // captured by the background lambda below, which needs it effectively final.
            byte[] data = {(byte) -86, (byte) 2, (byte) -15, (byte) -85, (byte) 116, (byte) 94, (byte) 19, (byte) 0,
                    (byte) 8, (byte) -2, (byte) 98, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -52,
                    (byte) 2, (byte) 44, (byte) 1, (byte) -16, (byte) 0, (byte) 0, (byte) 17, (byte) -92, (byte) 1, (byte) -96,
                    (byte) 1, (byte) -52, (byte) 2, (byte) 88, (byte) 2, (byte) 1, (byte) 0, (byte) 0, (byte) 17, (byte) 0,
                    (byte) 1, (byte) -96, (byte) 1, (byte) -52, (byte) 2, (byte) -124, (byte) 3, (byte) 2, (byte) 0, (byte) 2,
                    (byte) 4, (byte) 5, (byte) 1, (byte) -86, (byte) 2, (byte) -52, (byte) 2, (byte) -80, (byte) 4, (byte) 3,
                    (byte) 0, (byte) 2, (byte) 4, (byte) 5, (byte) 1, (byte) -86, (byte) 0, (byte) -52, (byte) 2, (byte) -36,
                    (byte) 5, (byte) 4, (byte) 0, (byte) 2, (byte) 4, (byte) 5, (byte) 1, (byte) -86, (byte) 1, (byte) -52,
                    (byte) 2, (byte) 8, (byte) 7, (byte) 5, (byte) 0, (byte) 2, (byte) 4, (byte) 5, (byte) 1, (byte) -86,
                    (byte) 2, (byte) -52, (byte) 2, (byte) 52, (byte) 8, (byte) 6, (byte) 0, (byte) 2, (byte) 4, (byte) 5,
                    (byte) 1, (byte) -86, (byte) 0, (byte) -52, (byte) 2, (byte) 96, (byte) 9, (byte) 7, (byte) 0, (byte) 2,
                    (byte) 4, (byte) 5, (byte) 1, (byte) -86, (byte) 1, (byte) -52, (byte) 2, (byte) -116, (byte) 10, (byte) 8,
                    (byte) 0, (byte) 2, (byte) 4, (byte) 5, (byte) 1, (byte) -86, (byte) 2, (byte) -52, (byte) 2, (byte) -72,
                    (byte) 11, (byte) 9, (byte) 0, (byte) 2, (byte) 4, (byte) 5, (byte) 1, (byte) -86, (byte) 0, (byte) -52,
                    (byte) 2, (byte) -28, (byte) 12, (byte) 10, (byte) 0, (byte) 2, (byte) 4, (byte) 5, (byte) 1, (byte) -86,
                    (byte) 1, (byte) -52, (byte) 2, (byte) 16, (byte) 14, (byte) 11, (byte) 0, (byte) 2, (byte) 4, (byte) 5,
                    (byte) 1, (byte) -86, (byte) 2, (byte) -52, (byte) 2, (byte) 60, (byte) 15, (byte) 12, (byte) 0, (byte) 2,
                    (byte) 4, (byte) 5, (byte) 1, (byte) -86, (byte) 0, (byte) -52, (byte) 2, (byte) 104, (byte) 16, (byte) 13,
                    (byte) 0, (byte) 2, (byte) 4, (byte) 5, (byte) 1, (byte) -86, (byte) 1, (byte) -52, (byte) 2, (byte) -108,
                    (byte) 17, (byte) 14, (byte) 0, (byte) 2, (byte) 4, (byte) 5, (byte) 1, (byte) -86, (byte) 2, (byte) -52,
                    (byte) 2, (byte) -64, (byte) 18, (byte) 15, (byte) 0, (byte) 2, (byte) 4, (byte) 5, (byte) 1, (byte) -86,
                    (byte) 0, (byte) -52, (byte) 2, (byte) -20, (byte) 19, (byte) 16, (byte) 0, (byte) 2, (byte) 4, (byte) 5,
                    (byte) 1, (byte) -86, (byte) 1, (byte) -52, (byte) 2, (byte) 24, (byte) 21, (byte) 17, (byte) 0,
                    (byte) 2, (byte) 4, (byte) 5, (byte) 1, (byte) -86, (byte) 2, (byte) -52, (byte) 2, (byte) 68, (byte) 22,
                    (byte) 18, (byte) 0, (byte) 2, (byte) 4, (byte) 5, (byte) 1, (byte) -86, (byte) 0};
            // Parsing and storing run off the main thread through AsyncTask.execute, so the click
            // returns at once.
            AsyncTask.execute(() -> {
                // Uses the first stored beacon of any owner, not only owned ones; with no beacons
                // the payload is dropped without any message.
                List<Beacon> beacons = Injector.getDependency(getActivity(), BeaconDataManager.class).getBeacons();
                if (!beacons.isEmpty()) {
                    // The task is built for that beacon with the shared GATT manager and the
                    // Bluetooth device looked up by the beacon's address, and only
                    // parseDataAndStore is called, so the payload is stored as that beacon's data.
                    new ActivityDataSyncv2Task(beacons.get(0),
                            BluetoothMainController.instance().getGattManager(),
                            BluetoothMainController.instance().getTrinityController().getBluetoothDevice(beacons.get(0).getAddress()))
                            .parseDataAndStore(data);
                }
            });
        } else if (view == openNpsScreem) {
            // Opens the NPS screen from the base activity, passing the delay extra's string value
            // as is.
            Intent intent = new Intent(getBaseActivity(), NpsActivity.class);
            intent.putExtra("extra_nps_delay", "seven");
            getBaseActivity().startActivity(intent);
        }
    }

    @Override
    protected int getLayoutId() {
        // Supplies the dev layout that holds all the buttons injected above.
        return R.layout.dev;
    }

    @Override
    public boolean trackScreenView() {
        // Returns false for this screen's screen-view tracking flag, like the preferences screen.
        return false;
    }
}
