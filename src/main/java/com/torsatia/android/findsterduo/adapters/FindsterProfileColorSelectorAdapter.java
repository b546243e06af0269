/*
 * Shows one selectable row per entry in the given color array, tinting each row's image with that
 * color through setColorFilter. The array length is the item count. Tapping a row smooth-scrolls
 * the RecyclerView to that row, using the RecyclerView captured when the adapter is attached.
 */
package com.torsatia.android.findsterduo.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.torsatia.android.findsterduo.R;

public class FindsterProfileColorSelectorAdapter extends RecyclerView.Adapter<FindsterProfileColorSelectorAdapter.FindsterProfileColorSelectorViewHolder> {

    private int[] colors;
    private RecyclerView parentRecycler;

    /**
     * The array is stored as given, not copied, so changes to it show up only after the next bind.
     */
    public FindsterProfileColorSelectorAdapter(int[] colors) {
        this.colors = colors;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The RecyclerView is kept so the view holders' click handler can scroll it; before
        // attachment this field is null.
        parentRecycler = recyclerView;
    }

    @Override
    public FindsterProfileColorSelectorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.findster_profile_color_selector_row, parent, false);
        return new FindsterProfileColorSelectorViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FindsterProfileColorSelectorViewHolder holder, int position) {
        // Each color int becomes a tint on the row's image, so a single drawable serves every
        // color.
        holder.imageView.setColorFilter(colors[position]);
    }

    @Override
    public int getItemCount() {
        return colors.length;
    }

    public class FindsterProfileColorSelectorViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView imageView;

        private FindsterProfileColorSelectorViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.findster_profile_color_selector_image);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition may be RecyclerView.NO_POSITION (-1) during layout changes, and
            // it is passed straight to the scroll call.
            parentRecycler.smoothScrollToPosition(getAdapterPosition());
        }
    }
}
