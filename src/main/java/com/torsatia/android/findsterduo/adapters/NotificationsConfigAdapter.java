/*
 * Lists notification types as rows, each with an icon, a description and a switch that shows and
 * sets whether that type is enabled in Preferences. The adapter reads each flag when a row is
 * bound. The holder's switch listener finds the row's type in the same array by the row's current
 * adapter position and saves the new checked state. Replacing the array through showItems, or
 * emptying it through clearItem, redraws every row.
 */
package com.torsatia.android.findsterduo.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.utils.NotificationType;
import com.torsatia.android.findsterduo.utils.Preferences;

public class NotificationsConfigAdapter extends RecyclerView.Adapter<NotificationsConfigAdapter.NotificationsConfigHolder> {

    /**
     * Backs every row by index: getItemCount, onBindViewHolder and the switch listener all read
     * from it, so it is replaced as a whole rather than edited in place.
     */
    private NotificationType[] notificationTypes;
    private Preferences preferences;

    public NotificationsConfigAdapter(final NotificationType[] notificationTypes) {
        this.notificationTypes = notificationTypes;
        // One Preferences instance serves both directions: binding reads from it and every
        // holder's switch listener writes to it.
        this.preferences = new Preferences();
    }

    @Override
    public NotificationsConfigHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_config_row, parent, false);
        return new NotificationsConfigHolder(view);
    }

    @Override
    public void onBindViewHolder(final NotificationsConfigHolder holder, final int position) {
        NotificationType notificationType = notificationTypes[position];
        holder.mIcon.setImageResource(notificationType.icon());
        holder.mText.setText(notificationType.description());
        // The switch state is read from preferences on every bind, so a recycled holder never
        // keeps the checked state of the row it showed before.
        holder.mSwitch.setChecked(preferences.isNotificationEnabled(notificationType));
    }

    @Override
    public int getItemCount() {
        return notificationTypes.length;
    }

    public void showItems(final NotificationType[] notificationTypes) {
        this.notificationTypes = notificationTypes;
        notifyDataSetChanged();
    }

    public void clearItem() {
        // An empty array rather than null lets getItemCount return 0 and avoids a null check in
        // every reader.
        notificationTypes = new NotificationType[0];
        notifyDataSetChanged();
    }

    class NotificationsConfigHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener {

        private ImageView mIcon;
        private TextView mText;
        private SwitchCompat mSwitch;

        private NotificationsConfigHolder(final View view) {
            super(view);
            this.mIcon = (ImageView) view.findViewById(R.id.notification_config_row_image);
            this.mText = (TextView) view.findViewById(R.id.notification_config_row_text);
            this.mSwitch = (SwitchCompat) view.findViewById(R.id.notification_config_row_switch);
            // The listener is attached once per holder, not per bind, so it must work out which
            // row it belongs to when the switch changes.
            this.mSwitch.setOnCheckedChangeListener(this);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The position is read at change time, not stored at creation, because a recycled
            // holder shows different rows over its life.
            int position = getAdapterPosition();
            NotificationType notificationType = notificationTypes[position];
            preferences.setNotificationEnabled(notificationType, isChecked);
        }
    }
}
