// Stand-in for yarolegovich's DiscreteScrollView: no registry here serves it.
package com.yarolegovich.discretescrollview;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/** Repeats the wrapped adapter's items without end, starting in the middle on its first item. */
public class InfiniteScrollAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {
    private static final int MIDDLE = Integer.MAX_VALUE / 2;
    private final RecyclerView.Adapter<T> mWrapped;
    private DiscreteScrollView mView;

    private InfiniteScrollAdapter(RecyclerView.Adapter<T> wrapped) { mWrapped = wrapped; }

    public static <T extends RecyclerView.ViewHolder> InfiniteScrollAdapter<T> wrap(RecyclerView.Adapter<T> adapter) {
        return new InfiniteScrollAdapter<>(adapter);
    }

    public int getRealCurrentPosition() { return mView.getCurrentItem() % mWrapped.getItemCount(); }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        // The library's adapter registers an observer on the wrapped adapter to pass its change
        // notices on; this stub registers none, so those notices never reach the list.
        mWrapped.onAttachedToRecyclerView(recyclerView);
        mView = (DiscreteScrollView) recyclerView;
        int n = mWrapped.getItemCount();
        if (n > 0) mView.scrollToPosition(MIDDLE - MIDDLE % n);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        mWrapped.onDetachedFromRecyclerView(recyclerView);
    }

    @NonNull
    @Override
    public T onCreateViewHolder(@NonNull ViewGroup parent, int viewType) { return mWrapped.onCreateViewHolder(parent, viewType); }

    @Override
    public void onBindViewHolder(@NonNull T holder, int position) {
        mWrapped.onBindViewHolder(holder, position % mWrapped.getItemCount());
    }

    @Override
    public int getItemViewType(int position) { return mWrapped.getItemViewType(position % mWrapped.getItemCount()); }

    @Override
    public int getItemCount() { return mWrapped.getItemCount() == 0 ? 0 : Integer.MAX_VALUE; }
}
