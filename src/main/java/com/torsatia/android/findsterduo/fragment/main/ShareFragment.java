/*
 * Lists findsters that other people have shared with the user and lets the user give up access to
 * one. ShareAdapter loads the list and calls back into this fragment to start and finish loading,
 * open an item or ask for its removal. A removal is confirmed in a dialog, sent through RestClient
 * and answered through the share-deleted success or error callbacks, both of which also record
 * analytics. The add-share button appears only when the user owns at least one beacon, since those
 * are what can be shared.
 */
package com.torsatia.android.findsterduo.fragment.main;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.activity.ShareActivity;
import com.torsatia.android.findsterduo.activity.SharedWithActivity;
import com.torsatia.android.findsterduo.adapters.ShareAdapter;
import com.torsatia.android.findsterduo.analytics.AnalyticsTrackers;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.data.remote.RemoteFindster;
import com.torsatia.android.findsterduo.fragment.BaseFragment;
import com.torsatia.android.findsterduo.interfaces.OnShareDeletedListener;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;
import com.torsatia.android.findsterduo.network.RestClient;
import com.torsatia.android.findsterduo.network.sync.SyncUtils;
import com.torsatia.android.findsterduo.utils.ResourceUtils;
import com.torsatia.android.findsterduo.utils.ShowDialogUtil;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;

import org.droidparts.Injector;
import org.droidparts.annotation.inject.InjectView;
import org.droidparts.bus.EventBus;

public class ShareFragment extends BaseFragment implements View.OnClickListener, ShareAdapter.OnShareItemsLoaded, OnShareDeletedListener {

    private ShareAdapter adapter;

    @InjectView(click = true, id = R.id.new_share_button)
    FloatingActionButton mNewShare;

    @InjectView(id = R.id.share_list_refresh)
    SwipeRefreshLayout mSwipeRefreshLayout;

    @InjectView(id = R.id.share_list)
    RecyclerView mRecyclerView;

    @InjectView(id = R.id.share_emptylist_layout)
    LinearLayout mEmptyLayout;

    @InjectView(id = R.id.share_emptylist_description)
    TextView mEmptyMessageTextView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mChangeTitleListener.changeTitle(ResourceUtils.getString(R.string.share));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(Injector.getApplicationContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        BeaconDataManager bdm = Injector.getDependency(Injector.getApplicationContext(), BeaconDataManager.class);
        List<Beacon> toBeShared = bdm.getBeaconsOwnedByMe();

        // The empty-state text is chosen here from whether the user owns any beacons, while
        // finishLoading decides later whether that empty layout is shown.
        if (toBeShared.isEmpty()) {
            mEmptyMessageTextView.setText(ResourceUtils.getString(R.string.share_empty_list_description_no_findsters));
            mNewShare.setVisibility(View.GONE);
        } else {
            mEmptyMessageTextView.setText(ResourceUtils.getString(R.string.share_empty_list_description));
            mNewShare.setVisibility(View.VISIBLE);
        }

        adapter = new ShareAdapter(this);
        mRecyclerView.setAdapter(adapter);

        mSwipeRefreshLayout.setColorSchemeResources(R.color.findster,
                R.color.findster_light, R.color.findster_dark);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh and onStart both reload the adapter, which reports progress back
                // through startLoading and finishLoading.
                adapter.reload();
            }
        });

        return mView;
    }

    @Override
    public void onDestroyView() {
        // Posted sticky so a request for invites is still delivered to a receiver that registers
        // after this view is gone.
        EventBus.postEventSticky("trigger.event.network.request_invites");
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        adapter.reload();
    }

    @Override
    public boolean trackScreenView() {
        return true;
    }

    @Override
    public String screenName() {
        return "Share";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.share_tab;
    }

    @Override
    public void onClick(View view) {

        if(view == mNewShare) {
            startActivity(new Intent(getActivity(), ShareActivity.class));
        }
    }

    @Override
    public void startLoading() {
        mSwipeRefreshLayout.setRefreshing(true);
    }

    @Override
    public synchronized void finishLoading() {
        // The empty layout is shown exactly when the adapter ends up with zero items after a load.
        mSwipeRefreshLayout.setRefreshing(false);

        if(adapter.getItemCount() > 0)
            mEmptyLayout.setVisibility(View.GONE);
        else
            mEmptyLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void showProgress() {
        mActivity.showProgress();
    }

    @Override
    public void hideProgress() {
        mActivity.hideProgress();
    }

    @Override
    public void showError(String title, String msg) {
        ShowDialogUtil.showOkDialog(mActivity, title, msg);
    }

    @Override
    public void didSelectItem(RemoteFindster remoteFindster) {
        Intent intent = new Intent(getActivity(), SharedWithActivity.class);
        // The item's id is passed as a long extra under the key extra_remote_beacon for
        // SharedWithActivity to read.
        intent.putExtra(
                "extra_remote_beacon", remoteFindster.id.longValue()
        );
        startActivity(intent);
    }

    @Override
    public void removeShare(final RemoteFindster remoteFindster) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle("Attention");
        String message = String.format("Are you sure you want to stop having access to %s?",
                remoteFindster.name);
        builder.setMessage(message);

        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Declining only closes the swiped row for this item; nothing is sent to the
                // server.
                adapter.closeSwipe(remoteFindster.id);
            }
        });

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                AnalyticsTrackers.getInstance()
                        .trackEvent("share", "remove", "request");

                // The request uses the share id from the item's share info, not the findster id,
                // and this fragment receives the result through its share-deleted callbacks.
                RestClient.instance().removeShare(remoteFindster.share_info.share_id, ShareFragment.this);
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * We removed the share successfully
     */
    @Override
    public void onShareDeletedSuccess(int shareId) {
        // The progress indicator is hidden whichever way the removal ends.
        hideProgress();

        // The item is looked up by share id before the reload below so its name can go in the
        // message; if it is not found, no success dialog is shown.
        RemoteFindster remoteFindster = adapter.getSharedInfoItem(shareId);
        if(remoteFindster != null)
            ShowDialogUtil.showOkDialog(getActivity(), "Success", String.format("%s is no longer shared with you.", remoteFindster.name));

        adapter.reload();
        // Besides reloading this list, a sync refresh is triggered.
        SyncUtils.TriggerRefresh();

        AnalyticsTrackers.getInstance().trackEvent("share", "remove", "success");
    }


    /**
     * The remove failed
     */
    @Override
    public void onShareDeletedError(com.torsatia.android.findsterduo.network.Error error) {
        hideProgress();

        // The error's message is both shown to the user and sent as the analytics label, so
        // failures are grouped by message.
        ShowDialogUtil.showOkDialog(getActivity(), ResourceUtils.getString(R.string.error), error.message());

        AnalyticsTrackers.getInstance().trackEvent("share", "remove", error.message());
    }
}
