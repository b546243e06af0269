/*
 * Daily page of the activity pager: it loads today's figures for the selected pet and compares its
 * paws with a single day's goal. It loads when created while visible, when the host pushes a new
 * pet, and when a statistics-updated event names the pet it already shows.
 */
package com.torsatia.android.findsterduo.fragment.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.data.local.ActivityData;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.utils.ResourceUtils;

import java.util.Date;

import org.droidparts.annotation.bus.ReceiveEvents;

public class ActivityTodayFragment extends ActivityMainFragment {

    public ActivityTodayFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mTimeTextView.setText("DAILY ACTIVITY");
        // Only the page visible at creation loads here; the other waits for setUserVisibleHint.
        if (getUserVisibleHint()) {
            initUI();
        }
        return mView;
    }

    @Override
    public String screenName() {
        return ResourceUtils.getString(R.string.activity_daily);
    }


    @Override
    public boolean trackScreenView() {
        return false;
    }

    @Override
    protected void loadActivity() {
        if (selectedBeacon == null) {
            return;
        }
        // A pet with no size or a weight of zero gets the error layout instead of figures.
        if (selectedBeacon.getSize() == null || selectedBeacon.getWeight() == 0) {
            showErrorLayout();
        } else {
            ActivityData activityData = activityDataManager.getActivityForDay(selectedBeacon, new Date());
            // Multiplier 1 compares today's paws with one day's goal.
            updateUI(activityData, 1);
        }
    }


    @ReceiveEvents(name = "trigger.event.findster.statistics_updated")
    public void onBeaconChanged(String beaconId, Beacon beacon) {
        // Events for other pets are ignored; the match relies on Beacon.equals.
        if(beacon != null && beacon.equals(selectedBeacon)){
            // Same checks as loadActivity, applied to the pet carried by the event.
            if (beacon.getSize() == null || beacon.getWeight() == 0) {
                showErrorLayout();
                return;
            }
            ActivityData activityData = activityDataManager.getActivityForDay(beacon, new Date());
            updateUI(activityData, 1);
        }
    }

    @Override
    protected String getTimeChartDescription() {
        return "TODAY'S PAWS GOAL";
    }


}
