package com.torsatia.android.findsterduo.helper.horizontalpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.joda.time.DateTime;

import java.util.ArrayList;

/**
 * A horizontal strip of days, seven across the screen, ending today until setDays gives the days.
 * A tap on a day with data selects it; every tap is passed to the listener. It draws no hover
 * ring, month label or today button, so those options only keep the builder chain.
 */
public class HorizontalPicker extends LinearLayout implements OnItemClickedListener {

    private static final int DAYS_ACROSS = 7;

    private RecyclerView recyclerView;
    private HorizontalPickerAdapter adapter;
    private DatePickerListener listener;
    private boolean autoSelect = true;

    public HorizontalPicker(Context context) {
        super(context);
    }

    public HorizontalPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HorizontalPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public HorizontalPicker showHover(boolean show) {
        return this;
    }

    public HorizontalPicker showTodayButton(boolean show) {
        return this;
    }

    public HorizontalPicker showMonth(boolean show) {
        return this;
    }

    /**
     * When on, the last day is selected at init and whenever days are set.
     */
    public HorizontalPicker setAutoSelect(boolean autoSelect) {
        this.autoSelect = autoSelect;
        return this;
    }

    public HorizontalPicker setListener(DatePickerListener listener) {
        this.listener = listener;
        return this;
    }

    public void init() {
        removeAllViews();
        int itemWidth = getResources().getDisplayMetrics().widthPixels / DAYS_ACROSS;
        adapter = new HorizontalPickerAdapter(itemWidth, this, DAYS_ACROSS, DAYS_ACROSS - 1);
        recyclerView = new RecyclerView(getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(adapter);
        recyclerView.setOverScrollMode(OVER_SCROLL_NEVER);
        new LinearSnapHelper().attachToRecyclerView(recyclerView);
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        recyclerView.scrollToPosition(adapter.getItemCount() - 1);
        autoSelectLast();
    }

    public void setDays(ArrayList<Day> days) {
        adapter.setDays(days);
        recyclerView.scrollToPosition(adapter.getItemCount() - 1);
        autoSelectLast();
    }

    /**
     * The number of days in the strip.
     */
    public int getNumDays() {
        return adapter.getItemCount();
    }

    /**
     * Selects the day at position (the date is that day's), scrolls it into view and tells the
     * listener.
     */
    public void selectItem(int position, DateTime date) {
        for (int i = 0; i < adapter.getItemCount(); i++) {
            adapter.getItem(i).setSelected(i == position);
        }
        adapter.notifyDataSetChanged();
        recyclerView.smoothScrollToPosition(position);
        if (listener != null) {
            listener.onDateSelected(adapter.getItem(position));
        }
    }

    @Override
    public void onClickView(View view, int position) {
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        Day day = adapter.getItem(position);
        if (day.hasData()) {
            selectItem(position, day.getDate());
        } else if (listener != null) {
            listener.onDateSelected(day);
        }
    }

    private void autoSelectLast() {
        if (autoSelect && adapter.getItemCount() > 0) {
            int last = adapter.getItemCount() - 1;
            selectItem(last, adapter.getItem(last).getDate());
        }
    }
}
