/*
 * Lists, in a grid, the apps that can handle a given share type, and reports the one the user
 * taps. The type travels in the fragment arguments set by show, and onCreateDialog reads it and
 * builds an adapter. It then asks TargetActivityManager to resolve matching activities, which come
 * back through onTargetActivitiesResolved and, per item, onLabelResolved; both feed the same
 * adapter. A tap forwards the chosen TargetActivity to the listener passed to show and closes the
 * dialog.
 */
package com.torsatia.android.findsterduo.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.adapters.ShareIntentListAdapter;
import com.torsatia.android.findsterduo.helper.intentshare.TargetActivity;
import com.torsatia.android.findsterduo.helper.intentshare.TargetActivityManager;

import java.util.ArrayList;

public class ShareIntentDialog extends DialogFragment implements TargetActivityManager.ResolveListener {

    private static final String EXTRA_TYPE = "extra_type";
    private OnIntentResolvedListener mCallback;
    private ShareIntentListAdapter mShareIntentListAdapter;
    /**
     * Content type that decides which activities are listed; it is null when no arguments were
     * set.
     */
    private String mType;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getArguments() != null) {
             mType = getArguments().getString(EXTRA_TYPE);
        }

        // The adapter must exist before resolving starts, because the resolve callbacks write into
        // it.
        if (mShareIntentListAdapter == null) {
            mShareIntentListAdapter = new ShareIntentListAdapter(getActivity(), new ArrayList<TargetActivity>());
        }
        new TargetActivityManager().resolveTargetActivities(getActivity(), mType, this);

        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.share_intent_dialog,(ViewGroup) getActivity().findViewById(R.id.layout_root));

        GridView gridView = (GridView)layout.findViewById(R.id.gridview);
        gridView.setAdapter(mShareIntentListAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                TargetActivity item = mShareIntentListAdapter.getItem(position);
                // The listener lives only in a field, so after the system recreates the dialog it
                // is null and a tap just closes the dialog.
                if (mCallback != null) {
                    mCallback.onIntentResolved(item);
                }
                dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Share");
        builder.setView(layout);
        return builder.create();
    }

    @Override
    public void onTargetActivitiesResolved(ArrayList<TargetActivity> targetActivities) {
        // Appends the resolved targets to whatever the grid already holds.
        mShareIntentListAdapter.addAll(targetActivities);
    }

    @Override
    public void onLabelResolved(TargetActivity item) {
        mShareIntentListAdapter.updateItem(item);
    }


    /**
     * Arguments are set before super.show so the type survives recreation; the listener does not
     * survive it.
     */
    public void show(FragmentManager fragmentManager, String type, OnIntentResolvedListener callBack) {
        Bundle args = new Bundle();
        args.putString(EXTRA_TYPE, type);
        setArguments(args);
        mCallback = callBack;
        super.show(fragmentManager, "SHARE_INTENT_DIALOG");
    }


    public interface OnIntentResolvedListener {
         void onIntentResolved(TargetActivity targetActivity);
    }
}
