/*
 * Shows care-profile question groups as a sorted list. Each row shows the group title and
 * description, a top line that only the first row shows, and a red dot when mandatory questions
 * are still open. Tapping a row passes its group to OnGroupSelectedListener. The list starts empty
 * and is replaced as a whole by updateItems.
 */
package com.torsatia.android.findsterduo.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.data.remote.careprofile.QuestionGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CareProfileGroupAdapter extends RecyclerView.Adapter<CareProfileGroupAdapter.CareProfileGroupViewHolder> {

    private List<QuestionGroup> form;
    private OnGroupSelectedListener callback;

    public CareProfileGroupAdapter(OnGroupSelectedListener callback) {
        this.callback = callback;
        form = new ArrayList<>();
    }

    @Override
    public CareProfileGroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.care_profile_group_row, parent, false);
        return new CareProfileGroupViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CareProfileGroupViewHolder holder, int position) {
        QuestionGroup item = form.get(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Only the first row shows the top connector line.
        holder.top.setVisibility((position == 0) ? View.VISIBLE : View.GONE);
        // The red dot appears when at least one mandatory question in the group is not completed.
        holder.red_dot.setVisibility((item.not_completed_mandatory > 0) ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return form.size();
    }

    public void updateItems(final List<QuestionGroup> items) {
        // Collections.sort reorders the caller's list in place by QuestionGroup's natural order.
        // The adapter then keeps that same list object.
        Collections.sort(items);
        form = items;
        notifyDataSetChanged();
    }

    class CareProfileGroupViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView title;
        private TextView description;
        private View top;
        private View bottom;
        private ImageView red_dot;


        private CareProfileGroupViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.care_profile_group_row_title);
            description = itemView.findViewById(R.id.care_profile_group_row_description);
            top = itemView.findViewById(R.id.care_profile_group_row_top_line);
            bottom = itemView.findViewById(R.id.care_profile_group_row_bottom_line);
            red_dot = itemView.findViewById(R.id.care_profile_group_row_red_dot);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int adapterPosition = getAdapterPosition();
            // A tap on a row with no current adapter position sends no callback and refreshes the
            // whole list instead. This can happen between a data change and the next layout.
            if (adapterPosition != RecyclerView.NO_POSITION) {
                // Reads the group at the current position, so the tap reports the group shown in
                // the row even after items have moved.
                callback.onGroupSelected(form.get(adapterPosition));

            } else {
                notifyDataSetChanged();
            }
        }
    }

    public interface OnGroupSelectedListener {
        void onGroupSelected(QuestionGroup group);
    }
}
