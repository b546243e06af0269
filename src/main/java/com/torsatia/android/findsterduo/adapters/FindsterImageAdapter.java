/*
 * Shows a horizontal strip of square beacon images, each loaded by Picasso from the beacon's local
 * image file, with the beacon type's avatar as placeholder and the beacon's color as its border.
 * The adapter keeps the beacon list, one selected position and the side length used for every
 * item. setIndexSelected redraws all rows so that only the selected one hides its shadow overlay.
 * Clicks go to the listener with the adapter position, and the adapter never changes the selection
 * on its own.
 */
package com.torsatia.android.findsterduo.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.helper.horizontalpicker.OnItemClickedListener;
import com.torsatia.android.findsterduo.ui.widget.CircularImageView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.droidparts.Injector;

public class FindsterImageAdapter extends RecyclerView.Adapter<FindsterImageAdapter.FindsterImageViewHolder> {

    private List<Beacon> items;
    private final OnItemClickedListener listener;
    /**
     * -1 means nothing is selected; because positions start at 0, every row then keeps its shadow
     * visible.
     */
    private int indexSelected;
    private int itemWidth;

    public FindsterImageAdapter(int itemWidth, OnItemClickedListener listener) {
        this.listener = listener;
        this.itemWidth = itemWidth;
        this.items = new ArrayList<>();
        this.indexSelected = -1;
    }

    @Override
    public FindsterImageViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_findster_selector_item, parent, false);
        return new FindsterImageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FindsterImageViewHolder holder, final int i) {
        Beacon item = items.get(i);
        Picasso.with(Injector.getApplicationContext())
                .load(new File(item.getImagePath()))
                .fit()
                .centerCrop()
                .placeholder(item.getType().avatar())
                .into(holder.mFindsterImage);

        holder.mFindsterImage.setBorderColor(item.getColorInt());

        // Only the row at indexSelected hides the shadow overlay, and every other row shows it, so
        // a selection change must rebind both the old and the new row.
        if (i == indexSelected) {
            holder.mShadowImage.setVisibility(View.INVISIBLE);
        } else {
            holder.mShadowImage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public Beacon getItem(int i) {
        return items.get(i);
    }

    /**
     * A full notifyDataSetChanged is used because both the previously selected row and the new one
     * need rebinding; the value is not range-checked, and -1 clears the selection.
     */
    public void setIndexSelected(int i) {
        indexSelected = i;
        notifyDataSetChanged();
    }

    public int getItemSelected() {
        return indexSelected;
    }

    /**
     * A null list is ignored and the current items stay. A non-null list is stored as given rather
     * than copied, so later changes the caller makes to it reach the adapter without any
     * notification.
     */
    public void setItems(List<Beacon> items) {
        if (items != null) {
            this.items = items;
            notifyDataSetChanged();
        }
    }

    /**
     * The position is found with indexOf, which relies on Beacon.equals, and only that row is
     * redrawn. A beacon not in the list is ignored.
     */
    public void updateItem(Beacon beacon) {
        int i = items.indexOf(beacon);

        if(i != -1){
            items.set(i, beacon);
            notifyItemChanged(i);
        }
    }

    class FindsterImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private CircularImageView mFindsterImage;
        private ImageView mShadowImage;

        private FindsterImageViewHolder(View v) {
            super(v);
            mFindsterImage = (CircularImageView) v.findViewById(R.id.home_findster_selector_item_image);
            mShadowImage = (ImageView) v.findViewById(R.id.home_findster_selector_item_image_shadow);
            // Every item view gets LinearLayout params of itemWidth by itemWidth, so all cells are
            // square whatever size the inflated layout declares.
            v.setLayoutParams(new LinearLayout.LayoutParams(itemWidth, itemWidth));
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the layout is
                // changing, and it is passed to the listener as is.
                listener.onClickView(v, getAdapterPosition());
            }
        }
    }
}
