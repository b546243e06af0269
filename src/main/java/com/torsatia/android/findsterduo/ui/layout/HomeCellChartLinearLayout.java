/*
 * Renders a beacon's recent daily distances inside a frame inflated from home_cell_chart. show()
 * first checks the beacon and its size, and toggles the "activity unavailable" view. On the first
 * call with a valid beacon only, it fetches one ActivityData per day from ActivityDataManager,
 * working up to today. It then converts the distances into the user's preferred unit and shifts
 * the series to drop its oldest day. A tap on the refresh button opens InfoActivity for the beacon
 * last given to show().
 */
package com.torsatia.android.findsterduo.ui.layout;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.activity.InfoActivity;
import com.torsatia.android.findsterduo.data.local.ActivityData;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.manager.ActivityDataManager;
import com.torsatia.android.findsterduo.utils.MapUtils;
import com.torsatia.android.findsterduo.utils.Preferences;

import java.util.Calendar;

import org.droidparts.Injector;

public class HomeCellChartLinearLayout extends FrameLayout implements View.OnClickListener {


    private Beacon beacon;
    private LinearLayout activityUnavailableLayout;
    private TextView refreshButton;

    /**
     * Set on the first show() call whose beacon has a size; every later such call returns before
     * loading data.
     */
    private boolean initialized = false;

    public HomeCellChartLinearLayout(Context context) {
        super(context);
        init(context);
    }

    public HomeCellChartLinearLayout(Context context, AttributeSet set) {
        super(context, set);
        init(context);
    }


    public HomeCellChartLinearLayout(Context context, AttributeSet set, int defStyle) {
        super(context, set, defStyle);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.home_cell_chart, this);
        activityUnavailableLayout = findViewById(R.id.home_cell_chart_unavailable);
        refreshButton = findViewById(R.id.home_cell_chart_refresh);
        refreshButton.setOnClickListener(this);
    }

    /**
     * A null beacon, or one without a size, returns before the flag is set, so a later call with a
     * valid beacon still loads. The beacon is stored first either way, so onClick uses whatever
     * was passed last, even null.
     */
    public void show(Beacon beacon, final int days) {
        this.beacon = beacon;
        if (null == beacon || null == beacon.getSize()) {
            activityUnavailableLayout.setVisibility(VISIBLE);
            return;
        }
        activityUnavailableLayout.setVisibility(GONE);
        if (!initialized) {
            initialized = true;
        } else {
            return;
        }
        ActivityDataManager activityDataManager = Injector.getDependency(Injector.getApplicationContext(), ActivityDataManager.class);
        // The time is truncated to local midnight, so every getActivityForDay call gets the start
        // of a calendar day.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        String[] days_axes = new String[days + 2];
        float[] distances = new float[days + 2];
        // Stepping back days+2 days and adding one day before each read ends the loop on today.
        // With days=7 it starts at today-9, and the nine reads run from today-8 to today.
        c.add(Calendar.DATE, (days + 2) * -1);
        for (int i = 0; i < days + 2; i++) {
            c.add(Calendar.DATE, 1);
            ActivityData activityData = activityDataManager.getActivityForDay(beacon, c.getTime());
            // A day with no record counts as 0. intValue drops any fraction before the value is
            // stored as a float.
            distances[i] = null == activityData ? 0 : activityData.getDistance().intValue();
            // The axis label is the day of the month only, such as "14".
            days_axes[i] = String.valueOf(c.get(Calendar.DATE));
        }
        Preferences preferences = new Preferences();
        Preferences.DistanceUnit distanceUnit = preferences.getDistanceUnit();
        float[] distances_in_distance_unit = MapUtils.convertToKmOrMiles(distances, distanceUnit);
        String[] days_axes_crop = new String[days + 2];
        float[] distances_in_distance_unit_crop = new float[days + 2];
        // Entries 1..days+1 are copied to slots 0..days, which drops the oldest day. The last slot
        // of each crop array keeps its default (null or 0f). With days=7, slots 0..7 hold
        // today-7..today.
        System.arraycopy(days_axes, 1, days_axes_crop, 0, days + 2 - 1);
        System.arraycopy(distances_in_distance_unit, 1, distances_in_distance_unit_crop, 0, days + 2 - 1);
        Beacon.Size size = beacon.getSize();

        // The goal divided by pawsFactor is scaled by 0.001. For non-metre units it is further
        // scaled by 0.6213712, the kilometre-to-mile ratio.
        if (distanceUnit == Preferences.DistanceUnit.METER) {
            Math.round(size.goal() / size.pawsFactor() * 0.001f);
        } else {
            Math.round(size.goal() / size.pawsFactor() * 0.001f * 0.6213712f);
        }
    }

    private void showThreshold() {
        Preferences preferences = new Preferences();
        Preferences.DistanceUnit distanceUnit = preferences.getDistanceUnit();
        Beacon.Size size = beacon.getSize();
        // Unlike show(), this reads the size without a prior null check on it, and skips the
        // conversion when it is null.
        if (null != size) {
            if (distanceUnit == Preferences.DistanceUnit.METER) {
                Math.round(size.goal() / size.pawsFactor() * 0.001f);
            } else {
                Math.round(size.goal() / size.pawsFactor() * 0.001f * 0.6213712f);
            }
        }
    }

    @Override
    public void onClick(View clicked_view) {
        // Only the refresh button reacts. Other views that route clicks here are ignored.
        if (clicked_view == refreshButton) {
            Context context = Injector.getApplicationContext();
            Intent i = new Intent(context, InfoActivity.class);
            // NEW_TASK is required because the activity is started from the application context
            // rather than an Activity.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("device_id_picked", beacon);
            context.startActivity(i);
        }
    }
}
