/*
 * Asks the user about a beacon while GPS is off and reports the answer through a Callback. show
 * stores the callback, puts the beacon into the arguments and shows the dialog. onCreate reads the
 * beacon back, and onCreateView wires both buttons to this class and the checkbox to Preferences.
 * onClick dismisses the dialog, then reports true for the positive button and false for the
 * negative one.
 */
package com.torsatia.android.findsterduo.fragment.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.utils.Preferences;
import com.rey.material.widget.Button;
import com.rey.material.widget.CheckBox;

public class GpsOffDialog extends DialogFragment implements View.OnClickListener {

    private Beacon beacon;
    private Button positiveButton;
    private Button negativeButton;
    private CheckBox checkBox;
    private Callback mCallback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (mCallback == null) {
            if (getParentFragment() instanceof Callback) {
                mCallback = (Callback) getParentFragment();
            } else if (context instanceof Callback) {
                mCallback = (Callback) context;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the dialog to be shown through show(FragmentManager, Beacon, Callback), the
        // only place here that sets the arguments.
        beacon = (Beacon) getArguments().get("beacon");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.gps_off_dialog, container);

        positiveButton = (Button) view.findViewById(R.id.gps_off_dialog_positive_button);
        positiveButton.setOnClickListener(this);

        negativeButton = (Button) view.findViewById(R.id.gps_off_dialog_negative_button);
        negativeButton.setOnClickListener(this);

        checkBox = (CheckBox) view.findViewById(R.id.gps_off_dialog_checkbox);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Every toggle writes the preference at once, so the checkbox state is saved even
                // if the user then leaves without pressing a button.
                Preferences preferences = new Preferences();
                preferences.setGpsOffDialog(isChecked);
            }
        });
        return view;
    }

    @Override
    public void onClick(View v) {
        // The dialog is dismissed before the callback runs, and the callback gets the beacon read
        // in onCreate.
        dismiss();
        if (mCallback != null) {
            // Matches by identity against the stored button fields, which are the only views given
            // this listener.
            if (v == positiveButton) {
                mCallback.onGpsDialogAccept(beacon, true);
            } else if (v == negativeButton) {
                mCallback.onGpsDialogAccept(beacon, false);
            }
        }
    }

    /**
     * mCallback must be set before super.show, because onClick only reports when it is non-null.
     */
    public void show(FragmentManager fragmentManager, Beacon beacon, Callback callback) {
        mCallback = callback;
        Bundle bundle = new Bundle();
        bundle.putSerializable("beacon", beacon);
        setArguments(bundle);
        setCancelable(true);
        super.show(fragmentManager, "");
    }

    public interface Callback {
        void onGpsDialogAccept(Beacon beacon, boolean accept);
    }

}
