/*
 * Lists stored fences in a vertical list, with a floating button and an empty-state button that
 * both open NewFenceActivity. The adapter reports delete requests and preview taps back through
 * OnFenceActionListener: previews open FencePreviewActivity and deletes go through a confirmation
 * dialog. The list reloads each time the fragment starts and whenever a fence created or deleted
 * event arrives. initLayout then switches between the list and the empty layout based on the
 * adapter's item count.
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

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.activity.FencePreviewActivity;
import com.torsatia.android.findsterduo.activity.NewFenceActivity;
import com.torsatia.android.findsterduo.adapters.FenceAdapter;
import com.torsatia.android.findsterduo.analytics.AnalyticsTrackers;
import com.torsatia.android.findsterduo.data.local.Fence;
import com.torsatia.android.findsterduo.fragment.BaseFragment;
import com.torsatia.android.findsterduo.manager.FenceDataManager;
import com.torsatia.android.findsterduo.utils.ResourceUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.rey.material.widget.Button;

import org.droidparts.Injector;
import org.droidparts.annotation.bus.ReceiveEvents;
import org.droidparts.annotation.inject.InjectView;

/**
 * List of fences with creation, preview and deletion.
 * Tracks: Fences
 */
public class FenceFragment extends BaseFragment implements View.OnClickListener, FenceAdapter.OnFenceActionListener {

    /**
     * Created in onCreateView and used by onStart, the dialog and onEvent, which therefore rely on
     * the view having been created first.
     */
    private FenceAdapter adapter;

    @InjectView(id = R.id.fences_emptylist_layout)
    LinearLayout mEmptyListLayout;

    /**
     * Injected with click handling, so taps reach onClick below; it sits in the empty layout shown
     * when there are no fences.
     */
    @InjectView(click = true, id = R.id.new_fence_button_emptylist)
    Button mNewFenceButtonEmptyList;

    @InjectView(id = R.id.fences_listView)
    RecyclerView mRecyclerView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The title is set when attaching, before any view exists.
        mChangeTitleListener.changeTitle(ResourceUtils.getString(R.string.fences));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // List initializations
        mRecyclerView.setLayoutManager(linearLayoutManager());
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new FenceAdapter(Injector.getApplicationContext(), this);
        mRecyclerView.setAdapter(adapter);

        FloatingActionButton fabButton = (FloatingActionButton) mView.findViewById(R.id.new_fence_button);
        fabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),
                        NewFenceActivity.class);
                startActivity(intent);
            }
        });

        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloading on every start refreshes the list after returning from fence creation or
        // preview, and the empty-state check then follows the new count.
        adapter.reload();
        initLayout();
    }

    @Override
    public void onClick(View view) {

        if (view == mNewFenceButtonEmptyList) {
            startActivity(new Intent(getActivity(), NewFenceActivity.class));
        }

    }

    @Override
    public void onDeletePermission(final Fence fence) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle("Attention");
        builder.setMessage(String.format("Are you sure you want to Delete '%s'?", fence.getName()));

        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining restores the swiped row before closing the dialog.
                adapter.closeSwipe(fence);
                dialog.cancel();
            }
        });

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                FenceDataManager manager = Injector.getDependency(Injector.getApplicationContext(), FenceDataManager.class);
                // Nothing here touches the adapter; the list reloads only through onEvent on a
                // fence deleted event or on the next start. The delete result only picks the
                // analytics label.
                boolean success = manager.delete(fence);
                AnalyticsTrackers.getInstance().trackEvent("fence", "delete", success ? "success" : "failure");
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }

    @Override
    public void inflatePreview(Fence fence) {
        FencePreviewActivity.start(getActivity(), fence);
    }

    private RecyclerView.LayoutManager linearLayoutManager() {

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(Injector.getApplicationContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        return linearLayoutManager;

    }

    @ReceiveEvents(name = {"trigger.event.fence.created", "trigger.event.fence.deleted", "trigger.event.fence.updated"})
    public void onEvent(String event, Fence fence) {

        // An update replaces the one fence in the adapter and leaves the layout alone; creation
        // and deletion reload everything and re-run initLayout, since the count may cross zero.
        if (event.equals("trigger.event.fence.updated")) {
            adapter.update(fence);
        } else {
            adapter.reload();
            initLayout();
        }


    }

    /**
     * Show/hide layout based on event or adapter data
     */
    private void initLayout() {

        FloatingActionButton fabButton = (FloatingActionButton) mView.findViewById(R.id.new_fence_button);
        // With no fences the floating button is hidden too, so the empty layout's own button is
        // the only way to add one.
        if (adapter.getItemCount() == 0) {
            mRecyclerView.setVisibility(View.GONE);
            fabButton.setVisibility(View.GONE);
            mEmptyListLayout.setVisibility(View.VISIBLE);

        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            fabButton.setVisibility(View.VISIBLE);
            mEmptyListLayout.setVisibility(View.GONE);
        }

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fence_tab;
    }

    @Override
    public String screenName() {
        return "Fences";
    }

    @Override
    public boolean trackScreenView() {
        // Unlike the badge and activity fragments, this screen is tracked, under the name from
        // screenName.
        return true;
    }
}
