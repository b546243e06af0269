/*
 * Builds a dialog whose title, description, button visibility and button texts all come from a
 * PopupState for one beacon, with an optional "do not show again" checkbox. show first checks a
 * boolean preference keyed by the state and returns false without showing when it is off; the
 * checkbox writes that same preference. Beacon and state travel in the arguments Bundle. The
 * listener is kept in a field and receives the dialog itself, so it can read torsaTia and
 * getPopupState to act on the choice.
 */
package com.torsatia.android.findsterduo.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.helper.PopupState;
import com.torsatia.android.findsterduo.utils.Preferences;
import com.rey.material.widget.CheckBox;

public class ChangeStatusDialog extends DialogFragment implements View.OnClickListener
{
    /**
     * The simple class name, used as the fragment tag in show.
     */
    private final String TAG = getClass().getSimpleName();

    private Beacon mBeacon;
    private LinearLayout mPositiveOptionLayout;
    private LinearLayout mNegativeOptionLayout;

    /**
     * Keys for the arguments Bundle, written in show and read in onCreate.
     */
    private final String EXTRA_FINDSTER = "extra_findster";
    private final String EXTRA_STATE = "extra_state";

    private PopupState mState;

    private OnOptionSelectedListener mListener;

    public interface OnOptionSelectedListener
    {
        void onDialogPositiveOptionSelected(ChangeStatusDialog dialog);
        void onDialogNegativeOptionSelected(ChangeStatusDialog dialog);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both arguments are read here, so the dialog must be opened through the four-argument
        // show.
        mBeacon = (Beacon) getArguments().get(EXTRA_FINDSTER);
        mState = (PopupState) getArguments().get(EXTRA_STATE);
        // After recreation the field is empty, so the listener is taken from the host when it
        // implements the interface.
        if (mListener == null) {
            if (getParentFragment() instanceof OnOptionSelectedListener) {
                mListener = (OnOptionSelectedListener) getParentFragment();
            } else if (getActivity() instanceof OnOptionSelectedListener) {
                mListener = (OnOptionSelectedListener) getActivity();
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.change_status_dialog, container);

        final TextView titleTextView = (TextView) view.findViewById(R.id.change_status_dialog_title);
        final TextView descriptionTextView = (TextView) view.findViewById(R.id.change_status_dialog_description);
        final LinearLayout checkboxLayout = (LinearLayout) view.findViewById(R.id.change_status_dialog_checkbox_layout);
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.gps_off_dialog_checkbox);
        final TextView positiveOptionTextView = (TextView) view.findViewById(R.id.change_status_dialog_positive_option_text);
        final TextView negativeOptionTextView = (TextView) view.findViewById(R.id.change_status_dialog_negative_option_text);

        mPositiveOptionLayout = (LinearLayout) view.findViewById(R.id.change_status_dialog_positive_option_layout);
        mPositiveOptionLayout.setOnClickListener(this);

        mNegativeOptionLayout = (LinearLayout) view.findViewById(R.id.change_status_dialog_negative_option_layout);
        mNegativeOptionLayout.setOnClickListener(this);

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                final Preferences preferences = new Preferences();
                // Stores the inverse of the check: checking the box saves false, and the next show
                // call with this state then returns false.
                preferences.setCustomBooleanPreference(mState.getPreferencesKey(), !isChecked);
            }
        });

        titleTextView.setText(mState.getTitle(mBeacon));
        descriptionTextView.setText(mState.getDescription(mBeacon));
        mPositiveOptionLayout.setVisibility(mState.showPositiveButton() ? View.VISIBLE : View.GONE);
        mNegativeOptionLayout.setVisibility(mState.showNegativeButton() ? View.VISIBLE : View.GONE);
        checkboxLayout.setVisibility(mState.showNotShowAgainCheckBox() ? View.VISIBLE : View.GONE);
        positiveOptionTextView.setText(mState.positiveButtonText());
        negativeOptionTextView.setText(mState.negativeButtonText());

        final Window window = getDialog().getWindow();
        final WindowManager.LayoutParams params = window.getAttributes();
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        return view;
    }

    @Override
    public void onClick(final View clickedView) {

        // Dismisses before notifying, so the listener receives an already dismissed dialog. With
        // no listener, a click only dismisses.
        dismiss();

        if (mListener != null) {
            if (clickedView == mPositiveOptionLayout) {
                mListener.onDialogPositiveOptionSelected(this);
            } else if (clickedView == mNegativeOptionLayout) {
                mListener.onDialogNegativeOptionSelected(this);
            }
        }
    }

    /**
     * Returns the beacon read from the arguments, for listeners handling a choice.
     */
    public Beacon torsaTia() {
        return mBeacon;
    }

    public PopupState getPopupState() {
        return mState;
    }

    /**
     * Returns whether the dialog was shown. A false preference for this state's key means the user
     * opted out, so nothing is shown and no listener is stored.
     */
    public boolean show(FragmentManager fm, Beacon findster, PopupState popupState, OnOptionSelectedListener listener) {

        final Preferences preferences = new Preferences();
        if (!preferences.getCustomBooleanPreference(popupState.getPreferencesKey())) {
            return false;
        }

        final Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_FINDSTER, findster);
        bundle.putSerializable(EXTRA_STATE, popupState);
        setArguments(bundle);

        mListener = listener;
        super.show(fm, TAG);
        return true;
    }
}
