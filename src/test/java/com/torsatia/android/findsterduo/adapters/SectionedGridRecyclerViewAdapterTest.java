/*
 * Robolectric test of a grid adapter that wraps a plain adapter and inserts section headers. Six
 * cells are wrapped on a three-column grid, and two sections are given in unsorted order. The test
 * binds positions directly through the adapter's own view types, checks the total count, which
 * positions hold headers and which cell each other position maps to, and checks that headers span
 * the whole row.
 */
package com.torsatia.android.findsterduo.adapters;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SectionedGridRecyclerViewAdapterTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Cells show their own position in the wrapped adapter. */
    private static class Cells extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText("cell " + position);
        }

        @Override
        public int getItemCount() {
            // Six cells, so two sections give 6 + 2 = 8 positions.
            return 6;
        }
    }

    /**
     * Creates a holder of the view type reported for the position and binds it without any layout,
     * so headers and cells are told apart only by getItemViewType.
     */
    private String textAt(SectionedGridRecyclerViewAdapter adapter, RecyclerView parent, int position) {
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return ((TextView) holder.itemView).getText().toString();
    }

    @Test
    public void headersComeBeforeEachSectionAndSpanTheGrid() {
        RecyclerView recyclerView = new RecyclerView(context);
        GridLayoutManager grid = new GridLayoutManager(context, 3);
        recyclerView.setLayoutManager(grid);
        SectionedGridRecyclerViewAdapter adapter = new SectionedGridRecyclerViewAdapter(context, android.R.layout.simple_list_item_1,
                android.R.id.text1, recyclerView, new Cells());
        // Sections are given with cell 4 before cell 0; header First at position 0 shows that the
        // adapter orders them by first cell. Positions are then 0 First, 1 to 4 cells 0 to 3, 5
        // Second, 6 and 7 cells 4 and 5.
        adapter.setSections(new SectionedGridRecyclerViewAdapter.Section[]{
                new SectionedGridRecyclerViewAdapter.Section(4, "Second"),
                new SectionedGridRecyclerViewAdapter.Section(0, "First")});

        assertEquals(8, adapter.getItemCount());
        assertEquals("First", textAt(adapter, recyclerView, 0));
        assertEquals("cell 0", textAt(adapter, recyclerView, 1));
        assertEquals("cell 3", textAt(adapter, recyclerView, 4));
        assertEquals("Second", textAt(adapter, recyclerView, 5));
        assertEquals("cell 5", textAt(adapter, recyclerView, 7));
        // The adapter put its own span lookup on the grid it was given: header 5 takes all 3
        // columns, and cell 4 at position 6 takes one.
        assertEquals(3, grid.getSpanSizeLookup().getSpanSize(5));
        assertEquals(1, grid.getSpanSizeLookup().getSpanSize(6));
    }
}
