/*
 * Shows the weekly activity view for the selected beacon, reusing the parent fragment's layout and
 * chart and supplying only the header text, chart description and weekly data.
 */
package com.torsatia.android.findsterduo.fragment.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.utils.ResourceUtils;

public class ActivityWeekFragment extends ActivityMainFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mTimeTextView.setText("WEEKLY ACTIVITY");

        // The UI is built right away only when the fragment is already visible to the user.
        if (getUserVisibleHint() == true) {
            initUI();
        }

        return mView;
    }

    @Override
    public String screenName() {
        return ResourceUtils.getString(R.string.activity_weekly);
    }

    @Override
    protected void loadActivity() {

        if (selectedBeacon == null) {
            return;
        }
        // A beacon with no size or a zero weight gets the error layout instead of a chart.
        if (selectedBeacon.getSize() == null || selectedBeacon.getWeight() == 0) {
            showErrorLayout();
            return;
        }

        updateUI(activityDataManager.getWeeklyActivity(selectedBeacon), 7);
    }

    @Override
    protected String getTimeChartDescription() {
        return  "WEEK'S PAWS GOAL";
    }

    @Override
    public boolean trackScreenView() {
        return false;
    }
}
