/*
 * Shows one time period of the leaderboard as a vertical RecyclerView list.
 * LeaderboardsBaseFragment builds each page with start, which stores the period's data as a
 * Serializable argument that is read back when the view is created. sort creates and loads the
 * adapter on its first call and afterwards only asks the existing adapter to re-sort, so the
 * parent can re-sort a page by type whenever it is shown.
 */
package com.torsatia.android.findsterduo.fragment.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.adapters.LeaderboardsAdapter;
import com.torsatia.android.findsterduo.animation.ListViewItemAnimator;
import com.torsatia.android.findsterduo.data.remote.RemoteLeaderboardTime;
import com.torsatia.android.findsterduo.fragment.BaseFragment;
import com.torsatia.android.findsterduo.utils.ResourceUtils;

import org.droidparts.Injector;
import org.droidparts.annotation.inject.InjectView;

public class LeaderboardsFragment extends BaseFragment {

    public static final String EXTRA_LEADERBOARD = "extra_time";

    @InjectView(id = R.id.leaderboard_fragment_recyclerview)
    RecyclerView mRecyclerView;

    private RemoteLeaderboardTime mRemoteLeaderboardTime;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Requires the argument bundle set by start; for a fragment created another way,
        // getArguments() returns null and this line throws.
        mRemoteLeaderboardTime = (RemoteLeaderboardTime) getArguments().getSerializable(EXTRA_LEADERBOARD);

        LinearLayoutManager manager = new LinearLayoutManager(Injector.getApplicationContext());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(manager);
        mRecyclerView.setItemAnimator(new ListViewItemAnimator());
        // A new view has no adapter yet, so the list is first loaded sorted by distance; the
        // parent re-sorts it with its selected type when this page is selected.
        if (mRecyclerView.getAdapter() == null) {
            sort(LeaderboardsBaseFragment.LEADERBOARD_TYPE_DISTANCE);
        }

        return mView;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.leaderboard_fragment;
    }

    @Override
    public boolean trackScreenView() {
        return false;
    }

    @Override
    public String screenName() {
        return ResourceUtils.getString(R.string.leaderboards);
    }

    /**
     * The first call creates the adapter and loads the period data with the given type; later
     * calls keep the loaded data and only reorder it. The view must exist, since mRecyclerView is
     * used directly.
     */
    public void sort(int type) {
        if (mRecyclerView.getAdapter() == null) {
            LeaderboardsAdapter adapter = new LeaderboardsAdapter();
            mRecyclerView.setAdapter(adapter);
            adapter.load(mRemoteLeaderboardTime, type);
        } else {
            LeaderboardsAdapter adapter = (LeaderboardsAdapter) mRecyclerView.getAdapter();
            adapter.sort(type);
        }
    }

    /**
     * Factory used by the pager host; the data goes through the argument bundle so that
     * onCreateView reads back the same period.
     */
    public static BaseFragment start(RemoteLeaderboardTime data) {
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_LEADERBOARD, data);

        BaseFragment fragment = new LeaderboardsFragment();
        fragment.setArguments(args);

        return fragment;
    }
}
