/*
 * Shows a hub's firmware version with a remove action and a close action. show stores the callback
 * and puts the hub into the arguments, and onCreate reads the hub back. onClick dismisses for
 * either button, and only the remove button reports onHubDeletePermission with that hub.
 */
package com.torsatia.android.findsterduo.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.data.local.Hub;

public class HubInfoDialog extends DialogFragment implements View.OnClickListener {

    private Hub hub;
    private RelativeLayout removeButton;
    private Callback mCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the dialog to be shown through show(FragmentManager, Hub, Callback), which sets
        // the "hub" argument.
        hub = (Hub) getArguments().get("hub");
        // After recreation the field is empty; the fragment that showed the dialog answers.
        if (mCallback == null && getTargetFragment() instanceof Callback) {
            mCallback = (Callback) getTargetFragment();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.hub_info, container);

        TextView version = (TextView) view.findViewById(R.id.hub_info_version);
        // The version is appended after the word "Version" and a space.
        version.setText("Version " + hub.getFwVersion());

        removeButton = (RelativeLayout) view.findViewById(R.id.hub_info_remove);
        removeButton.setOnClickListener(this);

        View closeButton = view.findViewById(R.id.hub_info_close_button);
        closeButton.setOnClickListener(this);

        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        return view;
    }

    @Override
    public void onClick(View v) {
        // The callback runs only for the remove button and only when one was supplied.
        dismiss();
        if (v == removeButton) {
            if (mCallback != null) {
                mCallback.onHubDeletePermission(hub);
            }
        }
    }

    /**
     * The callback is held only in a field, and the hub travels in the arguments.
     */
    public void show(FragmentManager fragmentManager, Hub hub, Callback callback) {
        mCallback = callback;
        if (callback instanceof Fragment) {
            setTargetFragment((Fragment) callback, 0);
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable("hub", hub);
        setArguments(bundle);
        setCancelable(true);
        super.show(fragmentManager, "");
    }

    public interface Callback {
        void onHubDeletePermission(Hub hub);
    }

}
