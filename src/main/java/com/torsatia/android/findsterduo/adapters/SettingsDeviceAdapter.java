/*
 * Builds the settings list of the user's devices: an optional firmware-update row at the top, then
 * hubs, then beacons owned by the user, then an optional "add" row. initialize loads hubs and
 * beacons from their data managers and sets needUpdate when any device's firmware build number
 * differs from the latest one in FirmwarePreferences. It runs at construction and again on
 * notifyDataChanged. Clicks report the raw adapter position, so callers resolve it with
 * isNeedUpdateRowVisible, getHubsSize, getHub and getItem, mirroring the offsets used in
 * onBindViewHolder.
 */
package com.torsatia.android.findsterduo.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.data.local.Hub;
import com.torsatia.android.findsterduo.interfaces.BluetoohFindsterDevice;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;
import com.torsatia.android.findsterduo.manager.HubDataManager;
import com.torsatia.android.findsterduo.ui.widget.BadgeTextView;
import com.torsatia.android.findsterduo.utils.FirmwarePreferences;
import com.torsatia.android.findsterduo.utils.Preferences;
import com.torsatia.android.findsterduo.utils.ResourceUtils;
import com.torsatia.android.findsterduo.utils.Tools;

import java.util.ArrayList;
import java.util.List;

public class SettingsDeviceAdapter extends RecyclerView.Adapter<SettingsDeviceAdapter.AccountDeviceHolder> {

    private List<Hub> hubs;
    private List<Beacon> beacons;
    /**
     * When true, an extra row sits at position 0 and every other row moves down by one.
     */
    private boolean needUpdate;
    private FirmwarePreferences firmwarePreferences;
    private OnClickItemListener clickItemListener;
    private Preferences preferences;

    public SettingsDeviceAdapter(final FirmwarePreferences firmwarePreferences, final OnClickItemListener clickItemListener) {
        this.firmwarePreferences = firmwarePreferences;
        this.clickItemListener = clickItemListener;
        this.preferences = new Preferences();
        initialize();
    }

    @Override
    public AccountDeviceHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.account_device_row, parent, false);
        return new AccountDeviceHolder(view);
    }

    @Override
    public void onBindViewHolder(final AccountDeviceHolder holder, int position) {
        // The update row returns early, skipping the resets below, so it sets its own visibility
        // and badge here.
        if (position == 0 && needUpdate) {
            holder.title.setText(ResourceUtils.getString(R.string.firmware_update));
            holder.new_update.setVisibility(View.VISIBLE);
            holder.descriptionLayout.setVisibility(View.GONE);
            holder.image.setVisibility(View.GONE);
            holder.badge.setCount(0);
            return;
        } else if (needUpdate) {
            // This removes the update-row offset so that index 0 means the first hub. For example,
            // with the update row, 1 hub and 2 beacons: position 1 becomes hub 0, position 2
            // becomes 1 and then beacon 0, and position 4 becomes 3, which reaches the add row.
            position--;
        }

        // These defaults are reset on every bind because holders are recycled; each branch below
        // changes only what differs for its row type.
        holder.new_update.setVisibility(View.GONE);
        holder.image.setVisibility(View.VISIBLE);
        holder.image.setPadding(0, 0, 0, 0);
        holder.badge.setCount(0);

        if (position < hubs.size()) {
            final Hub hub = hubs.get(position);
            // Model 0 shows one hub drawable, and any other model shows the other.
            holder.image.setImageResource(hub.getModel() == 0 ? R.drawable.device_guardian : R.drawable.trinity_guardian);
            holder.title.setText("Guardian");
            holder.description.setText("Version " + hub.getFwVersion());
            holder.descriptionLayout.setVisibility(View.VISIBLE);
        } else if (position < hubs.size() + beacons.size()) {
            position -= hubs.size();
            final Beacon beacon = beacons.get(position);
            holder.title.setText(beacon.getName());
            // For model 0 the image comes from the beacon's type; every other model uses one fixed
            // drawable.
            holder.image.setImageResource(beacon.getModel() == 0 ? beacon.getType().device() : R.drawable.trinity_findster);
            holder.description.setText("Version " + beacon.getFwVersion());
            holder.descriptionLayout.setVisibility(View.VISIBLE);
            // The badge shows the number of pending questions stored in preferences under the
            // beacon's remote ID.
            int questionToAnswer = preferences.getQuestionToAnswer(beacon.getRemoteId());
            holder.badge.setCount(questionToAnswer);
        } else {
            // 10dp is converted to pixels for this screen. The padding is set only on this row and
            // is cleared above for the other rows.
            final int padding = (int) Tools.convertDpToPixel(10);
            holder.image.setImageResource(R.drawable.ic_plus_gray);
            holder.image.setPadding(padding, padding, padding, padding);
            // With no hub the add row offers a Guardian, otherwise a Findster.
            holder.title.setText(hubs.size() == 0 ? "Add new Guardian" : "Add new Findster");
            holder.descriptionLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Example: 1 hub, 4 beacons and a pending update give 1 + 4 + 0 + 1 = 6 rows; with 3 beacons
     * it would be 7.
     */
    @Override
    public int getItemCount() {
        // The "add" row is only shown while fewer than 4 beacons are owned
        return hubs.size() + beacons.size() + (beacons.size() < 4 ? 1 : 0) + (needUpdate ? 1 : 0);
    }

    public Hub getHub(final int position) {
        return hubs.get(position);
    }

    public Beacon getItem(final int position) {
        // Expects a position that already excludes the update row, counted from the first hub.
        // Callers must subtract that row themselves.
        return beacons.get(position - hubs.size());
    }

    public int getHubsSize() {
        return hubs.size();
    }

    public int getBeaconSize() {
        return beacons.size();
    }

    public boolean isNeedUpdateRowVisible() {
        return needUpdate;
    }

    public void notifyDataChanged() {
        initialize();
        super.notifyDataSetChanged();
    }

    private void initialize() {
        // Both lists are replaced on every call, so notifyDataChanged always redraws from the
        // managers' current data.
        hubs = HubDataManager.getDependency().getHubs();
        beacons = BeaconDataManager.getDependency().getBeaconsOwnedByMe();
        List<BluetoohFindsterDevice> devices = new ArrayList<>();
        devices.addAll(hubs);
        devices.addAll(beacons);
        needUpdate = false;
        // The loop stops at the first mismatch, since one outdated device is enough to show the
        // update row.
        for (BluetoohFindsterDevice device : devices) {
            int latest = firmwarePreferences.getLatestBuildNumber(device);
            // Any difference counts, whether the device's build is older or newer than the latest
            // known build.
            if (!Integer.valueOf(latest).equals(device.getFwBuildNumber())) {
                needUpdate = true;
                break;
            }
        }
    }

    protected class AccountDeviceHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView image;
        private TextView title;
        private TextView description;
        private ImageView new_update;
        private BadgeTextView badge;
        private LinearLayout descriptionLayout;

        private AccountDeviceHolder(final View view) {
            super(view);
            this.image = (ImageView) view.findViewById(R.id.account_device_row_image);
            this.title = (TextView) view.findViewById(R.id.account_device_row_title);
            this.description = (TextView) view.findViewById(R.id.account_device_row_description);
            this.new_update = (ImageView) view.findViewById(R.id.account_device_row_new_update);
            this.badge = (BadgeTextView) view.findViewById(R.id.account_device_row_badge);
            this.descriptionLayout = (LinearLayout) view.findViewById(R.id.account_device_row_description_layout);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(final View v) {
            // NO_POSITION occurs while a row is being removed or before its layout is updated, and
            // such clicks are dropped.
            if (clickItemListener != null && getAdapterPosition() != RecyclerView.NO_POSITION)
                clickItemListener.onClickItem(getAdapterPosition());
        }
    }

    /**
     * = = = = O N  C L I C K  I T E M  L I S T E N E R = = = =
     */
    public interface OnClickItemListener {
        /**
         * The position includes the update row when it is shown, so the receiver must adjust for
         * it before calling getHub or getItem.
         */
        void onClickItem(int position);
    }
}
