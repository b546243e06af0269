/*
 * Shows the user's beacons as swipeable rows, reading the list from BeaconDataManager at
 * construction and again in reload. Each bind picks a branch from the shared flag and the
 * connectivity code. That branch sets which indicators are visible, the status text, whether the
 * swipe drag is locked and the state of the offline switch. ViewBinderHelper, keyed by beacon id,
 * keeps each row's swipe state across recycling and lets only one row stay open. Card taps, help
 * taps, turn-off presses and user switch toggles go to OnBeaconActionListener with the beacon at
 * the holder's current position. delete, update and add edit the list in place and send item-level
 * notifications, matching beacons with indexOf and contains.
 */
package com.torsatia.android.findsterduo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;
import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.controller.FenceController;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;
import com.torsatia.android.findsterduo.ui.layout.HomeCellChartLinearLayout;
import com.torsatia.android.findsterduo.ui.layout.HomeCellStatisticsLayout;
import com.torsatia.android.findsterduo.ui.layout.HomeCellTaskLayout;
import com.torsatia.android.findsterduo.ui.widget.BatteryView;
import com.torsatia.android.findsterduo.ui.widget.CircularImageView;
import com.torsatia.android.findsterduo.ui.widget.ConnectivityView;
import com.torsatia.android.findsterduo.ui.widget.GPSView;
import com.torsatia.android.findsterduo.ui.widget.MazeSignalView;
import com.torsatia.android.findsterduo.utils.ResourceUtils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.droidparts.Injector;

public class BeaconAdapter extends RecyclerView.Adapter<BeaconAdapter.ChildPetHolder> {

    /**
     * Edited in place by delete, update and add, and replaced outright by reload.
     */
    private List<Beacon> mBeaconList;
    /**
     * Remembers the open or closed state of each SwipeRevealLayout under a string key.
     */
    private final ViewBinderHelper viewBinderHelper;
    private OnBeaconActionListener mCallback;
    private BeaconDataManager mBeaconDataManager;

    public BeaconAdapter(Context context, OnBeaconActionListener callback) {
        mBeaconDataManager = Injector.getDependency(context, BeaconDataManager.class);
        mBeaconList = mBeaconDataManager.getBeacons();
        viewBinderHelper = new ViewBinderHelper();
        mCallback = callback;
        // Opening one row's swipe closes any other row that is open.
        viewBinderHelper.setOpenOnlyOne(true);
    }


    @Override
    public ChildPetHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.device_row, parent, false);
        return new ChildPetHolder(view);
    }


    @Override
    public void onBindViewHolder(ChildPetHolder holder, int position) {
        final Beacon beacon = mBeaconList.get(position);
        // Keyed by beacon id rather than position, so the swipe state follows the beacon when rows
        // move or holders are recycled.
        viewBinderHelper.bind(holder.layout, String.valueOf(beacon.id));

        // Name
        holder.name.setText(beacon.getName());

        // Image
        File image_file = new File(beacon.getImagePath());
        // The avatar for the beacon's type is shown while the image file loads.
        Picasso.with(Injector.getApplicationContext())
                .load(image_file)
                .fit()
                .centerCrop()
                .placeholder(beacon.getType().avatar())
                .into(holder.image);
        holder.image.setBorderColor(beacon.getColorInt());


        // Connectivity
        if (beacon.isShared()) {
            // Shared beacons lock the drag, so the turn-off action cannot be revealed. They hide
            // all device indicators and the switch, and show who shared the beacon through the
            // home_cell_shared_by format. The chart is not set up on this path.
            holder.layout.setLockDrag(true);
            holder.connectivity.setVisibility(View.GONE);
            holder.battery.setVisibility(View.GONE);
            holder.gps.setVisibility(View.GONE);
            holder.signal.setVisibility(View.GONE);
            holder.data_label.setVisibility(View.VISIBLE);
            holder.data_label.setText(String.format(Locale.US, ResourceUtils.getString(R.string.home_cell_shared_by), beacon.getShareInfo()));
            holder.status.setText(FenceController.instance().torsaTiaLocationDescription(beacon));
            holder.switchLayout.setVisibility(View.GONE);
        } else {
            holder.connectivity.setVisibility(View.VISIBLE);
            holder.battery.setVisibility(View.VISIBLE);
            holder.gps.setVisibility(View.VISIBLE);
            holder.signal.setVisibility(View.GONE);
            holder.data_label.setVisibility(View.GONE);

            // Battery
            int connectivity = beacon.getConnectivity();
            // Codes 6, 0 and 9 are handled together. An open swipe is closed with animation, and
            // the battery is drawn with true as the second argument. Code 6 then shows the live
            // connectivity, GPS, signal and location. Codes 0 and 9 lock the drag and reset the
            // indicators.
            if (connectivity == 6 || connectivity == 0 || connectivity == 9) {
                if (holder.layout.isOpened()) {
                    holder.layout.close(true);
                }
                holder.battery.setBattery(beacon.getBattery(), true);
                // Within this branch, only code 6 reaches here.
                if (connectivity != 0 && connectivity != 9) {
                    holder.connectivity.setState(6);
                    holder.gps.setState(beacon.getGpsFix());
                    holder.signal.setState(beacon.getConnectivity());
                    holder.status.setText(FenceController.instance().torsaTiaLocationDescription(beacon));
                } else {
                    holder.layout.setLockDrag(true);
                    holder.connectivity.setState(0);
                    holder.gps.setState(2);
                    holder.signal.setState(0);
                    // A battery reading of 999 takes priority over the disconnected and turned-off
                    // texts. Otherwise code 0 shows the disconnected text and code 9 shows the
                    // turned-off text.
                    if (beacon.getBattery() == 999) {
                        holder.status.setText(ResourceUtils.getString(R.string.home_cell_no_battery));
                    } else {
                        holder.status.setText((connectivity == 0) ? ResourceUtils.getString(R.string.home_cell_disconnected) : ResourceUtils.getString(R.string.home_cell_turned_off));
                    }
                }
            } else if (beacon.isConnected()) {
                // Only beacons that can be turned off get an unlocked drag, which exposes the
                // turn-off button. showOptions may also animate the card.
                if (beacon.canTurnOff()) {
                    holder.showOptions(position);
                    holder.layout.setLockDrag(false);
                } else {
                    holder.layout.setLockDrag(true);
                }
                holder.battery.setBattery(beacon.getBattery(), false);
                holder.status.setText(FenceController.instance().torsaTiaLocationDescription(beacon));
                holder.connectivity.setState(connectivity);
                holder.gps.setState(beacon.getGpsFix());
                holder.signal.setState(beacon.getConnectivity());
                // While charging over a BLE connection, the location text is replaced. A battery
                // reading of 255 shows the charged text, and any other reading shows the charging
                // text.
                if (beacon.isChargingMode()) {
                    if (beacon.isBleConnected()) {
                        if (beacon.getBattery() == 255) {
                            holder.status.setText(ResourceUtils.getString(R.string.home_cell_battery_charged));
                        } else {
                            holder.status.setText(ResourceUtils.getString(R.string.home_cell_battery_charging));
                        }
                    }
                }
            } else if (beacon.isConnecting()) {
                holder.layout.setLockDrag(true);
                holder.status.setText(ResourceUtils.getString(R.string.home_cell_connecting));
            }
            // Switch
            if (beacon.offlineModeAvailable()) {
                holder.switchLayout.setVisibility(View.VISIBLE);
                final int RSSI = Math.abs(beacon.getRSSI());
                // The switch is enabled only when the absolute RSSI lies strictly between 1 and
                // 100, BLE is connected and the beacon is not charging. For example, -60 gives 60
                // and is enabled, while -100 and 0 are disabled.
                if (RSSI <= 1 || RSSI >= 100 || !beacon.isBleConnected() || beacon.isChargingMode()) {
                    holder.switchCompat.setEnabled(false);
                } else {
                    holder.switchCompat.setEnabled(true);
                }

                // The checked state is left alone while the user is pressing the switch, so a
                // rebind during the touch does not fight the gesture. The setChecked calls below
                // fire onCheckedChanged, which ignores them because the button is not pressed.
                if (!holder.switchCompat.isPressed()) {
                    // Activity mode shows the switch as off and overrides the status text set
                    // above.
                    if (beacon.isActivityMode()) {
                        holder.status.setText(ResourceUtils.getString(R.string.home_cell_activity_only));
                        holder.switchCompat.setChecked(false);
                    } else {
                        holder.switchCompat.setChecked(true);
                    }
                }
            } else {
                holder.switchLayout.setVisibility(View.GONE);
            }

            // Chart
            holder.initChart(beacon);
        }

        // Statistics
        holder.statisticsLayout.updateData(beacon);
    }

    @Override
    public int getItemCount() {
        return mBeaconList.size();
    }

    @Override
    public void onViewAttachedToWindow(final ChildPetHolder holder) {
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewRecycled(ChildPetHolder holder) {
        super.onViewRecycled(holder);

    }

    @Override
    public void onViewDetachedFromWindow(ChildPetHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }


    /**
     * One listener instance serves the card, the help text, the turn-off button and the switch.
     */
    class ChildPetHolder extends RecyclerView.ViewHolder implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
        private CircularImageView image;
        private TextView name;
        private TextView status;
        private ConnectivityView connectivity;
        private BatteryView battery;
        private GPSView gps;
        private MazeSignalView signal;
        private TextView data_label;
        private SwipeRevealLayout layout;
        private ImageButton turnOff;
        private LinearLayout cardView;
        private HomeCellStatisticsLayout statisticsLayout;
        private HomeCellTaskLayout offlineSyncLayout;
        private HomeCellChartLinearLayout chartLayout;
        private RelativeLayout switchLayout;
        private SwitchCompat switchCompat;
        private TextView switchHelp;
        /**
         * Set once the slide animation has run. It stays set when the holder is recycled, so each
         * holder animates at most once.
         */
        private boolean animated = false;


        private ChildPetHolder(View itemView) {
            super(itemView);
            image = (CircularImageView) itemView.findViewById(R.id.row_device_image);
            name = (TextView) itemView.findViewById(R.id.row_device_name);
            status = (TextView) itemView.findViewById(R.id.row_device_status);
            connectivity = (ConnectivityView) itemView.findViewById(R.id.row_device_connectivity);
            battery = (BatteryView) itemView.findViewById(R.id.row_device_battery);
            gps = (GPSView) itemView.findViewById(R.id.row_device_gps);
            signal = (MazeSignalView) itemView.findViewById(R.id.row_device_signal);
            data_label = (TextView) itemView.findViewById(R.id.row_device_data_label);
            layout = (SwipeRevealLayout) itemView.findViewById(R.id.row_device_layout);
            turnOff = (ImageButton) itemView.findViewById(R.id.row_device_turn_off);
            // The turn-off button has no branch of its own in onClick; it falls to the final else.
            turnOff.setOnClickListener(this);
            cardView = (LinearLayout) itemView.findViewById(R.id.row_device_cardview);
            cardView.setOnClickListener(this);
            statisticsLayout = (HomeCellStatisticsLayout) itemView.findViewById(R.id.row_device_statistics);
            offlineSyncLayout = (HomeCellTaskLayout) itemView.findViewById(R.id.row_device_offline_sync);
            chartLayout = (HomeCellChartLinearLayout) itemView.findViewById(R.id.row_device_chart);

            // Switch
            switchLayout = (RelativeLayout) itemView.findViewById(R.id.row_device_switch_layout);
            switchCompat = (SwitchCompat) itemView.findViewById(R.id.row_device_switch);
            switchCompat.setOnCheckedChangeListener(this);
            switchHelp = (TextView) itemView.findViewById(R.id.row_device_switch_help);
            switchHelp.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Three views are registered for clicks. Any click that is not the card or the help
            // text can only come from the turn-off button.
            if (v == cardView) {
                // getAdapterPosition is checked for NO_POSITION before it is used as a list
                // index.
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                Beacon beacon = mBeaconList.get(position);
                mCallback.onClickItem(beacon, position);
            } else if (v == switchHelp) {
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                Beacon beacon = mBeaconList.get(position);
                mCallback.onLiveTrackingHelpClick(beacon);
            } else {
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                Beacon beacon = mBeaconList.get(position);
                mCallback.turnOffPermission(beacon);
            }

        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Only user toggles reach the callback; programmatic setChecked calls during binding
            // are filtered out here.
            if (buttonView.isPressed()) {
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                Beacon beacon = mBeaconList.get(position);
                mCallback.onSwitchChanged(beacon, isChecked);
            }
        }

        private void initChart(Beacon beacon) {
            // Calls the outer adapter's getItemCount. The chart is visible only when the list
            // holds a single beacon.
            if (getItemCount() > 1) {
                chartLayout.setVisibility(View.GONE);
            } else {
                chartLayout.setVisibility(View.VISIBLE);
                chartLayout.show(beacon, 10);
            }
        }

        private void showOptions(final int position) {
            // Only the first row plays the show_more animation, and only on a holder that has not
            // animated yet.
            if (position == 0) {
                if (!animated) {
                    Animation slide_down = AnimationUtils.loadAnimation(Injector.getApplicationContext(),
                            R.anim.show_more);
                    cardView.startAnimation(slide_down);
                    animated = true;
                }
            }
        }
    }


    public Beacon getItem(int position) {
        // Throws IndexOutOfBoundsException for a position outside the list.
        return mBeaconList.get(position);
    }

    public synchronized void delete(Beacon beacon) {
        // indexOf matches by equals. The position is captured before removal so the notification
        // names the row that disappears. Beacons not in the list are ignored.
        int position = mBeaconList.indexOf(beacon);
        if (position != -1) {
            mBeaconList.remove(beacon);
            notifyItemRemoved(position);
        }
    }

    public synchronized void update(Beacon beacon) {
        int position = mBeaconList.indexOf(beacon);
        if (position != -1) {
            // Replaces the stored element with the passed instance so the row binds the newest
            // data. A beacon not in the list is not added.
            mBeaconList.set(position, beacon);
            notifyItemChanged(position);
        }
    }

    public synchronized void add(Beacon beacon) {
        // A beacon already present is routed to update, so the list holds no duplicates. The
        // nested call is allowed because Java monitors are reentrant.
        if (mBeaconList.contains(beacon)) {
            update(beacon);
        } else {
            mBeaconList.add(beacon);
            // After the contains check, indexOf finds the appended beacon at size - 1, the new
            // last row.
            notifyItemInserted(mBeaconList.indexOf(beacon));
        }
    }

    public void reload() {
        // Takes a fresh list from the manager and redraws every row, discarding any in-place
        // edits.
        mBeaconList = mBeaconDataManager.getBeacons();
        notifyDataSetChanged();
    }

    public void closeSwipe(Beacon beacon) {
        // Uses the same id key as bind, so it closes that beacon's row wherever it is shown.
        viewBinderHelper.closeLayout(String.valueOf(beacon.id));
    }


    public interface OnBeaconActionListener {
        void onClickItem(Beacon beacon, int position);
        void turnOffPermission(Beacon beacon);
        void onSwitchChanged(Beacon beacon, boolean turnOn);
        void onLiveTrackingHelpClick(Beacon beacon);
    }
}
