/*
 * Shows all badges in a grid split into titled sections, one per badge group. The group-to-items
 * map comes from the fragment arguments. initGrid sorts the groups and each group's items, joins
 * the items into one flat list for the grid adapter, and records where each group starts so the
 * sectioned adapter can insert a header there. An empty map shows a placeholder instead of the
 * grid.
 */
package com.torsatia.android.findsterduo.fragment.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.adapters.BadgesPlayerGridAdapter;
import com.torsatia.android.findsterduo.adapters.SectionedGridRecyclerViewAdapter;
import com.torsatia.android.findsterduo.data.remote.RemoteBadgeGroup;
import com.torsatia.android.findsterduo.data.remote.RemoteBadgeItem;
import com.torsatia.android.findsterduo.fragment.BaseFragment;
import com.torsatia.android.findsterduo.utils.ComparatorUtils;
import com.torsatia.android.findsterduo.utils.ResourceUtils;
import com.torsatia.android.findsterduo.utils.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Display grid with all badges grouped by type.
 * Tracks: na
 */
public class BadgesPlayerFragment extends BaseFragment {

    /**
     * Argument key for a serializable HashMap from each badge group to its list of badge items.
     */
    public static final String EXTRA_BADGES_LIST = "extra_badges_list";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        Bundle b = getArguments();
        HashMap<RemoteBadgeGroup, List<RemoteBadgeItem>> badgesMap;

        if (b.getSerializable(EXTRA_BADGES_LIST) != null) {
            badgesMap = (HashMap<RemoteBadgeGroup, List<RemoteBadgeItem>>) b.getSerializable(EXTRA_BADGES_LIST);
        } else {
            // A missing map is treated like an empty one, which leads to the placeholder.
            badgesMap = new HashMap<>();
        }

        initGrid(badgesMap);
        return mView;
    }

    @Override
    public String screenName() {
        return ResourceUtils.getString(R.string.badges);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.badges_player;
    }

    @Override
    public boolean trackScreenView() {
        return false;
    }

    private void initGrid(HashMap<RemoteBadgeGroup, List<RemoteBadgeItem>> badgesMap) {

        RecyclerView gridView = (RecyclerView) mView.findViewById(R.id.badges_player_gridview);
        LinearLayout placeholder = (LinearLayout) mView.findViewById(R.id.badges_player_empty_layout);
        // Show/hide empty view
        if(badgesMap.size() == 0) {
            placeholder.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
            return;
        } else {
            placeholder.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
        }

        gridView.setHasFixedSize(true);
        int numOfColumns = Tools.calculateNoOfColumns(mActivity);
        // The column count computed for the screen is raised to at least 3, so a computed 2 still
        // gives 3 columns.
        gridView.setLayoutManager(new GridLayoutManager(mActivity, Math.max(numOfColumns, 3)));

        // Collect all data to sections
        int count = 0;
        List<RemoteBadgeItem> totalList = new ArrayList<>();

        List<RemoteBadgeGroup> groups = new ArrayList<>(badgesMap.keySet());
        Collections.sort(groups, new ComparatorUtils.BadgeGroupComparator());

        List<SectionedGridRecyclerViewAdapter.Section> sections = new ArrayList<>();
        // Each section's first position is the running item count before its group: groups of 2
        // and 3 items give sections at 0 and 2 and a flat list of 5 items. Sorting does not change
        // a group's size, so counting before sorting gives the same offsets.
        for(RemoteBadgeGroup group : groups){
            List<RemoteBadgeItem> elements = badgesMap.get(group);
            sections.add(new SectionedGridRecyclerViewAdapter.Section(count, group.description));
            count += elements.size();

            // Sort list
            Collections.sort(elements, new ComparatorUtils.BadgeItemComparator());
            // Add to total
            totalList.addAll(elements);
        }

        // Wrap the grid adapter in the sectioned adapter
        SectionedGridRecyclerViewAdapter.Section[] dummy = new SectionedGridRecyclerViewAdapter.Section[sections.size()];
        // The sectioned adapter wraps the grid adapter over the flat list and adds header rows
        // using the given header layout and text view; the array is sized to the section count so
        // toArray fills it directly.
        SectionedGridRecyclerViewAdapter mSectionedAdapter = new
                SectionedGridRecyclerViewAdapter(mActivity, R.layout
                .badges_player_grid_header, R.id.badges_player_grid_header_text, gridView, new BadgesPlayerGridAdapter(mActivity, totalList));
        mSectionedAdapter.setSections(sections.toArray(dummy));
        gridView.setAdapter(mSectionedAdapter);

    }

}
