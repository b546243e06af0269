/*
 * Shows today's distance, paws, walking time and resting time for a beacon in animated TickerView
 * widgets. init() overrides the hook from CustomRevealLinearLayout: it inflates
 * home_cell_statistics, binds the views and resets them to zeros. updateData() looks up today's
 * ActivityData and fills the views. When no record exists, it falls back to the same zero state.
 */
package com.torsatia.android.findsterduo.ui.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.data.local.ActivityData;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.manager.ActivityDataManager;
import com.torsatia.android.findsterduo.utils.MapUtils;
import com.robinhood.ticker.TickerUtils;
import com.robinhood.ticker.TickerView;

import java.util.Date;

import org.droidparts.Injector;

public class HomeCellStatisticsLayout extends CustomRevealLinearLayout {


    private TickerView distance;
    private TickerView paws;
    private TickerView walking_time;
    private TickerView resting_time;
    private TextView distance_unit;

    public HomeCellStatisticsLayout(Context context) {
        super(context);
    }

    public HomeCellStatisticsLayout(Context context, AttributeSet set) {
        super(context, set);
    }


    public HomeCellStatisticsLayout(Context context, AttributeSet set, int defStyle) {
        super(context, set, defStyle);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        inflate(context, R.layout.home_cell_statistics, this);
        distance = findViewById(R.id.row_device_distance);
        // Each ticker is given the default number character list, so changes to its digits animate
        // through numeric characters.
        distance.setCharacterList(TickerUtils.getDefaultNumberList());
        paws = findViewById(R.id.row_device_paws);
        paws.setCharacterList(TickerUtils.getDefaultNumberList());
        walking_time = findViewById(R.id.row_device_time);
        walking_time.setCharacterList(TickerUtils.getDefaultNumberList());
        // The resting time is shown in the view whose id is row_device_calories.
        resting_time = findViewById(R.id.row_device_calories);
        resting_time.setCharacterList(TickerUtils.getDefaultNumberList());
        distance_unit = findViewById(R.id.row_device_distance_unit);
        // Zeros are shown until updateData() is first called.
        initEmpty();
    }

    /**
     * new Date() is the current moment, so the record fetched is for today. Calling this again
     * reloads and refreshes it.
     */
    public void updateData(final Beacon beacon) {
        ActivityDataManager activityDataManager = Injector.getDependency(Injector.getApplicationContext(), ActivityDataManager.class);
        // Display the statistic of the day
        ActivityData activityData = activityDataManager.getActivityForDay(beacon, new Date());
        if (null == activityData) {
            initEmpty();
        } else {
            // Both the value and the unit come from the same int-truncated distance, so the unit
            // matches the scale the value was formatted in.
            distance.setText(MapUtils.formatDistance(activityData.getDistance().intValue()));
            distance_unit.setText(MapUtils.formatDistanceSampleUnit(activityData.getDistance().intValue()).toLowerCase());
            paws.setText(String.valueOf(activityData.getPaws()));
            walking_time.setText(activityData.getWalkingTimeAsString());
            resting_time.setText(activityData.getRestingTimeAsString());
        }
    }

    private void initEmpty() {
        distance.setText("0");
        paws.setText("0");
        walking_time.setText("00:00");
        resting_time.setText("00:00");
        // The unit is the one formatDistanceSampleUnit picks for a zero distance, lower-cased like
        // the populated case.
        distance_unit.setText(MapUtils.formatDistanceSampleUnit(0D).toLowerCase());
    }
}
