/*
 * Builds a dialog of actions for one beacon. It shows the beacon's name and firmware version and
 * offers four choices: editing the profile in InfoActivity, editing the care profile, removing the
 * beacon through a caller callback, or closing. The beacon travels in the arguments Bundle set by
 * show(fm, beacon, callback) and is read back in onCreate, while the callback lives only in a
 * field. Every click ends with dismiss().
 */
package com.torsatia.android.findsterduo.fragment.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.activity.InfoActivity;
import com.torsatia.android.findsterduo.activity.care.CareProfileActivity;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.manager.AccountManager;
import com.torsatia.android.findsterduo.ui.widget.BadgeTextView;
import com.torsatia.android.findsterduo.utils.Preferences;

import org.droidparts.Injector;

public class BeaconInfoDialog extends DialogFragment implements View.OnClickListener {

    private RelativeLayout removeButton;
    private RelativeLayout editProfileButton;
    private RelativeLayout editCareProfileButton;
    private Beacon beacon;
    private Callback callback;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The three-argument show is the only place in this class that puts the "beacon" argument,
        // so the dialog must be opened through it.
        beacon = (Beacon) getArguments().get("beacon");
        if (callback == null) {
            if (getTargetFragment() instanceof Callback) {
                callback = (Callback) getTargetFragment();
            } else if (getActivity() instanceof Callback) {
                callback = (Callback) getActivity();
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.beacon_info, container);

        final TextView version = (TextView) view.findViewById(R.id.beacon_info_version);
        version.setText("Version " + beacon.getFwVersion());

        removeButton = (RelativeLayout) view.findViewById(R.id.beacon_info_remove_linearlayout);
        removeButton.setOnClickListener(this);

        editProfileButton = (RelativeLayout) view.findViewById(R.id.beacon_info_edit_linearlayout);
        editProfileButton.setOnClickListener(this);

        editCareProfileButton = (RelativeLayout) view.findViewById(R.id.beacon_care_profile_edit_linearlayout);
        editCareProfileButton.setOnClickListener(this);


        final AccountManager accountManager = Injector.getDependency(getContext(), AccountManager.class);
        // The care profile entry is hidden for accounts without a care subscription. Its badge is
        // still filled in below.
        if (!accountManager.hasCareSubscription()) {
            editCareProfileButton.setVisibility(View.GONE);
        }

        final Preferences preferences = new Preferences();
        final BadgeTextView editCareProfileBadge = (BadgeTextView)view.findViewById(R.id.beacon_care_profile_edit_badge);

        // The badge count is stored per beacon in preferences, keyed by the beacon's remote id.
        editCareProfileBadge.setCount(preferences.getQuestionToAnswer(beacon.getRemoteId()));

        view.findViewById(R.id.beacon_info_close_linearlayout).setOnClickListener(this);

        ((TextView) view.findViewById(R.id.beacon_info_name)).setText(beacon.getName());

        final Window window = getDialog().getWindow();
        final WindowManager.LayoutParams params = window.getAttributes();
        // Sets the dialog window's attribute width and height to WRAP_CONTENT.
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        return view;
    }

    @Override
    public void onClick(final View clickedView) {

        // Clicks are matched by view identity against the stored rows. The close row matches none
        // of them, so a click on it only dismisses.
        if (clickedView == editProfileButton) {
            final Intent intent = new Intent(Injector.getApplicationContext(), InfoActivity.class);
            intent.putExtra("device_id_picked", beacon);
            startActivity(intent);
        } else if (clickedView == removeButton && this.callback != null) {
            this.callback.onBeaconDeletePermission(beacon);
        } else if (clickedView == editCareProfileButton) {

            CareProfileActivity.start(getActivity());
        }

        // Close Dialog
        dismiss();
    }

    /**
     * Stores the callback and the beacon before showing, so onCreate can read the beacon when the
     * fragment is created.
     */
    public void show(final FragmentManager fm, final Beacon beacon, final Callback callback) {
        this.callback = callback;
        if (callback instanceof Fragment) {
            setTargetFragment((Fragment) callback, 0);
        }

        final Bundle bundle = new Bundle();
        bundle.putSerializable("beacon", beacon);
        setArguments(bundle);

        setCancelable(true);
        super.show(fm, "");
    }

    public interface Callback {
        void onBeaconDeletePermission(Beacon beacon);
    }
}
