/*
 * Shows a list of badge levels, each with a "Level N" title, its upper-cased title and an image
 * fetched through RestClient's image loader. The last level in the list shows a lock icon instead
 * of an image. Tapping a row smooth-scrolls the RecyclerView to that row. The RecyclerView
 * reference is captured in onAttachedToRecyclerView, so the adapter must be attached before any
 * row is tapped.
 */
package com.torsatia.android.findsterduo.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.data.remote.RemoteBadgeLevel;
import com.torsatia.android.findsterduo.network.RestClient;

import java.util.ArrayList;
import java.util.Locale;

public class BadgesLevelsSelectorAdapter extends RecyclerView.Adapter<BadgesLevelsSelectorAdapter.LevelsSelectorViewHolder> {

    /**
     * The caller's list, kept without copying; changes the caller makes appear only after the
     * caller notifies the adapter.
     */
    private ArrayList<RemoteBadgeLevel> levels;
    /**
     * Set when the adapter is attached and used only by the row click handler to scroll.
     */
    private RecyclerView parentRecycler;

    public BadgesLevelsSelectorAdapter(ArrayList<RemoteBadgeLevel> levels) {
        this.levels = levels;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        parentRecycler = recyclerView;
    }

    @Override
    public BadgesLevelsSelectorAdapter.LevelsSelectorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.badges_levels_selector_item, parent, false);
        return new LevelsSelectorViewHolder(view);
    }

    @Override
    public void onBindViewHolder(LevelsSelectorViewHolder holder, int position) {
        RemoteBadgeLevel level = levels.get(position);
        // Uses the level's own index, not the row position; for example, index 3 gives "Level 3"
        // whatever row it sits in.
        holder.titleTextView.setText(String.format(Locale.getDefault(), "Level %d", level.index));
        holder.descriptionTextView.setText(level.title.toUpperCase());

        // The final row is the locked level. Its image request is cancelled first because holders
        // are recycled: a load started while this holder showed another level could finish later
        // and replace the lock icon.
        if (position == levels.size() - 1) {
            RestClient.instance().getImageLoader().cancelRequest(holder.image);
            holder.image.setImageResource(R.drawable.ic_lock);
        } else {
            RestClient.instance().getImageLoader()
                    .load(level.image_url)
                    .fit()
                    .centerCrop()
                    .placeholder(R.drawable.badge_placeholder)
                    .into(holder.image);
        }
    }

    @Override
    public int getItemCount() {
        return levels.size();
    }

    public class LevelsSelectorViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView image;
        private TextView titleTextView;
        private TextView descriptionTextView;

        public LevelsSelectorViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.badges_levels_selector_item_image);
            titleTextView = itemView.findViewById(R.id.badges_levels_selector_item_title);
            descriptionTextView = itemView.findViewById(R.id.badges_levels_selector_item_description);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Scrolls to the holder's current adapter position, which brings the tapped level into
            // view.
            parentRecycler.smoothScrollToPosition(this.getAdapterPosition());
        }
    }
}
