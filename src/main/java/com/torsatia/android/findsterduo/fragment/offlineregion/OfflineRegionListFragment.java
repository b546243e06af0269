/*
 * Lists the offline map regions stored by the Mapbox OfflineManager in a vertical RecyclerView,
 * and shows an empty-state layout instead when there are none. Every onStart asks the manager for
 * the current regions, and the manager answers through onList or onError on this fragment. onList
 * puts the array into the adapter created in onCreateView and records the region count as an
 * analytics user property. A delete request from the adapter removes the region through Mapbox
 * and, on success, asks for the list again, so the screen shows the new set.
 */
package com.torsatia.android.findsterduo.fragment.offlineregion;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.adapters.OfflineRegionAdapter;
import com.torsatia.android.findsterduo.analytics.AnalyticsTrackers;
import com.torsatia.android.findsterduo.fragment.BaseFragment;
import com.torsatia.android.findsterduo.logging.Log;
import com.torsatia.android.findsterduo.utils.ResourceUtils;
import com.torsatia.android.findsterduo.utils.ShowDialogUtil;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;

import org.droidparts.Injector;
import org.droidparts.annotation.inject.InjectView;

/**
 * The fragment is both the adapter's action listener and the list callback, so the load on start
 * and the reload after a delete both end in onList.
 */
public class OfflineRegionListFragment extends BaseFragment implements OfflineRegionAdapter.OnOfflineRegionActionListener, OfflineManager.ListOfflineRegionsCallback
{

    /**
     * onList switches this list and the empty-state layout against each other, so only one of them
     * is visible after each load.
     */
    @InjectView(id = R.id.offline_region_list_view)
    RecyclerView mRecyclerView;

    @InjectView(id = R.id.offline_region_list_emptylist_layout)
    LinearLayout mEmptyListLayout;

    @Override
    public void onAttach(final Context context)
    {
        super.onAttach(context);

        // The title comes from screenName, so the toolbar and the analytics screen name use the
        // same string.
        mChangeTitleListener.changeTitle(screenName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // mRecyclerView is used right after this call and mView is returned, so the base call has
        // to run first.
        super.onCreateView(inflater, container, savedInstanceState);

        LinearLayoutManager layoutManager = new LinearLayoutManager(Injector.getApplicationContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // The adapter starts with no data, and onList fills it later through updateList. The casts
        // in onList depend on this adapter being the one set here.
        mRecyclerView.setAdapter(new OfflineRegionAdapter(null, this));

        return mView;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The list loads on every start, not only on creation, so coming back to the screen picks
        // up regions saved or deleted elsewhere.
        reloadRegions();
    }

    @Override
    public boolean trackScreenView()
    {
        return true;
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.offline_region_list;
    }

    @Override
    public String screenName()
    {
        return ResourceUtils.getString(R.string.offline_region_list);
    }

    @Override
    public void onDeletePermission(final OfflineRegion offlineRegion)
    {
        // The delete runs asynchronously. On success the list is reloaded and the deleted row goes
        // away through onList. On failure an error dialog is shown and the list is left as it is.
        offlineRegion.delete(new OfflineRegion.OfflineRegionDeleteCallback()
        {
            @Override
            public void onDelete()
            {
                AnalyticsTrackers.getInstance().trackEvent("offline_region", "delete", "success");
                reloadRegions();
            }

            @Override
            public void onError(final String error)
            {
                ShowDialogUtil.showOkDialog(mActivity, "Error", error);
                AnalyticsTrackers.getInstance().trackEvent("offline_region", "delete", "failure");
            }
        });
    }

    @Override
    public void onList(final OfflineRegion[] regions)
    {
        // A null array and an empty array both take the empty-state path.
        if(regions == null || regions.length == 0)
        {
            Log.d(TAG, "No Regions");
            mEmptyListLayout.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
            // The adapter is cleared on this path too, so no stale row is left behind the empty
            // layout and the reported count drops to zero.
            final OfflineRegionAdapter emptyAdapter = (OfflineRegionAdapter) mRecyclerView.getAdapter();
            emptyAdapter.updateList(new OfflineRegion[0]);
            AnalyticsTrackers.getInstance().setUserProperty("Offline Regions", String.valueOf(emptyAdapter.getItemCount()));
            return;
        }

        Log.d(TAG, "Regions Size: " + regions.length);

        mEmptyListLayout.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);

        // updateList replaces what the adapter holds. The analytics count is read back from the
        // adapter rather than from regions.length.
        final OfflineRegionAdapter adapter = (OfflineRegionAdapter) mRecyclerView.getAdapter();
        adapter.updateList(regions);

        AnalyticsTrackers.getInstance().setUserProperty("Offline Regions", String.valueOf(adapter.getItemCount()));
    }

    @Override
    public void onError(final String error)
    {
        // The error dialog leaves the list's visibility and contents unchanged from the last
        // successful load.
        ShowDialogUtil.showOkDialog(mActivity, "Error", error);
    }

    private void reloadRegions()
    {
        // The manager is looked up each time and answers on this fragment, through onList or
        // onError.
        final OfflineManager offlineManager = OfflineManager.getInstance(mActivity);
        offlineManager.listOfflineRegions(this);
    }

    /**
     * Factory for the screen. The arguments bundle is empty because the fragment needs no input.
     */
    public static BaseFragment start()
    {
        Bundle bundle = new Bundle();

        BaseFragment fragment = new OfflineRegionListFragment();
        fragment.setArguments(bundle);

        return fragment;
    }
}
