/*
 * Backs a RecyclerView that shows a strip of consecutive days. The constructor fills the list from
 * a start date, and setDays can later replace it. Each bound view is styled by its Day's state. A
 * tap reports the view and its adapter position to the OnItemClickedListener.
 */
package com.torsatia.android.findsterduo.helper.horizontalpicker;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.utils.ResourceUtils;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class HorizontalPickerAdapter extends RecyclerView.Adapter<HorizontalPickerAdapter.ViewHolder> {

    private ArrayList<Day> items;
    private int itemWidth;
    private final OnItemClickedListener listener;

    /**
     * The list starts numDaysToShift days before now and holds numDaysToShow days. For example, 7
     * and 3 give the days from three days ago through three days ahead.
     */
    public HorizontalPickerAdapter(int itemWidth, OnItemClickedListener listener,
                                   int numDaysToShow, int numDaysToShift) {
        this.itemWidth = itemWidth;
        this.listener = listener;
        items = new ArrayList<>();

        DateTime now = new DateTime();
        DateTime firstDay = now.minusDays(numDaysToShift);

        generateDays(numDaysToShow, firstDay);
    }

    private void generateDays(int numDaysToShow, DateTime startE) {
        for (int i = 0; i < numDaysToShow; i++) {
            // Index i in the list is always the start day plus i days.
            final DateTime next = startE.plusDays(i);
            Day d = new Day(next);
            this.items.add(d);
        }
    }

    @Override
    public HorizontalPickerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View viewItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.date_picker_day,
                parent, false);
        return new ViewHolder(viewItem);
    }

    @Override
    public void onBindViewHolder(HorizontalPickerAdapter.ViewHolder holder, int position) {
        Day value = getItem(position);
        holder.day.setText(value.getDay());
        holder.week_day.setText(value.getWeekDay());

        // Selected takes precedence over hasData. The background is reset to 0 in the other
        // branches, so a recycled view does not keep the selected drawable.
        if (value.isSelected()) {
            holder.day.setBackgroundResource(R.drawable.background_day_selected);
            holder.day.setTextColor(ResourceUtils.getColor(R.color.white));
            holder.week_day.setTextColor(ResourceUtils.getColor(R.color.dark_gray));
        } else if (value.hasData()) {
            holder.day.setBackgroundResource(0);
            holder.day.setTextColor(ResourceUtils.getColor(R.color.dark_gray));
            holder.week_day.setTextColor(ResourceUtils.getColor(R.color.dark_gray));
        } else {
            holder.day.setBackgroundResource(0);
            holder.day.setTextColor(ResourceUtils.getColor(R.color.light_gray));
            holder.week_day.setTextColor(ResourceUtils.getColor(R.color.light_gray));
        }
    }

    public Day getItem(int position) {
        return items.get(position);
    }

    public void setDays(ArrayList<Day> days) {
        // A null or empty list is ignored and the current days stay shown; otherwise the given
        // list itself becomes the backing list.
        if (days != null && days.size() > 0) {
            this.items = days;
            this.notifyDataSetChanged();
        }

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Inner (non-static) class, so it can read the adapter's itemWidth and listener.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView week_day;
        private TextView day;

        public ViewHolder(View view) {
            super(view);
            day = (TextView) view.findViewById(R.id.date_picker_day_day_textview);
            week_day = (TextView) view.findViewById(R.id.date_picker_day_week_day_textview);
            // Every item's week-day label gets the same fixed width from the constructor.
            week_day.setWidth(itemWidth);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onClickView(view, getAdapterPosition());
            }
        }
    }
}
