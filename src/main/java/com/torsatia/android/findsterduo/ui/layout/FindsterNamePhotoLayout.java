/*
 * Displays a beacon's name, its circular photo with a border in the beacon's color, and a warning
 * counter that appears only when it is positive. The selected state is stored as the profile
 * area's alpha rather than in View's own flag: setSelected writes it and isSelected reads it back.
 */
package com.torsatia.android.findsterduo.ui.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.ui.widget.CircularImageView;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * A {@link View} which holds the name of the {@link com.torsatia.android.findsterduo.data.local.Beacon}
 * and its own photo.
 */

public class FindsterNamePhotoLayout extends FrameLayout {

    private TextView mNameTextView;
    private CircularImageView mPhotoImageView;
    private LinearLayout mWarningLayout;
    private LinearLayout mProfileLayout;
    private TextView mWarningCounterTextView;

    public FindsterNamePhotoLayout(Context context) {
        super(context);
        init(context);
    }

    public FindsterNamePhotoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FindsterNamePhotoLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.findster_photo_name_layout, this);
        mNameTextView = findViewById(R.id.findster_name);
        mPhotoImageView = findViewById(R.id.findster_photo);
        mWarningLayout = findViewById(R.id.findster_warning_layout);
        mWarningCounterTextView = findViewById(R.id.findster_warning_counter);
        mProfileLayout = findViewById(R.id.findster_profile_layout);
    }

    /**
     * With no image path, Picasso receives a null file and shows only the placeholder, which is
     * the avatar for the beacon's type. fit makes Picasso wait until the image view has been
     * measured.
     */
    public void updateBeaconInfo(Beacon beacon) {
        mNameTextView.setText(beacon.getName());
        Picasso.with(getContext())
                .load(beacon.getImagePath() != null ? new File(beacon.getImagePath()) : null)
                .fit()
                .centerCrop()
                .placeholder(beacon.getType().avatar())
                .into(mPhotoImageView);
        mPhotoImageView.setBorderColor(beacon.getColorInt());
    }

    public void setCounter(int count) {
        // A count of zero or less hides the whole warning layout, although its text is still
        // updated.
        mWarningCounterTextView.setText(String.valueOf(count));
        mWarningLayout.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setSelected(boolean isSelected) {
        // Overrides View's selection without calling super, so the view's own selected flag and
        // drawable states stay unchanged. Selected shows the profile at full opacity and
        // unselected at half.
        mProfileLayout.setAlpha(isSelected ? 1.0F : 0.5F);
    }

    @Override
    public boolean isSelected() {
        // Reports selected only for an alpha of exactly 1.0, the value setSelected(true) writes.
        // An alpha set elsewhere, such as 0.8, reads as not selected.
        return mProfileLayout.getAlpha() == 1.0F;
    }

}
