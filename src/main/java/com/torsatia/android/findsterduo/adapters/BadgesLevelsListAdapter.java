/*
 * Shows the objectives of one badge level as rows, each with its title and description
 * personalised with the beacon's first name, an unlocked-over-required count and a badge image.
 * The level may be absent at first; the row count stays zero until setLevel supplies one, which
 * redraws the whole list. Images come from the REST client's image loader, and for objectives not
 * yet complete any pending load is cancelled and a locked drawable is shown instead.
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
import com.torsatia.android.findsterduo.data.remote.RemoteBadgeLevel;
import com.torsatia.android.findsterduo.data.remote.RemoteBadgeLevelObjective;
import com.torsatia.android.findsterduo.network.RestClient;
import com.torsatia.android.findsterduo.utils.Tools;

import java.util.StringTokenizer;

import org.droidparts.Injector;

public class BadgesLevelsListAdapter extends RecyclerView.Adapter<BadgesLevelsListAdapter.LevelsListViewHolder> {

    private RemoteBadgeLevel level;
    private Beacon beacon;
    /**
     * Scratch value rewritten on every bind; it holds the unlocked count capped at the required
     * quantity.
     */
    private int qtyUnlocked;

    public BadgesLevelsListAdapter(RemoteBadgeLevel level, Beacon beacon) {
        this.level = level;
        this.beacon = beacon;
    }

    @Override public LevelsListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.badges_levels_list_row, parent, false);
        return new LevelsListViewHolder(itemView);
    }

    @Override public void onBindViewHolder(BadgesLevelsListAdapter.LevelsListViewHolder holder, int position) {
        RemoteBadgeLevelObjective objective = level.getObjectives().get(position);

        // Only the first whitespace-separated word is used, so "Rex Junior" yields "Rex"; the name
        // needs at least one token or nextToken throws NoSuchElementException.
        StringTokenizer st = new StringTokenizer(beacon.getName());
        String beaconName = st.nextToken();

        holder.title.setText(objective.title.replace("$findster_name", beaconName));
        holder.description.setText(objective.description.replace("$findster_name", beaconName));

        // Caps the displayed count, so 7 unlocked of 5 required shows "5/5".
        if (objective.quantity_unlocked >= objective.quantity) {
            qtyUnlocked = objective.quantity;
        } else {
            qtyUnlocked = objective.quantity_unlocked;
        }

        holder.count.setText(String.valueOf(qtyUnlocked) + "/" + objective.quantity);

        if (objective.quantity_unlocked < objective.quantity) {
            // Cancelling first stops a load started for this recycled view's earlier row from
            // later overwriting the locked image.
            RestClient.instance().getImageLoader().cancelRequest(holder.image);
            holder.image.setImageResource(R.drawable.badge_locked);
        } else {
            RestClient.instance().getImageLoader().load(objective.getBadge().image_url).fit().centerCrop().placeholder(R.drawable.badge_placeholder).into(holder.image);
        }

        // Builds one small icon per required unit; for example, quantity 3 with 1 unlocked gives
        // three locked icons, of which the first loads the badge image.
        for (int i = 0; i < objective.quantity; i++) {
            ImageView iv = new ImageView(Injector.getApplicationContext());
            iv.setImageResource(R.drawable.badge_locked);
            iv.setLayoutParams(holder.layoutParams);
            if (i < objective.quantity_unlocked) {
                RestClient.instance().getImageLoader().load(objective.getBadge().image_url).fit().centerCrop().placeholder(R.drawable.badge_placeholder).into(iv);
            }
        }
    }

    @Override public int getItemCount() {
        // A null level or null objectives yields no rows, so onBindViewHolder is never called
        // before setLevel provides data.
        if (level == null || level.getObjectives() == null) {
            return 0;
        } else {
            return level.getObjectives().size();
        }
    }

    public void setLevel(RemoteBadgeLevel level) {
        this.level = level;
        this.notifyDataSetChanged();
    }

    class LevelsListViewHolder extends RecyclerView.ViewHolder {

        private ImageView image;
        private TextView count;
        private TextView title;
        private TextView description;
        private ViewGroup.MarginLayoutParams layoutParams;

        public LevelsListViewHolder(View view) {
            super(view);

            image = (ImageView) view.findViewById(R.id.badges_levels_list_row_image);
            count = (TextView) view.findViewById(R.id.badges_count);
            title = (TextView) view.findViewById(R.id.badges_levels_list_row_title);
            description = (TextView) view.findViewById(R.id.badges_levels_list_row_description);

            // A 20dp square with a 5dp right margin, built once per holder and shared by every
            // icon created during binding.
            int widthHeight = (int) Tools.convertDpToPixel(20);
            int margin = (int) Tools.convertDpToPixel(5);
            layoutParams = new LinearLayout.LayoutParams(widthHeight, widthHeight);
            layoutParams.setMargins(0, 0, margin, 0);
        }
    }
}
