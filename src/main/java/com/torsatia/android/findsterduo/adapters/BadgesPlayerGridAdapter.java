/*
 * Shows a grid of badges, each with its title and an image loaded from the badge's URL through
 * RestClient's image loader. A placeholder is shown until the image arrives. The list given at
 * construction decides the item count and the content of every bind.
 */
package com.torsatia.android.findsterduo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.data.remote.RemoteBadgeItem;
import com.torsatia.android.findsterduo.network.RestClient;

import java.util.List;

public class BadgesPlayerGridAdapter extends RecyclerView.Adapter<BadgesPlayerGridAdapter.BadgesPlayerGridViewHolder> {

    private final Context mContext;
    /**
     * Same list object the caller passed in; changes to it appear only after the caller sends a
     * notify call.
     */
    private final List<RemoteBadgeItem> mItems;

    public BadgesPlayerGridAdapter(Context context, List<RemoteBadgeItem> badgeItems) {
        mContext = context;
        mItems = badgeItems;
    }

    @Override
    public BadgesPlayerGridViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the context given at construction rather than the parent's context.
        View view = LayoutInflater.from(mContext).inflate(R.layout.badges_player_grid_item, parent, false);
        return new BadgesPlayerGridViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BadgesPlayerGridViewHolder holder, int i) {
        RemoteBadgeItem item = mItems.get(i);
        holder.title.setText(item.title);
        // fit() sizes the request to the measured ImageView, and centerCrop fills it; the
        // placeholder shows while the load is pending.
        RestClient.instance().getImageLoader()
                .load(item.image_url)
                .fit()
                .centerCrop()
                .placeholder(R.drawable.badge_placeholder)
                .into(holder.image);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    class BadgesPlayerGridViewHolder extends RecyclerView.ViewHolder {

        protected final TextView title;
        protected final ImageView image;

        public BadgesPlayerGridViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.badges_player_grid_item_text);
            image = (ImageView) itemView.findViewById(R.id.badges_player_grid_item_image);
        }
    }
}
