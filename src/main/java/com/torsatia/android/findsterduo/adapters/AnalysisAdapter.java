/*
 * Lists the user's own beacons in a RecyclerView as diagnostic rows and turns row buttons into
 * device commands. The list is loaded from BeaconDataManager when the adapter is built and again
 * on reload, while add, update and delete edit it in place and notify only the affected position.
 * Binding combines the beacon's stored readings with the live per-address connection helper from
 * the Bluetooth controller. Clicks map the holder's current position back to a beacon and call the
 * trinity controller; a GNSS read decodes two timestamps and shows them in a dialog on the UI
 * thread.
 */
package com.torsatia.android.findsterduo.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;
import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.activity.BaseActivity;
import com.torsatia.android.findsterduo.activity.dev.BatteryActivity;
import com.torsatia.android.findsterduo.activity.dev.WriteUtilsActivity;
import com.torsatia.android.findsterduo.bluetooth.SensorTrinity;
import com.torsatia.android.findsterduo.bluetooth.gatt.GattAttributesTrinity;
import com.torsatia.android.findsterduo.controller.BluetoothMainController;
import com.torsatia.android.findsterduo.controller.FenceController;
import com.torsatia.android.findsterduo.controller.PhoneController;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.helper.DeviceConnectionHelper;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;
import com.torsatia.android.findsterduo.ui.widget.AutoResizeTextView;
import com.torsatia.android.findsterduo.ui.widget.BatteryView;
import com.torsatia.android.findsterduo.ui.widget.CircularImageView;
import com.torsatia.android.findsterduo.ui.widget.ConnectivityView;
import com.torsatia.android.findsterduo.ui.widget.GPSView;
import com.torsatia.android.findsterduo.ui.widget.MazeSignalView;
import com.torsatia.android.findsterduo.utils.MapUtils;
import com.torsatia.android.findsterduo.utils.ShowDialogUtil;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

import org.droidparts.Injector;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class AnalysisAdapter extends RecyclerView.Adapter<AnalysisAdapter.AnalysisViewHolder> {

    /**
     * Tracks each row's swipe open or closed state by a string key, so the state follows the
     * beacon rather than the recycled view; with open-only-one set, opening one row closes any
     * other.
     */
    private final ViewBinderHelper viewBinderHelper;
    /**
     * Used to post the GNSS dialog to the UI thread and as the context for that dialog and for the
     * activities started from rows.
     */
    private BaseActivity mContext;
    private BeaconDataManager mBeaconDataManager;
    /**
     * Backing list; replaced wholesale by reload and edited in place by the synchronized add,
     * update and delete.
     */
    private List<Beacon> mBeaconList;

    public AnalysisAdapter(BaseActivity context) {
        mContext = context;
        mBeaconDataManager = Injector.getDependency(context, BeaconDataManager.class);
        // Only beacons owned by the user are listed; reload reads from the same source.
        mBeaconList = mBeaconDataManager.getBeaconsOwnedByMe();

        viewBinderHelper = new ViewBinderHelper();
        viewBinderHelper.setOpenOnlyOne(true);
    }

    @Override public AnalysisViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.analysis_row, parent, false);
        return new AnalysisViewHolder(itemView);
    }

    @Override public void onBindViewHolder(AnalysisAdapter.AnalysisViewHolder holder, int position) {
        Beacon item = mBeaconList.get(position);
        // Binding by the beacon id restores that beacon's swipe state when a view is recycled for
        // a different row.
        viewBinderHelper.bind(holder.layout, String.valueOf(item.id));

        holder.name.setText(item.getName());
        // The beacon type's avatar stands in until the image file loads, and the border takes the
        // beacon's own colour.
        Picasso.with(Injector.getApplicationContext()).load(new File(item.getImagePath())).fit().centerCrop().placeholder(item.getType().avatar()).into(holder.image);
        holder.image.setBorderColor(item.getColorInt());

        holder.connectivity.setState(item.getConnectivity());
        // The second argument is true exactly when the beacon is not connected.
        holder.battery.setBattery(item.getBattery(), !item.isConnected());
        holder.gps.setState(item.getGpsFix());
        holder.maze.setState(item.getConnectivity());

        holder.mac.setText(item.getAddress());
        holder.serial.setText(item.getSerialNumber());

        holder.battery_level.setText("batt: " + item.getBattery());
        // Prints true only when the fix value equals 1; any other value, such as 0 or 2, prints
        // false.
        holder.gps_fix.setText("fix: " + (item.getGpsFix() == 1));
        holder.hacc.setText("hacc: " + item.getHacc());
        // The sign is forced: a stored RSSI of 70 or of -70 both print as "rssi: -70".
        holder.rssi.setText("rssi: -" + Math.abs(item.getRSSI()));
        holder.spreadf.setText("sprf: " + item.getSpreadF());
        holder.power.setText("pwr: " + item.getPower());
        holder.activity.setText("acty: " + item.getActivity());
        holder.paws.setText("paws: " + item.getPaws());
        holder.assisted.setText("assisted: " + item.isLocationAssisted());
        holder.tout_count.setText("tout: " + item.getTimeout());
        // Distance from the beacon's stored location to the phone's, with two decimals; for
        // example 12.345 prints as "12.35 meters".
        holder.distance.setText("distance: " + String.format("%.2f meters", MapUtils.distanceBetween(item.getLocation(), PhoneController.instance().getLocation())));

        // These three buttons are made visible on every bind; whether they respond is decided by
        // connectivity below.
        holder.enableActivityButton.setVisibility(View.VISIBLE);
        holder.disableActivityButton.setVisibility(View.VISIBLE);
        holder.assistOnlineButton.setVisibility(View.VISIBLE);

        // 8 = connected
        if (item.getConnectivity() == 8) {
            // Only when connected do the command buttons respond; the two activity-mode buttons
            // are mutually exclusive, so only the one that would change the current mode is
            // enabled.
            holder.assistOnlineButton.setEnabled(true);
            holder.assistOfflineButton.setEnabled(true);
            holder.readGnssButton.setEnabled(true);
            holder.writeTest.setEnabled(true);
            if (item.isActivityMode()) {
                holder.enableActivityButton.setEnabled(false);
                holder.disableActivityButton.setEnabled(true);
            } else {
                holder.enableActivityButton.setEnabled(true);
                holder.disableActivityButton.setEnabled(false);
            }
        } else {
            // Any other connectivity value disables all six buttons that the connected branch
            // enables; the boot, low-battery, auto-power, halt-mode and profile buttons are not
            // touched by binding.
            holder.enableActivityButton.setEnabled(false);
            holder.disableActivityButton.setEnabled(false);
            holder.assistOnlineButton.setEnabled(false);
            holder.assistOfflineButton.setEnabled(false);
            holder.readGnssButton.setEnabled(false);
            holder.writeTest.setEnabled(false);
        }

        // The helper is looked up live by the beacon's address, so the counters shown reflect the
        // controller's current connection state rather than stored beacon data.
        DeviceConnectionHelper helper = BluetoothMainController.instance().getTrinityController().getDeviceHelper(item.getAddress());
        // With no helper for this address the counters and link label are cleared.
        if (helper != null) {
            holder.ble_count.setText("t_ble: " + helper.getBleCount());
            holder.maze_count.setText("t_maze: " + helper.getMazeCount());
            holder.ttout_count.setText("t_tout: " + helper.getTimeoutCount());
            // The link label combines both flags: both up gives "BT MZ", only one up gives "BLE"
            // or "MAZE", and neither gives "OFF".
            if (helper.isBleConnected() && helper.isMazeConnected()) {
                holder.maze_level.setText("BT MZ");
            } else if (helper.isBleConnected()) {
                holder.maze_level.setText("BLE");
            } else if (helper.isMazeConnected()) {
                holder.maze_level.setText("MAZE");
            } else {
                holder.maze_level.setText("OFF");
            }
        } else {
            holder.ble_count.setText("");
            holder.maze_count.setText("");
            holder.ttout_count.setText("");
            holder.maze_level.setText("");
        }

        // State 0 shows the fence controller's location description and 1 to 3 map to fixed
        // labels; other values have no case, so the status text is left as it was.
        switch (item.getState()) {
            case 1:
                holder.status.setText("Activity Only");
                break;
            case 2:
                holder.status.setText("Unknown");
                break;
            case 3:
                holder.status.setText("Charging");
                break;
            case 0:
                holder.status.setText(FenceController.instance().torsaTiaLocationDescription(item));
                break;
        }
    }

    @Override public int getItemCount() {
        return mBeaconList.size();
    }

    /**
     * Also used by the view holder to map a clicked position back to its beacon.
     */
    public Beacon getItem(int index) {
        return mBeaconList.get(index);
    }

    /**
     * indexOf and remove both match by equals; the position is taken before removal so
     * notifyItemRemoved gets the row's old index, and a beacon not in the list changes nothing.
     */
    public synchronized void delete(Beacon beacon) {
        int index = mBeaconList.indexOf(beacon);
        if (index != -1) {
            mBeaconList.remove(beacon);
            notifyItemRemoved(index);
        }
    }

    /**
     * Swaps in the new instance at the position of the equal element so fresh readings display; a
     * beacon not in the list is ignored rather than inserted.
     */
    public synchronized void update(Beacon beacon) {
        int index = mBeaconList.indexOf(beacon);
        if (index != -1) {
            mBeaconList.set(index, beacon);
            notifyItemChanged(index);
        }
    }

    /**
     * A beacon already present is treated as an update, so the list never gains a duplicate;
     * otherwise it is appended and, for a list of three, notified as inserted at position 3.
     */
    public synchronized void add(Beacon beacon) {
        if (mBeaconList.contains(beacon)) {
            update(beacon);
            return;
        }
        mBeaconList.add(beacon);
        notifyItemInserted(mBeaconList.indexOf(beacon));
    }

    /**
     * Re-reads the whole owned list and refreshes every row, since the new list is not compared
     * with the old one.
     */
    public void reload() {
        mBeaconList = mBeaconDataManager.getBeaconsOwnedByMe();
        notifyDataSetChanged();
    }

    class AnalysisViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private SwipeRevealLayout layout;
        private CircularImageView image;
        private AutoResizeTextView name;
        private ConnectivityView connectivity;
        private AutoResizeTextView status;
        private BatteryView battery;
        private GPSView gps;
        private MazeSignalView maze;
        private TextView mac;
        private TextView serial;
        private TextView battery_level;
        private TextView maze_level;
        private TextView gps_fix;
        private TextView rssi;
        private TextView spreadf;
        private TextView power;
        private TextView activity;
        private TextView hacc;
        private TextView paws;
        private TextView assisted;
        private TextView ble_count;
        private TextView maze_count;
        private TextView tout_count;
        private TextView ttout_count;
        private TextView distance;

        private Button enableActivityButton;
        private Button disableActivityButton;
        private Button boot;
        private Button assistOnlineButton;
        private Button assistOfflineButton;
        private Button readGnssButton;
        private Button writeTest;

        private Button lowBattDisable;
        private Button lowBattEnable;

        private Button autoPwDisable;
        private Button autoPwEnable;

        private Button haltModeDisable;
        private Button haltModeEnable;

        private Button changeProfile;

        /**
         * Every button registers this holder as its listener, so onClick tells them apart by
         * comparing the clicked view with each field.
         */
        private AnalysisViewHolder(View view) {
            super(view);

            layout = (SwipeRevealLayout) view.findViewById(R.id.analysis_row_swipe_layout);
            image = (CircularImageView) view.findViewById(R.id.analysis_row_image);
            name = (AutoResizeTextView) view.findViewById(R.id.analysis_row_name);
            connectivity = (ConnectivityView) view.findViewById(R.id.analysis_row_connectivity);
            status = (AutoResizeTextView) view.findViewById(R.id.analysis_row_status);
            battery = (BatteryView) view.findViewById(R.id.analysis_row_battery);
            gps = (GPSView) view.findViewById(R.id.analysis_row_gps);
            maze = (MazeSignalView) view.findViewById(R.id.analysis_row_maze);
            mac = (TextView) view.findViewById(R.id.analysis_row_mac);
            serial = (TextView) view.findViewById(R.id.analysis_row_serial);
            battery_level = (TextView) view.findViewById(R.id.analysis_row_battery_level);
            maze_level = (TextView) view.findViewById(R.id.analysis_row_maze_level);
            gps_fix = (TextView) view.findViewById(R.id.analysis_row_gps_fix);
            rssi = (TextView) view.findViewById(R.id.analysis_row_rssi_level);
            spreadf = (TextView) view.findViewById(R.id.analysis_row_spreading_factor_level);
            power = (TextView) view.findViewById(R.id.analysis_row_power);
            activity = (TextView) view.findViewById(R.id.analysis_row_activity);
            hacc = (TextView) view.findViewById(R.id.analysis_row_hacc);
            paws = (TextView) view.findViewById(R.id.analysis_row_paws);
            assisted = (TextView) view.findViewById(R.id.analysis_row_gps_assisted);
            ble_count = (TextView) view.findViewById(R.id.analysis_row_ble_count);
            maze_count = (TextView) view.findViewById(R.id.analysis_row_maze_count);
            tout_count = (TextView) view.findViewById(R.id.analysis_row_tout_count);
            ttout_count = (TextView) view.findViewById(R.id.analysis_row_ttout_count);
            distance = (TextView) view.findViewById(R.id.analysis_row_distance);

            enableActivityButton = (Button) view.findViewById(R.id.analysis_row_activity_enable);
            enableActivityButton.setOnClickListener(this);
            disableActivityButton = (Button) view.findViewById(R.id.analysis_row_activity_disable);
            disableActivityButton.setOnClickListener(this);
            boot = (Button) view.findViewById(R.id.analysis_row_boot);
            boot.setOnClickListener(this);
            assistOnlineButton = (Button) view.findViewById(R.id.analysis_row_online_assist);
            assistOnlineButton.setOnClickListener(this);
            assistOfflineButton = (Button) view.findViewById(R.id.analysis_row_offline_assist);
            assistOfflineButton.setOnClickListener(this);
            readGnssButton = (Button) view.findViewById(R.id.analysis_row_read_gnss);
            readGnssButton.setOnClickListener(this);

            writeTest = (Button) view.findViewById(R.id.analysis_row_write_test);
            writeTest.setOnClickListener(this);

            lowBattDisable = (Button) view.findViewById(R.id.analysis_row_low_batt_disable);
            lowBattDisable.setOnClickListener(this);
            lowBattEnable = (Button) view.findViewById(R.id.analysis_row_low_batt_enable);
            lowBattEnable.setOnClickListener(this);

            autoPwDisable = (Button) view.findViewById(R.id.analysis_row_auto_pw_disable);
            autoPwDisable.setOnClickListener(this);
            autoPwEnable = (Button) view.findViewById(R.id.analysis_row_auto_pw_enable);
            autoPwEnable.setOnClickListener(this);

            haltModeDisable = (Button) view.findViewById(R.id.analysis_row_halt_mode_disable);
            haltModeDisable.setOnClickListener(this);
            haltModeEnable = (Button) view.findViewById(R.id.analysis_row_halt_mode_enable);
            haltModeEnable.setOnClickListener(this);

            changeProfile = (Button) view.findViewById(R.id.analysis_row_change_profile);
            changeProfile.setOnClickListener(this);
        }

        @Override public void onClick(View v) {
            // NO_POSITION comes back when the holder has been removed or the data changed before
            // the next layout; returning early avoids looking up a beacon with -1.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // This is the outer adapter's getItem, reading the current list at the holder's live
            // position.
            Beacon beacon = getItem(position);
            if (v == enableActivityButton) {
                BluetoothMainController.instance().getTrinityController().enableActivityMode(beacon, null);
            } else if (v == disableActivityButton) {
                BluetoothMainController.instance().getTrinityController().disableActivityMode(beacon, null);
            } else if (v == assistOfflineButton || v == assistOnlineButton) {
                // Online and offline assist share one call; the boolean is true only for the
                // online button.
                BluetoothMainController.instance().getTrinityController().updateGnss(beacon, v == assistOnlineButton, true);
            } else if (v == readGnssButton) {
                // The read is asynchronous: the lambda runs when the GNSS info characteristic
                // value arrives, decodes it and reports through a dialog.
                BluetoothMainController.instance().getTrinityController().read(
                    beacon.getAddress(), SensorTrinity.GNSS.getServiceUUID(),
                    GattAttributesTrinity.GNSS_INFO,
                    (operation, characteristic) -> {
                        byte[] data = characteristic.getValue();

                        // All three times are in UTC so they can be compared directly in the
                        // dialog.
                        DateTime nowDate = new DateTime(DateTimeZone.UTC);
                        DateTime onlineDate = null;
                        DateTime offlineDate = null;

                        // little-endian seconds since epoch
                        if (data.length > 3) {
                            // Bytes 0 to 3 form the online time. For example, bytes 01 02 00 00
                            // give 0x0201 = 513 seconds, which times 1000 is 513000 ms, or
                            // 1970-01-01T00:08:33Z.
                            long timestamp = (
                                (data[0] & 0xFF) | ((data[1] & 0xFF) << 8) |
                                    ((data[2] & 0xFF) << 16) | ((data[3] & 0xFF) << 24));
                            onlineDate = new DateTime(timestamp * 1000, DateTimeZone.UTC);
                        }

                        // Bytes 4 to 7 form the offline time the same way; a payload of 4 to 7
                        // bytes yields only the online time, and fewer than 4 bytes leaves just
                        // the current time in the dialog.
                        if (data.length > 7) {
                            long timestamp = (
                                (data[4] & 0xFF) | ((data[5] & 0xFF) << 8) |
                                    ((data[6] & 0xFF) << 16) | ((data[7] & 0xFF) << 24));
                            offlineDate = new DateTime(timestamp * 1000, DateTimeZone.UTC);
                        }

                        StringBuilder builder = new StringBuilder("");
                        builder.append("Now: " + nowDate.toString()).append("\n");
                        if (onlineDate != null) {
                            builder.append("Online: " + onlineDate.toString()).append("\n");
                        }
                        if (offlineDate != null) {
                            builder.append("Offline: " + offlineDate.toString()).append("\n");
                        }

                        // Dialogs must be shown on the main thread, so the message is posted there
                        // rather than shown directly from the read callback.
                        mContext.runOnUiThread(() ->
                            ShowDialogUtil.showOkDialog(mContext, "Gnss Info", builder.toString())
                        );
                    }
                );
            } else if (v == writeTest) {
                // Opens a separate screen for write tests on this beacon instead of sending a
                // command from the row.
                WriteUtilsActivity.start(mContext, beacon);
            } else if (v == lowBattDisable) {
                BluetoothMainController.instance().getTrinityController().setLowBatt(beacon, false);
            } else if (v == lowBattEnable) {
                BluetoothMainController.instance().getTrinityController().setLowBatt(beacon, true);
            } else if (v == autoPwDisable) {
                BluetoothMainController.instance().getTrinityController().setAutoPower(beacon, false);
            } else if (v == autoPwEnable) {
                BluetoothMainController.instance().getTrinityController().setAutoPower(beacon, true);
            } else if (v == haltModeDisable) {
                BluetoothMainController.instance().getTrinityController().setHalpMode(beacon, false);
            } else if (v == haltModeEnable) {
                BluetoothMainController.instance().getTrinityController().setHalpMode(beacon, true);
            } else if (v == boot) {
                BluetoothMainController.instance().getTrinityController().startBootMode(beacon.getAddress());
            } else if (v == changeProfile) {
                new BatteryActivity();
                BatteryActivity.start(mContext, beacon);
            }
        }
    }
}
