/*
 * Shows a horizontal level selector and, below it, the objectives of the level currently centered
 * in it. Levels and the beacon come from the fragment arguments. The levels are sorted and a
 * 'LOCKED' placeholder is appended, and the selector is built before the objectives list because
 * the list reads the selector's current item to pick its first level. After that, each change of
 * centered item either swaps the list's level or shows the locked layout. The levels field backs
 * both the selector adapter and onCurrentItemChanged, so their positions match.
 */
package com.torsatia.android.findsterduo.fragment.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.adapters.BadgesLevelsListAdapter;
import com.torsatia.android.findsterduo.adapters.BadgesLevelsSelectorAdapter;
import com.torsatia.android.findsterduo.animation.ListViewItemAnimator;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.data.remote.RemoteBadgeLevel;
import com.torsatia.android.findsterduo.fragment.BaseFragment;
import com.torsatia.android.findsterduo.utils.ComparatorUtils;
import com.torsatia.android.findsterduo.utils.ResourceUtils;
import com.torsatia.android.findsterduo.utils.ScaleAlphaTransformer;
import com.yarolegovich.discretescrollview.DiscreteScrollView;
import com.yarolegovich.discretescrollview.transform.Pivot;

import java.util.ArrayList;
import java.util.Collections;

import org.droidparts.Injector;
import org.droidparts.annotation.inject.InjectView;

/**
 * Display level selector with the objectives of the selected level.
 * Tracks: na
 */
public class BadgesLevelsFragment extends BaseFragment implements DiscreteScrollView.ScrollStateChangeListener<BadgesLevelsSelectorAdapter.LevelsSelectorViewHolder>, DiscreteScrollView.OnItemChangedListener<BadgesLevelsSelectorAdapter.LevelsSelectorViewHolder> {

    /**
     * Argument keys: EXTRA_LEVELS holds a serializable list of levels, and EXTRA_FINDSTER holds
     * the beacon handed to the objectives list adapter.
     */
    public static final String EXTRA_LEVELS = "extra_levels";
    public static final String EXTRA_FINDSTER = "extra_findster";

    @InjectView(id = R.id.badges_levels_selector)
    DiscreteScrollView mLevelSelector;

    @InjectView(id = R.id.badges_levels_list)
    RecyclerView mRecyclerView;

    private ArrayList<RemoteBadgeLevel> levels;
    private Beacon beacon;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        Bundle b = getArguments();

        if (b.getSerializable(EXTRA_LEVELS) != null) {
            // The bundled list is copied so that sorting and appending the locked level in
            // initGrid do not change the list held in the arguments.
            levels = new ArrayList<>((ArrayList<RemoteBadgeLevel>) b.getSerializable(EXTRA_LEVELS));
        } else {
            levels = new ArrayList<>();
        }

        if (b.getSerializable(EXTRA_FINDSTER) != null) {
            beacon = (Beacon) b.getSerializable(EXTRA_FINDSTER);
        }

        // Without a beacon, neither the selector nor the list gets an adapter.
        if (beacon != null) {
            initGrid(levels);
            initList(beacon);
        }

        return mView;
    }

    @Override
    public String screenName() {
        return ResourceUtils.getString(R.string.levels);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.badges_levels;
    }

    @Override
    public boolean trackScreenView() {
        return false;
    }

    @Override
    public void onScroll(float scrollPosition, int currentIndex, int newIndex, @Nullable BadgesLevelsSelectorAdapter.LevelsSelectorViewHolder currentHolder, @Nullable BadgesLevelsSelectorAdapter.LevelsSelectorViewHolder newCurrent) {

    }

    @Override
    public void onScrollStart(@NonNull BadgesLevelsSelectorAdapter.LevelsSelectorViewHolder currentItemHolder, int adapterPosition) {

    }

    @Override
    public void onScrollEnd(@NonNull BadgesLevelsSelectorAdapter.LevelsSelectorViewHolder currentItemHolder, int adapterPosition) {

    }

    @Override
    public void onCurrentItemChanged(@Nullable BadgesLevelsSelectorAdapter.LevelsSelectorViewHolder holder, int adapterPosition) {

        // adapterPosition indexes the same list the selector adapter was built from, including the
        // appended locked level; a level without objectives shows the locked layout and hides the
        // list.
        RemoteBadgeLevel level = levels.get(adapterPosition);
        LinearLayout llLocked = (LinearLayout) mView.findViewById(R.id.badges_levels_level_locked);
        if (level.getObjectives().isEmpty()) {
            llLocked.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        } else {
            llLocked.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
            ((BadgesLevelsListAdapter) mRecyclerView.getAdapter()).setLevel(level);
        }

    }

    private void initGrid(ArrayList<RemoteBadgeLevel> levels) {

        // sort levels
        Collections.sort(levels, new ComparatorUtils.BadgeLevelsComparator());

        // Add empty level at the end to pretend 'LOCKED'
        int defaultIndex = levels.size() > 0 ? levels.size() - 1 : 0;
        // defaultIndex was taken before the add, so it points at the last real level: with three
        // levels it is 2 and the locked entry takes index 3; with no levels it is 0, which is the
        // locked entry itself.
        RemoteBadgeLevel locked = new RemoteBadgeLevel();
        locked.index = levels.size();
        // The identifier is built from the placeholder's index, e.g. level_3 after three real
        // levels.
        locked.identifier = "level_" + locked.index;
        locked.title = "LOCKED";
        levels.add(locked);

        BadgesLevelsSelectorAdapter adapter = new BadgesLevelsSelectorAdapter(levels);
        mLevelSelector.setAdapter(adapter);
        // Centering the last real level makes it the starting item that initList reads through
        // getCurrentItem.
        mLevelSelector.scrollToPosition(defaultIndex);
        // The fragment listens for item changes to swap the objectives list; the scroll callbacks
        // are registered but have empty bodies.
        mLevelSelector.addOnItemChangedListener(this);
        mLevelSelector.addScrollStateChangeListener(this);
        // Side items shrink to 60% scale and 80% alpha around their center while the centered item
        // stays full size.
        mLevelSelector.setItemTransformer(new ScaleAlphaTransformer.Builder()
                .setMaxScale(1f)
                .setMinScale(0.6f)
                .setMinAlpha(0.8f)
                .setPivotX(Pivot.X.CENTER)
                .setPivotY(Pivot.Y.CENTER)
                .build());
    }

    private void initList(Beacon beacon) {

        // Must run after initGrid, since the selector's adapter and starting position decide which
        // level the list shows first.
        RemoteBadgeLevel firstLevel = levels.get(mLevelSelector.getCurrentItem());

        mRecyclerView.setLayoutManager(linearLayoutManager());
        mRecyclerView.setItemAnimator(new ListViewItemAnimator());
        mRecyclerView.setAdapter(new BadgesLevelsListAdapter(firstLevel, beacon));
    }

    private RecyclerView.LayoutManager linearLayoutManager() {

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(Injector.getApplicationContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        return linearLayoutManager;
    }

}
