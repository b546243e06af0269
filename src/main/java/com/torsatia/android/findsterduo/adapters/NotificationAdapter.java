/*
 * Shows notifications grouped under string header keys, taken from the map that
 * NotificationDataManager returns. initialize flattens that map in iteration order into a list of
 * Index entries: one header entry per key, followed by one entry per notification that carries its
 * row index within the group. Every RecyclerView position is a position in that list, so view
 * types, binding and delete clicks all go through it. The delete control only reports the
 * Notification to the listener, and removing the row from view is done separately with
 * delete(position) or by rebuilding with notifyDataSetChanged(manager).
 */
package com.torsatia.android.findsterduo.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.data.local.Notification;
import com.torsatia.android.findsterduo.interfaces.OnNotificationDeletedListener;
import com.torsatia.android.findsterduo.manager.NotificationDataManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationMessageHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ROW = 1;

    private LinkedHashMap<String, List<Notification>> items;
    private OnNotificationDeletedListener listener;
    /**
     * The pattern gives a 12-hour time with an AM/PM marker in US locale, for example "02:05 PM".
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aa", Locale.US);
    /**
     * One entry per displayed row; its order defines the adapter positions.
     */
    private List<Index> indexes;

    public NotificationAdapter(NotificationDataManager notificationDataManager, OnNotificationDeletedListener listener) {
        this.listener = listener;
        initialize(notificationDataManager);
    }

    /**
     * The returned map is held as is. For example, a key A with two notifications and a key B with
     * one become the positions header A, A row 0, A row 1, header B and B row 0, giving 5 rows.
     */
    private void initialize(NotificationDataManager notificationDataManager) {

        this.items = notificationDataManager.getNotifications();
        this.indexes = new ArrayList<>();

        List<String> keys = new ArrayList<>(items.keySet());

        for (int i = 0; i < keys.size(); i++) {

            String k = keys.get(i);
            indexes.add(new Index(true, k, -1));

            List<Notification> values = items.get(k);

            for(int j = 0; j < values.size(); j++){
                indexes.add(new Index(false, k, j));
            }
        }
    }

    /**
     * This overload re-reads the manager, rebuilds the index list and then performs the standard
     * full refresh.
     */
    public void notifyDataSetChanged(NotificationDataManager notificationDataManager){
        this.initialize(notificationDataManager);
        this.notifyDataSetChanged();
    }

    @Override
    public NotificationMessageHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;

        // Both layouts use the same holder type, and a header binds only mTitle.
        if (viewType == TYPE_HEADER) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_list_header, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_list_row, parent, false);
        }

        return new NotificationMessageHolder(view);
    }

    @Override
    public void onBindViewHolder(NotificationMessageHolder holder, int position) {

        Index index = indexes.get(position);

        if (index.isHeader()) {
            holder.mTitle.setText(index.getHeaderKey());
        } else {

            // A row resolves its notification by looking up the group by header key and then
            // taking the entry at its row index.
            Notification notification = items.get(index.getHeaderKey()).get(index.getRowIndex());

            holder.mTitle.setText(notification.getTitle());
            holder.mDescription.setText(notification.getMessage());
            holder.mTime.setText(sdf.format(notification.getTime()));
            holder.mIcon.setImageResource(notification.getType().icon());

            // Read notifications get a white background and unread ones a highlight color, set on
            // every bind because views are recycled.
            if(notification.isRead()){
                holder.itemView.setBackgroundResource(R.color.white);
            }else{
                holder.itemView.setBackgroundResource(R.color.new_notification_background);
            }
        }
    }

    @Override
    public int getItemCount() {
        return indexes.size();
    }

    @Override
    public int getItemViewType(int position) {
        return indexes.get(position).isHeader() ? TYPE_HEADER : TYPE_ROW;
    }

    /**
     * Only the Index entry is removed and items stays untouched, so the remaining entries still
     * point at the right notifications. A header stays even if its group no longer has visible
     * rows.
     */
    public void delete(int position) {
        indexes.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Collects every notification in group order and removes each entry from items through the
     * iterator, leaving items empty while indexes still refers to it. Rows must therefore be
     * rebuilt with notifyDataSetChanged(manager) before they are bound again.
     */
    public List<Notification> getAllNotifications() {

        List<Notification> notifications = new ArrayList<>();

        Iterator<Map.Entry<String, List<Notification>>> iterator = items.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, List<Notification>> entry = iterator.next();
            notifications.addAll(entry.getValue());
            iterator.remove();
        }

        return notifications;
    }

    /**
     * Maps one adapter position to a group key and a row within that group; headers use -1 as
     * their row index.
     */
    class Index {
        private String headerKey;
        private int row_index;
        private boolean isHeader;

        private Index(boolean isHeader, String headerKey, int row_index) {
            this.isHeader = isHeader;
            this.headerKey = headerKey;
            this.row_index = row_index;
        }

        private boolean isHeader() {
            return isHeader;
        }

        private String getHeaderKey() {
            return headerKey;
        }

        private int getRowIndex() {
            return row_index;
        }
    }

    class NotificationMessageHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView mTitle;
        private TextView mDescription;
        private TextView mTime;
        private ImageView mIcon;

        private NotificationMessageHolder(View v) {
            super(v);

            mTitle = (TextView) v.findViewById(R.id.notification_list_row_title);
            mDescription = (TextView) v.findViewById(R.id.notification_list_row_description);
            mTime = (TextView) v.findViewById(R.id.notification_list_row_time);
            mIcon = (ImageView) v.findViewById(R.id.notification_list_row_icon);

            // Only the delete control listens for clicks; tapping the rest of the row does nothing
            // here.
            v.findViewById(R.id.notification_list_row_delete).setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

            if (getAdapterPosition() != -1) { // -1 means the row currently has no adapter position
                Index index = indexes.get(getAdapterPosition());
                // The listener receives the Notification itself, and this method changes neither
                // indexes nor items.
                listener.onNotificationDeleted(items.get(index.getHeaderKey()).get(index.getRowIndex()));
            }

        }
    }
}
