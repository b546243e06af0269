/*
 * Offers low power mode for a beacon. show puts the beacon into the arguments under
 * LOWER_POWER_FINDSTER, and onCreate reads it back. Tapping the info icon opens an explanation
 * through ShowDialogUtil.showOkDialog and leaves this dialog open. The positive option turns low
 * power mode on (ALWAYS_ENABLE) and dismisses it; the negative option only dismisses it.
 */
package com.torsatia.android.findsterduo.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.utils.Preferences;
import com.torsatia.android.findsterduo.utils.ShowDialogUtil;
import com.rey.material.widget.CheckBox;

public class LowPowerModeDialog extends DialogFragment implements View.OnClickListener {

    /**
     * This key is shared by show for writing and by onCreate for reading, so both must use the
     * same constant.
     */
    private final String LOWER_POWER_FINDSTER = "low_power_dialog_findster";

    private ImageView mInfoImageView;
    private TextView mMessageTextView;
    private CheckBox mCheckBox;
    private LinearLayout mNegativeButton;
    private LinearLayout mPositiveButton;
    private Beacon mBeacon;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires the dialog to be shown through show(FragmentManager, Beacon), which sets this
        // argument.
        mBeacon = (Beacon) getArguments().get(LOWER_POWER_FINDSTER);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ask_low_power_mode, container);

        mInfoImageView = (ImageView) view.findViewById(R.id.ask_low_power_mode_info);
        mMessageTextView = (TextView) view.findViewById(R.id.ask_low_power_mode_message);
        mCheckBox = (CheckBox) view.findViewById(R.id.ask_low_power_mode_checkbox);
        mPositiveButton = (LinearLayout) view.findViewById(R.id.ask_low_power_mode_positive_option_layout);
        mNegativeButton = (LinearLayout) view.findViewById(R.id.ask_low_power_mode_negative_option_layout);

        mInfoImageView.setOnClickListener(this);
        mPositiveButton.setOnClickListener(this);
        mNegativeButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        // Returning early keeps this dialog open while the explanation dialog is shown.
        if (v == mInfoImageView) {
            ShowDialogUtil.showOkDialog(getActivity(), R.string.low_power_mode, R.string.low_power_mode_description, R.string.button_got_it);
            return;
        }

        if (v == mPositiveButton) {
            new Preferences().setLowPower(Preferences.LowPowerMode.ALWAYS_ENABLE);
        }
        dismiss();
    }

    public void show(FragmentManager fragmentManager, Beacon beacon) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(LOWER_POWER_FINDSTER, beacon);
        setArguments(bundle);
        setCancelable(true);
        super.show(fragmentManager, "low_power_dialog");
    }
}
