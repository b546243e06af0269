/*
 * Shows downloaded Mapbox offline map regions as swipe-to-reveal rows, and a hidden delete button
 * passes the tapped region to the listener's onDeletePermission. Row names come from JSON stored
 * in each region's metadata, with a formatted string holding the region ID as a fallback. Each
 * bind also asks the region for its status asynchronously and logs its name, map type and
 * downloaded size. ViewBinderHelper keeps the open or closed swipe state of each row keyed by
 * region ID.
 */
package com.torsatia.android.findsterduo.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;
import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.logging.Log;
import com.torsatia.android.findsterduo.utils.Preferences;
import com.torsatia.android.findsterduo.utils.ResourceUtils;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus;

import org.droidparts.Injector;
import org.json.JSONObject;

/**
 * = = = = O F F L I N E  R E G I O N   A D A P T E R = = = =
 */
public class OfflineRegionAdapter extends RecyclerView.Adapter<OfflineRegionAdapter.OfflineRegionViewHolder> {

    protected final String TAG = getClass().getSimpleName();

    private OfflineRegion[] offlineRegions;
    private OnOfflineRegionActionListener callback;
    private final ViewBinderHelper viewBinderHelper;

    public OfflineRegionAdapter(final OfflineRegion[] offlineRegions, final OnOfflineRegionActionListener callback) {
        this.callback = callback;
        // A null input becomes an empty array, so getItemCount and the binding code never need a
        // null check; updateList applies the same rule.
        this.offlineRegions = offlineRegions != null ? offlineRegions : new OfflineRegion[0];

        viewBinderHelper = new ViewBinderHelper();
        // Opening one row's swipe closes any other open row, so at most one delete button is
        // exposed at a time.
        viewBinderHelper.setOpenOnlyOne(true);
    }

    @Override
    public OfflineRegionViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.offline_region_row, parent, false);
        return new OfflineRegionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final OfflineRegionViewHolder holder, final int position) {
        final OfflineRegion offlineRegion = offlineRegions[position];

        // Keying by region ID instead of position lets the swipe state follow the region when the
        // list changes, and restores it onto whatever recycled layout now shows that region.
        viewBinderHelper.bind(holder.mLayout, String.valueOf(offlineRegion.getID()));

        final String regionName = getRegionName(offlineRegion);
        holder.mName.setText(regionName);
        holder.showOptions(position);
        // A status request is sent on every bind, so scrolling a row back into view logs its
        // region again.
        logRegion(offlineRegion);
    }

    @Override
    public int getItemCount() {
        return offlineRegions.length;
    }

    public void updateList(final OfflineRegion[] offlineRegions) {
        this.offlineRegions = offlineRegions != null ? offlineRegions : new OfflineRegion[0];
        super.notifyDataSetChanged();
    }

    /**
     * = = = = O F F L I N E  R E G I O N  V I E W  H O L D E R = = = =
     */
    public class OfflineRegionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private SwipeRevealLayout mLayout;
        private LinearLayout mCard;
        private TextView mName;
        private Button mDelete;

        /**
         * This is a per-holder flag. A holder that has played the hint once won't play it again,
         * but a different holder bound to position 0 still can.
         */
        private boolean animated = false;

        private OfflineRegionViewHolder(final View view) {
            super(view);

            this.mLayout = (SwipeRevealLayout) view.findViewById(R.id.offline_region_row_layout);
            this.mCard = (LinearLayout) view.findViewById(R.id.offline_region_row_cardview);
            this.mName = (TextView) view.findViewById(R.id.offline_region_row_name);
            this.mDelete = (Button) view.findViewById(R.id.offline_region_row_delete);
            this.mDelete.setOnClickListener(this);
        }

        @Override
        public void onClick(final View v) {
            final int position = getAdapterPosition();
            // The position is read at click time so that a recycled holder deletes the region it
            // currently shows.
            final OfflineRegion offlineRegion = offlineRegions[position];
            callback.onDeletePermission(offlineRegion);
        }

        private void showOptions(final int position) {
            /**
             * Animate first item on list to signal there are swipe options
             */
            if (position == 0 && !animated) {
                // The animation is loaded with the application context taken from Injector, since
                // the holder keeps no context of its own.
                final Animation showMoreAnimation = AnimationUtils.loadAnimation(Injector.getApplicationContext(), R.anim.show_more);
                mCard.startAnimation(showMoreAnimation);
                animated = true;
            }
        }
    }

    /**
     * Return the offline region name, or the offline region id if a name is not set
     *
     * @param offlineRegion the offline region
     *
     * @return the name
     */
    private String getRegionName(final OfflineRegion offlineRegion) {
        String name;
        try {
            final byte[] metadata = offlineRegion.getMetadata();
            // Metadata is stored as UTF-8 encoded JSON. The same decoding is repeated in
            // getMapType.
            final String string = new String(metadata, "UTF-8");
            final JSONObject jsonObject = new JSONObject(string);
            name = jsonObject.getString("FIELD_REGION_NAME");
        } catch (Exception e) {
            name = String.format(ResourceUtils.getString(R.string.region_name), offlineRegion.getID());
        }
        return name;
    }

    private Preferences.MapType getMapType(final OfflineRegion offlineRegion) {
        Preferences.MapType mapType;
        try {
            final byte[] metadata = offlineRegion.getMetadata();
            final String string = new String(metadata, "UTF-8");
            final JSONObject jsonObject = new JSONObject(string);
            final int type = jsonObject.getInt("FIELD_MAP_TYPE");
            // The stored int is used as an ordinal into MapType.values(). A value that is out of
            // range throws, and the catch below then turns it into null.
            mapType = Preferences.MapType.values()[type];
        } catch (Exception e) {
            // A null result shows up as "null" in the log line of logRegion.
            mapType = null;
        }
        return mapType;
    }

    private void logRegion(final OfflineRegion offlineRegion) {
        offlineRegion.getStatus(new OfflineRegion.OfflineRegionStatusCallback() {
            @Override
            public void onStatus(OfflineRegionStatus status) {
                String regionName = getRegionName(offlineRegion);
                Preferences.MapType mapType = getMapType(offlineRegion);
                // 1048576 bytes is 1024 × 1024. Integer division truncates, so 5,500,000 bytes is
                // logged as 5mb.
                long sizeMb = status.getCompletedResourceSize() / 1048576;
                Log.i(TAG, "Region: " + regionName + ", Map Type: " + mapType + ", Size: " + sizeMb + "mb");
            }

            @Override
            public void onError(String error) {

            }
        });
    }

    /**
     * The adapter's owner implements this to react to the delete button. The adapter itself
     * removes nothing; the owner must call updateList to refresh the rows.
     */
    public interface OnOfflineRegionActionListener {
        void onDeletePermission(final OfflineRegion offlineRegion);
    }

}
