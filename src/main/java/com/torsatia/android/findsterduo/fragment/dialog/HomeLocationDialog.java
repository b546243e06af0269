/*
 * Shows one of two fixed home-location outcomes, chosen by a HomeLocationSet constant. show passes
 * the constant through the arguments as a Serializable, and onCreate reads it back. onCreateView
 * fills the icon, title and description from the constant's resource ids. The dialog cannot be
 * cancelled, and its single button dismisses it and finishes the hosting activity.
 */
package com.torsatia.android.findsterduo.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.torsatia.android.findsterduo.R;

public class HomeLocationDialog extends DialogFragment {
    private HomeLocationSet mOption;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the dialog to be shown through show(FragmentManager, HomeLocationSet), which
        // sets the "option" argument.
        mOption = (HomeLocationSet) getArguments().get("option");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.home_location_popup, container);

        ImageView mIcon = (ImageView) view.findViewById(R.id.home_location_popup_icon);
        TextView mTitle = (TextView) view.findViewById(R.id.home_location_popup_title);
        TextView mDescription = (TextView) view.findViewById(R.id.home_location_popup_description);
        LinearLayout mButton = (LinearLayout) view.findViewById(R.id.home_location_popup_button);

        // Each id comes from the constant's override. For example, NEGATIVE gives the home_red
        // drawable together with the negative title and description strings.
        mIcon.setImageResource(mOption.getIcon());
        mTitle.setText(mOption.getTitle());
        mDescription.setText(mOption.getDescription());

        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming closes the dialog and also the activity that hosts it.
                dismiss();
                getActivity().finish();
            }
        });

        return view;
    }

    public void show(FragmentManager fragmentManager, HomeLocationSet option) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("option", option);
        setArguments(bundle);
        // With cancelling off, back presses and outside touches do nothing, so the button is the
        // only way out.
        setCancelable(false);
        super.show(fragmentManager, "home_location_dialog");
    }

    /**
     * Each constant overrides all three abstract getters, so a new constant will not compile until
     * it supplies an icon, a title and a description resource.
     */
    public enum HomeLocationSet {
        AFFIRMATIVE {
            @Override
            public int getIcon() {
                return R.drawable.home_green;
            }

            @Override
            public int getTitle() {
                return R.string.home_location_positive_popup_title;
            }

            @Override
            public int getDescription() {
                return R.string.home_location_positive_popup_description;
            }
        },
        NEGATIVE {
            @Override
            public int getIcon() {
                return R.drawable.home_red;
            }

            @Override
            public int getTitle() {
                return R.string.home_location_negative_popup_title;
            }

            @Override
            public int getDescription() {
                return R.string.home_location_negative_popup_description;
            }
        };

        public abstract int getIcon();

        public abstract int getTitle();

        public abstract int getDescription();
    }
}
