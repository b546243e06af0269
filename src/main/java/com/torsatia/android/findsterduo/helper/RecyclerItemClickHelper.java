/*
 * Gives RecyclerView rows click handling: addTo hooks child attachment, and each attached row gets
 * a click listener. That listener forwards the row's current adapter position to whatever listener
 * is set at click time.
 */
package com.torsatia.android.findsterduo.helper;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Item clicks for a RecyclerView: each attached row gets a click listener that reports its
 * adapter position.
 */
public class RecyclerItemClickHelper {

    private OnItemClickListener listener;

    private RecyclerItemClickHelper(final RecyclerView recyclerView) {
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {
                // This replaces any click listener the row view had, and it is set again on each
                // attach.
                view.setOnClickListener(v -> {
                    // The position is looked up at click time, so moves and inserts are respected.
                    // A row whose position is unknown, such as one being removed, gives
                    // NO_POSITION and is ignored.
                    int position = recyclerView.getChildAdapterPosition(v);
                    if (listener != null && position != RecyclerView.NO_POSITION) {
                        listener.onItemClicked(recyclerView, position, v);
                    }
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {
            }
        });
    }

    public static RecyclerItemClickHelper addTo(RecyclerView recyclerView) {
        return new RecyclerItemClickHelper(recyclerView);
    }

    public RecyclerItemClickHelper setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
        return this;
    }

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }
}
