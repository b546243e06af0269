/*
 * Shows a non-cancelable dialog whose content is any layout resource, with a chosen set of child
 * views wired to the hosting activity as their click listener. The two static helpers put the
 * layout id and the clickable view ids into the arguments bundle, assign the activity as listener
 * and show the fragment on the activity's support fragment manager. onCreate copies the bundle
 * into fields, and onCreateView inflates the layout and attaches the listener. The listener lives
 * only in a field, not in the arguments bundle; after recreation onCreate takes the hosting
 * activity again.
 */
package com.torsatia.android.findsterduo.fragment.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.activity.BaseActivity;

public class CustomDialogFragment extends DialogFragment {
    /**
     * Both helpers use this one tag.
     */
    public static final String TAG = "sample_dialog_fragment";

    private static final String ARG_LAYOUT_RES_ID = "layoutResId";
    private static final String ARG_LAYOUT_CLICK_VIEW_ID = "layoutClickViewId";

    private int layoutResId;
    private int[] layoutClickViewId;

    private View.OnClickListener onClickListener;

    /**
     * The activity becomes the listener for every listed view, so its onClick must tell them apart
     * by view id. Passing no ids is allowed and gives a dialog with no wired clicks.
     */
    public static void show(BaseActivity activity, int layoutResId, int... layoutClickViewId) {
        Bundle bundle = new Bundle();
        // The int is boxed to an Integer here, and onCreate reads it back with getInt.
        bundle.putSerializable(ARG_LAYOUT_RES_ID, layoutResId);
        bundle.putIntArray(ARG_LAYOUT_CLICK_VIEW_ID, layoutClickViewId);

        CustomDialogFragment customDialogFragment = new CustomDialogFragment();
        customDialogFragment.onClickListener = activity;
        customDialogFragment.setArguments(bundle);
        customDialogFragment.setCancelable(false);
        customDialogFragment.show(activity.getSupportFragmentManager(), TAG);
    }

    /**
     * Same steps as show, but fixed to the no-internet layout with only its button wired.
     */
    public static void showNoInternetDialog(BaseActivity activity) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(ARG_LAYOUT_RES_ID, R.layout.no_internet_fragment);
        bundle.putIntArray(ARG_LAYOUT_CLICK_VIEW_ID, new int[]{R.id.no_internet_button});

        CustomDialogFragment customDialogFragment = new CustomDialogFragment();
        customDialogFragment.onClickListener = activity;
        customDialogFragment.setArguments(bundle);
        customDialogFragment.setCancelable(false);
        customDialogFragment.show(activity.getSupportFragmentManager(), TAG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (onClickListener == null && getActivity() instanceof View.OnClickListener) {
            onClickListener = (View.OnClickListener) getActivity();
        }

        // Defaults to an empty array so the loop in onCreateView runs zero times when no ids were
        // given.
        layoutClickViewId = new int[0];

        if (getArguments() != null) {
            if (getArguments().containsKey(ARG_LAYOUT_RES_ID)) {
                layoutResId = getArguments().getInt(ARG_LAYOUT_RES_ID);
            }
            if (getArguments().containsKey(ARG_LAYOUT_CLICK_VIEW_ID)) {
                layoutClickViewId = getArguments().getIntArray(ARG_LAYOUT_CLICK_VIEW_ID);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The view is not attached to the container, because the DialogFragment adds the returned
        // view itself.
        View view = inflater.inflate(layoutResId, container, false);

        // Making Background Transparent for remove gaps
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // A window feature can only be requested before the window's content is set, so this
            // has to run here, before the fragment hands the inflated view to the dialog.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        // Ids missing from the layout are skipped, and nothing is wired while onClickListener is
        // null.
        for (int viewId : layoutClickViewId) {
            View clickView = view.findViewById(viewId);
            if (clickView != null) {
                if (onClickListener != null) {
                    clickView.setOnClickListener(onClickListener);
                }
            }
        }

        return view;
    }

}
