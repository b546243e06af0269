/*
 * Shows three stat tiles—paws, walking time and distance—taken from an ActivityData record. init()
 * inflates the stats layout, binds the title, value and unit views, and calls updateStats(null) so
 * a zero state shows at once. updateStats() accepts null or a record and can be called again at
 * any time to refresh the tiles.
 */
package com.torsatia.android.findsterduo.ui.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.data.local.ActivityData;
import com.torsatia.android.findsterduo.utils.MapUtils;
import com.torsatia.android.findsterduo.utils.StringUtils;

public class StatsLayout extends FrameLayout {

    private TextView mPawsTitleTextView;
    private TextView mPawsValueTextView;
    private TextView mPawsValueUnitTextView;
    private TextView mWalkingTimeTitleTextView;
    private TextView mWalkingTimeValueTextView;
    private TextView mWalkingTimeValueUnitTextView;
    private TextView mDistanceTitleTextView;
    private TextView mDistanceValueTextView;
    private TextView mDistanceValueUnitTextView;

    public StatsLayout(Context context) {
        super(context);
        init(context);
    }

    public StatsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public StatsLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.stats, this);
        mPawsTitleTextView = (TextView) findViewById(R.id.stats_paws_title);
        mPawsValueTextView = (TextView) findViewById(R.id.stats_paws_value);
        mPawsValueUnitTextView = (TextView) findViewById(R.id.stats_paws_value_unit);
        mWalkingTimeTitleTextView = (TextView) findViewById(R.id.stats_walking_time_title);
        mWalkingTimeValueTextView = (TextView) findViewById(R.id.stats_walking_time_value);
        mWalkingTimeValueUnitTextView = (TextView) findViewById(R.id.stats_walking_time_value_unit);
        mDistanceTitleTextView = (TextView) findViewById(R.id.stats_distance_title);
        mDistanceValueTextView = (TextView) findViewById(R.id.stats_distance_value);
        mDistanceValueUnitTextView = (TextView) findViewById(R.id.stats_distance_value_unit);
        // This populates the tiles with zeros before any data arrives.
        updateStats(null);
    }

    /**
     * A null record shows "0", "00:00" and "0" with a distance of 0. Otherwise the values come
     * from the record, with the paws count formatted through StringUtils.format.
     */
    public void updateStats(ActivityData activityData) {
        double distance;
        if (activityData == null) {
            mPawsValueTextView.setText(String.valueOf(0));
            mWalkingTimeValueTextView.setText("00:00");
            mDistanceValueTextView.setText("0");
            distance = 0;
        } else {
            // intValue drops any fraction, so 1234.7 is kept as 1234.0. This matches the value
            // formatted below.
            distance = activityData.getDistance().intValue();
            mPawsValueTextView.setText(StringUtils.format(activityData.getPaws().intValue()));
            mWalkingTimeValueTextView.setText(activityData.getWalkingTimeAsString());
            mDistanceValueTextView.setText(MapUtils.formatDistance(activityData.getDistance().intValue()));
        }
        // The unit labels are rewritten on every call whether or not data is present.
        mPawsValueUnitTextView.setText("paws");
        mWalkingTimeValueUnitTextView.setText("hours");
        // The distance unit is derived from the same truncated distance (0 when there is no
        // record), so the label agrees with the scale of the displayed value.
        mDistanceValueUnitTextView.setText(MapUtils.formatDistanceUnit(distance).toLowerCase());
    }

}
