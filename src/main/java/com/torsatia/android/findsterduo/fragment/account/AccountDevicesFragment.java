/*
 * Lists the user's hubs and beacons through SettingsDeviceAdapter. The list is refreshed in
 * onStart, on any of six device bus events, and whenever the firmware preferences change. That
 * preference listener is registered in onCreateView and removed in onDestroyView, so the two calls
 * must stay paired. A tapped row opens the firmware update flow, an info dialog for the hub or
 * beacon, or the pairing screen. Delete requests from those dialogs come back through the Callback
 * methods, which ask for confirmation before unpairing over Bluetooth and marking the device for
 * deletion.
 */
package com.torsatia.android.findsterduo.fragment.account;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.activity.PairActivity;
import com.torsatia.android.findsterduo.activity.TrinityUtilsActivity;
import com.torsatia.android.findsterduo.adapters.SettingsDeviceAdapter;
import com.torsatia.android.findsterduo.analytics.AnalyticsTrackers;
import com.torsatia.android.findsterduo.controller.BluetoothMainController;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.data.local.Hub;
import com.torsatia.android.findsterduo.fragment.BaseFragment;
import com.torsatia.android.findsterduo.fragment.dialog.BeaconInfoDialog;
import com.torsatia.android.findsterduo.fragment.dialog.HubInfoDialog;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;
import com.torsatia.android.findsterduo.manager.HubDataManager;
import com.torsatia.android.findsterduo.utils.FirmwarePreferences;
import com.torsatia.android.findsterduo.utils.ResourceUtils;

import org.droidparts.Injector;
import org.droidparts.annotation.bus.ReceiveEvents;
import org.droidparts.annotation.inject.InjectView;

public class AccountDevicesFragment extends BaseFragment  implements HubInfoDialog.Callback, BeaconInfoDialog.Callback, SharedPreferences.OnSharedPreferenceChangeListener, SettingsDeviceAdapter.OnClickItemListener {

    @InjectView(id = R.id.account_findsters_list)
    RecyclerView mDeviceList;

    /**
     * Holds the preferences object this fragment both passes to the adapter and listens on; it is
     * created in onCreateView.
     */
    private FirmwarePreferences firmwarePreferences;

    /**
     * These hold the most recently opened info dialogs, so that a preference change can close
     * them.
     */
    private HubInfoDialog hubInfoDialog;
    private BeaconInfoDialog beaconInfoDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        firmwarePreferences = new FirmwarePreferences();
        firmwarePreferences.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        // The fragment passes itself as the adapter's item-click listener, so row taps arrive at
        // onClickItem.
        mDeviceList.setAdapter(new SettingsDeviceAdapter(firmwarePreferences, this));
        mDeviceList.setLayoutManager(new LinearLayoutManager(container.getContext()));
        return mView;
    }

    @Override
    public boolean trackScreenView() {
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Refreshes on every start, so changes made while the fragment was stopped still show up.
        SettingsDeviceAdapter adapter = (SettingsDeviceAdapter) mDeviceList.getAdapter();
        adapter.notifyDataChanged();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.account_findsters;
    }

    @Override
    public void onDestroyView() {
        // Unregisters before super so that no preference change reaches a torn-down view.
        firmwarePreferences.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroyView();
    }

    @Override
    public String screenName() {
        return ResourceUtils.getString(R.string.account_devices);
    }

    @ReceiveEvents(name = {"trigger.event.findster.created", "trigger.event.findster.info_updated", "trigger.event.findster.deleted", "trigger.event.hub.created", "trigger.event.hub.updated", "trigger.event.hub.deleted"})
    public void deviceCreated(String eventName, Object data) {
        SettingsDeviceAdapter adapter = (SettingsDeviceAdapter) mDeviceList.getAdapter();
        adapter.notifyDataChanged();
    }


    @Override
    public void onHubDeletePermission(final Hub hub) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(mActivity);
        builder1.setTitle(ResourceUtils.getString(R.string.remove_guardian_confirmation_title));
        builder1.setMessage(ResourceUtils.getString(R.string.remove_guardian_confirmation_description));
        builder1.setPositiveButton(
                "Yes",
                new DialogInterface.OnClickListener() {
                    // Unpairs over Bluetooth first, then marks the hub for deletion in its data
                    // manager, then logs the removal as a success.
                    public void onClick(DialogInterface dialog, int id) {
                        BluetoothMainController.instance().unpair(hub);
                        HubDataManager hubDataManager = Injector.getDependency(getContext(), HubDataManager.class);
                        hubDataManager.markForDeletion(hub);

                        AnalyticsTrackers.getInstance().trackEvent("remove", "guardian", "success");

                    }
                });

        builder1.setNegativeButton(
                "No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancelling only closes the prompt; the hub is left untouched.
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = builder1.create();
        alertDialog.show();
    }

    @Override
    public void onBeaconDeletePermission(final Beacon beacon) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(mActivity);
        builder1.setTitle(ResourceUtils.getString(R.string.remove_findster_confirmation_title));
        builder1.setMessage(ResourceUtils.getString(R.string.remove_findster_confirmation_description));
        builder1.setPositiveButton(
                "Yes",
                new DialogInterface.OnClickListener() {
                    // Follows the same order as the hub case: unpair, then mark for deletion, then
                    // log the removal.
                    public void onClick(DialogInterface dialog, int id) {
                        BluetoothMainController.instance().unpair(beacon);
                        BeaconDataManager manager = Injector.getDependency(getContext(), BeaconDataManager.class);
                        manager.markForDeletion(beacon);
                        AnalyticsTrackers.getInstance().trackEvent("remove", "findster", "success");
                    }
                });

        builder1.setNegativeButton(
                "No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = builder1.create();
        alertDialog.show();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        // Auto dismiss opened dialogs
        if (null != hubInfoDialog) {
            hubInfoDialog.dismiss();
        }

        if (null != beaconInfoDialog) {
            beaconInfoDialog.dismiss();
        }

        SettingsDeviceAdapter adapter = (SettingsDeviceAdapter) mDeviceList.getAdapter();
        adapter.notifyDataChanged();
    }

    @Override
    public void onClickItem(int position) {
        SettingsDeviceAdapter adapter = (SettingsDeviceAdapter) mDeviceList.getAdapter();
        // When the update row is shown it takes position 0, so every later row is shifted down by
        // one before the hub and beacon checks.
        if (position == 0 && adapter.isNeedUpdateRowVisible()) {
            // Open DFU
            TrinityUtilsActivity.startDfu(getActivity(), null, false);
            return;
        } else if (adapter.isNeedUpdateRowVisible()) {
            position--;
        }

        // Hubs come first in the list, then beacons, then one trailing add-device row. For
        // example, with the update row shown, 2 hubs and 3 beacons, a tap on row 3 becomes 2; that
        // is not below 2, but it is below 5, so it opens the beacon at combined index 2.
        if (position < adapter.getHubsSize()) {
            Hub hub = adapter.getHub(position);
            hubInfoDialog = new HubInfoDialog();
            hubInfoDialog.show(getFragmentManager(), hub, this);
            return;
        }

        if (position < adapter.getHubsSize() + adapter.getBeaconSize()) {
            // getItem receives the combined index, not one offset by the hub count.
            Beacon beacon = adapter.getItem(position);
            beaconInfoDialog = new BeaconInfoDialog();
            beaconInfoDialog.show(getFragmentManager(), beacon, this);
            return;
        }

        // Add Device
        PairActivity.start(mActivity);
    }
}
