/*
 * Shows a grid with header rows between groups by wrapping another RecyclerView adapter and
 * shifting its positions. setSections sorts the sections and stores each header's row in the
 * combined list. Every combined row is then either a header or a row of the wrapped adapter, found
 * by subtracting the headers at or before it. The wrapped adapter's view types are shifted up by
 * one beside a reserved header type, a span lookup makes headers full width, and any change in the
 * wrapped adapter refreshes everything.
 */
package com.torsatia.android.findsterduo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;

/**
 * Wraps a grid adapter and puts a full-width header row before each section. A section starts at
 * a position of the wrapped adapter; with sections at 0 and 4, the headers are rows 0 and 5.
 * The recycler view must already have its GridLayoutManager.
 */
public class SectionedGridRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type reserved for headers; onCreateViewHolder removes the one-step shift from the
     * wrapped adapter's types.
     */
    private static final int SECTION_TYPE = Integer.MIN_VALUE;

    private final int sectionResourceId;
    private final int textResourceId;
    private final LayoutInflater inflater;
    private final RecyclerView.Adapter baseAdapter;
    /**
     * Empty until setSections is called, so rows pass straight through to the wrapped adapter.
     */
    private Section[] sections = new Section[0];

    public SectionedGridRecyclerViewAdapter(Context context, int sectionResourceId, int textResourceId,
                                            RecyclerView recyclerView, RecyclerView.Adapter baseAdapter) {
        this.sectionResourceId = sectionResourceId;
        this.textResourceId = textResourceId;
        this.baseAdapter = baseAdapter;
        inflater = LayoutInflater.from(context);
        // Every change in the wrapped adapter becomes a full refresh, because its ranges are not
        // translated into the shifted positions.
        baseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }
        });
        // The recycler view must already have a GridLayoutManager, or this cast or the call after
        // it fails.
        final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // A header takes every span of its row; each item takes one.
                return isSectionHeader(position) ? layoutManager.getSpanCount() : 1;
            }
        });
    }

    public static class Section {
        int firstPosition;
        /**
         * The header's row in the combined list, filled in by setSections.
         */
        int sectionedPosition;
        CharSequence title;

        public Section(int firstPosition, CharSequence title) {
            this.firstPosition = firstPosition;
            this.title = title;
        }
    }

    public void setSections(Section[] sections) {
        // The array is copied before sorting, so the caller's array keeps its order, but its
        // Section objects are shared and get their sectionedPosition written.
        this.sections = sections.clone();
        Arrays.sort(this.sections, (a, b) -> Integer.compare(a.firstPosition, b.firstPosition));
        for (int i = 0; i < this.sections.length; i++) {
            // Each header moves down by the number of headers before it: first positions 0 and 4
            // give header rows 0 and 5.
            this.sections[i].sectionedPosition = this.sections[i].firstPosition + i;
        }
        notifyDataSetChanged();
    }

    /**
     * Linear scan, run for every position lookup; returns null for an item row.
     */
    private Section sectionAt(int position) {
        for (Section section : sections) {
            if (section.sectionedPosition == position) {
                return section;
            }
        }
        return null;
    }

    private boolean isSectionHeader(int position) {
        return sectionAt(position) != null;
    }

    /**
     * The wrapped adapter's position of a row, or NO_POSITION for a header.
     */
    private int sectionedPositionToPosition(int sectionedPosition) {
        if (isSectionHeader(sectionedPosition)) {
            return RecyclerView.NO_POSITION;
        }
        // With headers at rows 0 and 5, row 7 has both headers at or before it, so it maps to
        // wrapped row 5; row 3 has one header before it and maps to wrapped row 2.
        int offset = 0;
        for (Section section : sections) {
            // Stopping at the first later header relies on the order that setSections sorted.
            if (section.sectionedPosition > sectionedPosition) {
                break;
            }
            offset--;
        }
        return sectionedPosition + offset;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == SECTION_TYPE) {
            View view = inflater.inflate(sectionResourceId, parent, false);
            return new SectionViewHolder(view, textResourceId);
        }
        // Removes the one-step shift added in getItemViewType before the wrapped adapter creates
        // the holder.
        return baseAdapter.onCreateViewHolder(parent, viewType - 1);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Section section = sectionAt(position);
        if (section != null) {
            ((SectionViewHolder) holder).title.setText(section.title);
        } else {
            // The holder was created by the wrapped adapter, so it is bound there with that
            // adapter's own position.
            baseAdapter.onBindViewHolder(holder, sectionedPositionToPosition(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        return isSectionHeader(position) ? SECTION_TYPE
                : baseAdapter.getItemViewType(sectionedPositionToPosition(position)) + 1;
    }

    @Override
    public int getItemCount() {
        // Each section adds exactly one header row to the wrapped adapter's count.
        return baseAdapter.getItemCount() + sections.length;
    }

    private static class SectionViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        SectionViewHolder(View view, int textResourceId) {
            super(view);
            title = view.findViewById(textResourceId);
        }
    }
}
