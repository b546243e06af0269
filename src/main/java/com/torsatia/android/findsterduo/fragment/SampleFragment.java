/*
 * Generic page fragment that inflates a caller-chosen layout and fills optional title, subtitle,
 * description and image views from its arguments. Factory methods pack the values into the
 * argument Bundle, onCreate copies them into fields, and onCreateView applies each non-empty value
 * to the matching view id when the layout has it. Keeping the data in arguments lets the framework
 * recreate the fragment with the same content.
 */
package com.torsatia.android.findsterduo.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.network.RestClient;

/**
 * A simple {@link Fragment} subclass.
 */
public class SampleFragment extends Fragment {

    /**
     * These Bundle keys are shared by newInstance and onCreate; changing one side alone silently
     * drops that value.
     */
    private static final String ARG_LAYOUT_RES_ID = "layoutResId";
    private static final String ARG_TITLE = "message_title";
    private static final String ARG_SUBTITLE = "message_subtitle";
    private static final String ARG_DESCRIPTION = "message_description";
    private static final String ARG_IMAGE = "message_image";
    private int layoutResId;
    private String title;
    private String subtitle;
    private String description;
    private String image_url;

    /**
     * No-arg constructor the framework uses when it recreates the fragment; all data comes from
     * arguments.
     */
    public SampleFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     */
    public static SampleFragment newInstance(int layoutResId) {
        // Layout-only variant: no text or image keys are set, so those fields stay null and their
        // views keep the layout's defaults.
        SampleFragment fragment = new SampleFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT_RES_ID, layoutResId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     */
    public static SampleFragment newInstance(int layoutResId, String title, String subtitle, String description, String image_url) {
        SampleFragment fragment = new SampleFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT_RES_ID, layoutResId);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_SUBTITLE, subtitle);
        args.putString(ARG_DESCRIPTION, description);
        args.putString(ARG_IMAGE, image_url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each key is read only when present, so a missing key leaves its field at 0 or null.
        if (getArguments() != null) {
            if (getArguments().containsKey(ARG_LAYOUT_RES_ID))
                layoutResId = getArguments().getInt(ARG_LAYOUT_RES_ID);
            if (getArguments().containsKey(ARG_TITLE))
                title = getArguments().getString(ARG_TITLE);
            if (getArguments().containsKey(ARG_SUBTITLE))
                subtitle = getArguments().getString(ARG_SUBTITLE);
            if (getArguments().containsKey(ARG_DESCRIPTION))
                description = getArguments().getString(ARG_DESCRIPTION);
            if (getArguments().containsKey(ARG_IMAGE))
                image_url = getArguments().getString(ARG_IMAGE);
        }
    }

    /**
     * A layout id must be supplied: with no arguments layoutResId stays 0, and inflating resource
     * 0 fails.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(layoutResId, container, false);

        // Null or empty strings are skipped and a missing view id is tolerated, so one fragment
        // can serve layouts with any subset of these views.
        if (!TextUtils.isEmpty(title)) {
            TextView titleView = (TextView) view.findViewById(R.id.title);
            if (titleView != null)
                titleView.setText(title);
        }

        if (!TextUtils.isEmpty(subtitle)) {
            TextView subtitleView = (TextView) view.findViewById(R.id.subtitle);
            if (subtitleView != null)
                subtitleView.setText(subtitle);
        }

        if (!TextUtils.isEmpty(description)) {
            TextView descriptionView = (TextView) view.findViewById(R.id.description);
            if (descriptionView != null)
                descriptionView.setText(description);
        }

        // Loads through the shared RestClient image loader, scaled to fill the view with center
        // cropping, with the badge placeholder shown until the image loads.
        if (!TextUtils.isEmpty(image_url)) {
            ImageView imageView = (ImageView) view.findViewById(R.id.image);
            if (imageView != null) {
                RestClient.instance().getImageLoader()
                        .load(image_url)
                        .fit()
                        .centerCrop()
                        .placeholder(R.drawable.badge_placeholder)
                        .into(imageView);
            }
        }

        return view;
    }

}
