/*
 * Staggers row insertions in a RecyclerView. The adding list holds rows whose add animation is
 * still waiting or running, and its size sets each new row's start delay, 40 ms after the one
 * before. finishAdd removes a row and reports it done, so the delay shrinks as rows finish.
 * endAnimation and endAnimations jump pending rows to their final state, and isRunning counts
 * them.
 */
package com.torsatia.android.findsterduo.animation;

import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * New rows fade in while sliding up, one after another down the list; removals, moves and changes
 * are DefaultItemAnimator's.
 */
public class ListViewItemAnimator extends DefaultItemAnimator {

    private static final long STAGGER_MS = 40;

    private final List<RecyclerView.ViewHolder> adding = new ArrayList<>();

    @Override
    public boolean animateAdd(final RecyclerView.ViewHolder holder) {
        final View view = holder.itemView;
        endAnimation(holder);
        view.setAlpha(0f);
        // Each row starts transparent and half its own height below its final place.
        view.setTranslationY(view.getHeight() / 2f);
        adding.add(holder);
        view.animate().alpha(1f).translationY(0f).setDuration(getAddDuration())
                .setStartDelay((adding.size() - 1) * STAGGER_MS)
                .withEndAction(() -> {
                    // The view's animator is reused, so the start delay is reset before other
                    // animations run on it.
                    view.animate().setStartDelay(0);
                    finishAdd(holder);
                }).start();
        // Returning false tells the RecyclerView that nothing is left for runPendingAnimations,
        // because this animation has already started.
        return false;
    }

    private void finishAdd(RecyclerView.ViewHolder holder) {
        // The removal guard dispatches a row only once, even when both the end action and
        // endAnimation reach this point.
        if (adding.remove(holder)) {
            dispatchAddFinished(holder);
            if (!isRunning()) {
                dispatchAnimationsFinished();
            }
        }
    }

    @Override
    public void endAnimation(RecyclerView.ViewHolder holder) {
        if (adding.contains(holder)) {
            // A cancelled animation does not run its end action, so the row is put in its final
            // state and finished here.
            holder.itemView.animate().setStartDelay(0).cancel();
            holder.itemView.setAlpha(1f);
            holder.itemView.setTranslationY(0f);
            finishAdd(holder);
        }
        super.endAnimation(holder);
    }

    @Override
    public void endAnimations() {
        // Iterates over a copy because endAnimation removes rows from the list.
        for (RecyclerView.ViewHolder holder : new ArrayList<>(adding)) {
            endAnimation(holder);
        }
        super.endAnimations();
    }

    @Override
    public boolean isRunning() {
        return !adding.isEmpty() || super.isRunning();
    }
}
