/*
 * Shows a leaderboard ranked by distance when the type is 0 and by paws for any other type, built
 * from the all and user lists of a RemoteLeaderboardTime. load resets the state, sorts both lists
 * and reveals the first five overall entries. arrangeItems then appends the user's own entries
 * that are not yet shown after a null marker, and the null marker renders as a show-more button.
 * Tapping that button calls showMore, which reveals the remaining overall entries up to 50. sort
 * re-sorts the lists and rebuilds the rows while keeping the same number of overall entries
 * visible.
 */
package com.torsatia.android.findsterduo.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.analytics.AnalyticsTrackers;
import com.torsatia.android.findsterduo.data.remote.RemoteLeaderboardData;
import com.torsatia.android.findsterduo.data.remote.RemoteLeaderboardTime;
import com.torsatia.android.findsterduo.network.RestClient;
import com.torsatia.android.findsterduo.ui.widget.CircularImageView;
import com.torsatia.android.findsterduo.utils.ComparatorUtils;
import com.torsatia.android.findsterduo.utils.MapUtils;
import com.torsatia.android.findsterduo.utils.ResourceUtils;
import com.torsatia.android.findsterduo.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class LeaderboardsAdapter extends RecyclerView.Adapter<LeaderboardsAdapter.LeaderboardsViewHolder> {

    private List<RemoteLeaderboardData> leaderboardAllList;
    private List<RemoteLeaderboardData> leaderboardMineList;
    /**
     * The rows actually displayed: a prefix of leaderboardAllList in order, then at most one null
     * marker, then the user's own entries that are missing from that prefix. The null element is
     * drawn as the show-more button.
     */
    private List<RemoteLeaderboardData> leaderboardItemsVisible;
    /**
     * The index in leaderboardAllList of the last overall entry made visible. Because arrangeItems
     * resumes from leaderboardItemsVisible.size(), the visible list must hold only that prefix
     * whenever arrangeItems is called.
     */
    private int last_item_visible_index;
    /**
     * 0 selects distance rank and values; any other value selects paws.
     */
    private int leaderboard_type;

    private boolean isLoading;

    public LeaderboardsAdapter() {
        leaderboardAllList = new ArrayList<>();
        leaderboardMineList = new ArrayList<>();
        leaderboardItemsVisible = new ArrayList<>();
        last_item_visible_index = 0;
        isLoading = false;
    }

    @Override
    public LeaderboardsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.leaderboard_row, parent, false);
        return new LeaderboardsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(LeaderboardsViewHolder holder, int position) {

        RemoteLeaderboardData data = leaderboardItemsVisible.get(position);

        // A null entry hides the card and shows only the show-more button in this row.
        if (data == null) {
            holder.mCardView.setVisibility(View.GONE);
            holder.mShowMoreButton.setVisibility(View.VISIBLE);
        } else {
            holder.mShowMoreButton.setVisibility(View.GONE);
            holder.mCardView.setVisibility(View.VISIBLE);

            holder.mNameTextView.setText(data.getName());

            int color;
            // The user's own entries are drawn in the primary color and everyone else in orange;
            // contains relies on RemoteLeaderboardData.equals.
            if (leaderboardMineList.contains(data)) {
                color = ResourceUtils.getColor(R.color.colorPrimary);

            } else {
                color = ResourceUtils.getColor(R.color.orange);
            }

            holder.mPositionTextView.setTextColor(color);
            holder.mDataTextView.setTextColor(color);
            holder.mDataUnitTextView.setTextColor(color);

            if (leaderboard_type == 0) {
                holder.mPositionTextView.setText(String.format(Locale.US, "%d", data.getDistanceRank()));
                holder.mDataTextView.setText(MapUtils.formatDistance(data.getDistance()));
                holder.mDataUnitTextView.setText(MapUtils.formatDistanceSampleUnit(data.getDistance()));
            } else {
                holder.mPositionTextView.setText(String.format(Locale.US, "%d", data.getPawsRank()));
                holder.mDataTextView.setText(StringUtils.format(data.getPaws()));
                holder.mDataUnitTextView.setText("Paws");
            }

            // Entries outside the ranking override the position and value with "-" and "0", but
            // keep the unit text that was set above.
            if (!data.isInRank()) {
                holder.mPositionTextView.setText("-");
                holder.mDataTextView.setText("0");
            }

            // The thumbnail URL puts the API base into the first %s and the entry's uid into the
            // second.
            String imageUrl = String.format("%sduo/findsters/image/?uid=%s&thumb", "https://api.tracker.example/", data.getUid());

            RestClient
                    .instance()
                    .getImageLoader()
                    .load(imageUrl)
                    .fit()
                    .centerCrop()
                    .placeholder(data.getType().avatar())
                    .into(holder.mImageView);
        }
    }

    @Override
    public int getItemCount() {

        if (isLoading) {
            return 5;
        }

        return leaderboardItemsVisible.size();
    }

    /**
     * A null argument is ignored. If anything was loaded before, fresh lists replace the old ones
     * and the view is told before refilling, so the old rows are dropped before the insert
     * notification. Both lists are sorted by the requested type, five overall entries are
     * revealed, and every resulting row is announced as inserted, including the marker and the
     * user's own rows.
     */
    public void load(RemoteLeaderboardTime leaderboardTime, int leaderboard_type) {

        if (leaderboardTime == null) {
            return;
        }

        if (leaderboardAllList.size() > 0 || leaderboardItemsVisible.size() > 0) {
            leaderboardAllList = new ArrayList<>();
            leaderboardMineList = new ArrayList<>();
            leaderboardItemsVisible = new ArrayList<>();
            notifyDataSetChanged();
        }

        this.leaderboard_type = leaderboard_type;

        leaderboardAllList.addAll(leaderboardTime.all);
        leaderboardMineList.addAll(leaderboardTime.user);

        if (leaderboard_type == 0) {
            Collections.sort(leaderboardAllList, new ComparatorUtils.DistanceComparator());
            Collections.sort(leaderboardMineList, new ComparatorUtils.DistanceComparator());

        } else {
            Collections.sort(leaderboardAllList, new ComparatorUtils.PawsComparator());
            Collections.sort(leaderboardMineList, new ComparatorUtils.PawsComparator());
        }

        arrangeItems(5);
        notifyItemRangeInserted(0, leaderboardItemsVisible.size());
    }

    /**
     * The visible list is rebuilt with last_item_visible_index + 1 overall entries, so the user
     * keeps the same amount revealed. For example, after showMore with 30 entries, the index is 29
     * and 30 are shown again in the new order.
     */
    public void sort(int leaderboard_type) {

        if (leaderboard_type == 0) {
            Collections.sort(leaderboardAllList, new ComparatorUtils.DistanceComparator());
            Collections.sort(leaderboardMineList, new ComparatorUtils.DistanceComparator());

        } else {
            Collections.sort(leaderboardAllList, new ComparatorUtils.PawsComparator());
            Collections.sort(leaderboardMineList, new ComparatorUtils.PawsComparator());
        }

        leaderboardItemsVisible = new ArrayList<>();
        arrangeItems(last_item_visible_index + 1);
        this.leaderboard_type = leaderboard_type;
        notifyDataSetChanged();
    }

    private void showMore() {

        // This also removes the last overall entry, because it sits at last_item_visible_index,
        // and arrangeItems re-adds it. For example, with rows [a0..a4, null, mine] the list
        // shrinks to a0..a3, and the loop then resumes at index 4.
        leaderboardItemsVisible.subList(last_item_visible_index, leaderboardItemsVisible.size()).clear();
        arrangeItems(leaderboardAllList.size());
        notifyDataSetChanged();

        AnalyticsTrackers.getInstance().trackClick(
                "leaderboard",
                "show_more");
    }

    /**
     * Appends up to items_to_add overall entries, capped at 50, then adds any of the user's own
     * entries that are not yet visible after a single null marker. If overall entries remain
     * unrevealed and no marker was added, a trailing null adds the button. For example, with 100
     * entries, the user ranked 70th and items_to_add 5, the rows are a0..a4, null and the user's
     * entry. If the user is in the top five, the rows are a0..a4 and null. With only 3 entries, no
     * marker is added.
     */
    private void arrangeItems(int items_to_add) {

        int max_value = Math.min(leaderboardAllList.size(), 50);
        int added = 0;
        boolean inserted = false;

        for (int i = leaderboardItemsVisible.size(); i < max_value && added < items_to_add; i++, added++) {
            RemoteLeaderboardData data = leaderboardAllList.get(i);
            leaderboardItemsVisible.add(data);
            last_item_visible_index = i;
        }

        for (RemoteLeaderboardData data : leaderboardMineList) {

            if (!leaderboardItemsVisible.contains(data)) {

                if (!inserted) {
                    leaderboardItemsVisible.add(null);
                    inserted = true;
                }

                leaderboardItemsVisible.add(data);
            }
        }

        // Once all of the first min(size, 50) entries are visible, no trailing button is added.
        if (last_item_visible_index + 1 >= max_value) {
            return;
        }

        if (!inserted) {
            leaderboardItemsVisible.add(null);
        }
    }

    public class LeaderboardsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private CardView mCardView;
        private LinearLayout mDataLayout;
        private CircularImageView mImageView;
        private TextView mPositionTextView;
        private TextView mNameTextView;
        private TextView mDataTextView;
        private TextView mDataUnitTextView;
        private ImageButton mShowMoreButton;

        private LeaderboardsViewHolder(View v) {
            super(v);

            mCardView = (CardView) v.findViewById(R.id.leaderboard_row_cardview);
            mDataLayout = (LinearLayout) v.findViewById(R.id.leaderboard_row_data_layout);
            mPositionTextView = (TextView) v.findViewById(R.id.leaderboard_row_position);
            mImageView = (CircularImageView) v.findViewById(R.id.leaderboard_row_image);
            mNameTextView = (TextView) v.findViewById(R.id.leaderboard_row_name);
            mDataTextView = (TextView) v.findViewById(R.id.leaderboard_row_data);
            mDataUnitTextView = (TextView) v.findViewById(R.id.leaderboard_row_data_unit);
            mShowMoreButton = (ImageButton) v.findViewById(R.id.leaderboard_row_show_more_button);
            mShowMoreButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // After all 50 are visible, a marker in front of the user's own rows sits at position
            // 50, so tapping it does nothing.
            if (getAdapterPosition() < 50) { // Max 50 records
                showMore();
            }
        }
    }
}
