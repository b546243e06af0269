/*
 * Base for the pages that show one pet's activity figures: walking and resting time, distance, paw
 * count, calories and a circular chart of paws against a goal. The host hands a pet to setBeacon,
 * which stores it and calls the subclass's loadActivity. The subclass then fetches data and calls
 * updateUI, or calls showErrorLayout when the pet's profile lacks what the figures need. Becoming
 * visible while resumed replays the subclass's description animation and loads again. Until data
 * arrives, the views show the zeros set by initEmpty.
 */
package com.torsatia.android.findsterduo.fragment.main;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import cat.ppicas.customtypeface.CustomTypeface;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.activity.InfoActivity;
import com.torsatia.android.findsterduo.data.local.ActivityData;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.fragment.BaseFragment;
import com.torsatia.android.findsterduo.manager.ActivityDataManager;
import com.torsatia.android.findsterduo.ui.widget.CircularChartView;
import com.torsatia.android.findsterduo.ui.widget.Typewriter;
import com.torsatia.android.findsterduo.utils.ColorUtils;
import com.torsatia.android.findsterduo.utils.DateUtils;
import com.torsatia.android.findsterduo.utils.MapUtils;
import com.torsatia.android.findsterduo.utils.ResourceUtils;
import com.rey.material.widget.Button;
import com.robinhood.ticker.TickerUtils;
import com.robinhood.ticker.TickerView;

import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.annotation.inject.InjectView;

public abstract class ActivityMainFragment extends BaseFragment implements View.OnClickListener {



    //UI elements from main activity fragment


    @InjectView(id = R.id.activity_error_data_layout)
    LinearLayout mErrorLayout;
    @InjectView(id = R.id.activity_error_data_title)
    TextView mErrorTitle;
    @InjectView(id = R.id.activity_error_data_description)
    TextView mErrorDescription;

    @InjectView(id = R.id.activity_time)
    TextView mTimeTextView;
    @InjectView(id = R.id.activity_day)
    Typewriter mDayTextView;


    //data view
    @InjectView(id = R.id.activity_walking_data)
    TickerView mWalkingTextView;
    @InjectView(id = R.id.activity_distance_data)
    TickerView mDistanceTextView;
    @InjectView(id = R.id.activity_distance_unit)
    TextView mDistanceUnitTextView;
    @InjectView(id = R.id.activity_resting_data)
    TickerView mRestingTextView;
    @InjectView(id = R.id.activity_paws_data)
    TickerView mPawsTextView;
    @InjectView(id = R.id.activity_calories_data)
    TickerView mCaloriesTextView;
    @InjectView(id = R.id.activity_chart)
    CircularChartView mChartView;


    @InjectView(id = R.id.activity_tab_scrollview)
    NestedScrollView mNestedScrollView;

    /**
     * With click = true the injector sets this fragment, an OnClickListener, as the button's
     * listener, which is what routes taps to onClick.
     */
    @InjectView(id = R.id.activity_error_pet_data_profile, click = true)
    Button mPetProfileButton;

    @InjectDependency
    ActivityDataManager activityDataManager;


    /**
     * Set only through setBeacon with a non-null pet. updateUI and showErrorLayout read it without
     * a null check, so they must run after such a call.
     */
    protected Beacon selectedBeacon;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Typeface tf = CustomTypeface.getInstance().getTypeface("avenir_next");

        // Each ticker gets the default number list, which it uses to animate between values, plus
        // the shared font.
        mWalkingTextView.setCharacterList(TickerUtils.getDefaultNumberList());
        mWalkingTextView.setTypeface(tf);
        mDistanceTextView.setCharacterList(TickerUtils.getDefaultNumberList());
        mDistanceTextView.setTypeface(tf);
        mRestingTextView.setCharacterList(TickerUtils.getDefaultNumberList());
        mRestingTextView.setTypeface(tf);
        mPawsTextView.setCharacterList(TickerUtils.getDefaultNumberList());
        mPawsTextView.setTypeface(tf);
        mCaloriesTextView.setCharacterList(TickerUtils.getDefaultNumberList());
        mCaloriesTextView.setTypeface(tf);
        mDayTextView.setCharacterDelay(10l);
        mChartView.setTypeface(tf);
        // One colour, as the chart is only ever fed a single value.
        mChartView.setColors(new int[]{ColorUtils.colorToInt("#C6E345")});

        initEmpty();

        return mView;
    }


    @Override
    public void onClick(View v) {
        if (v == mPetProfileButton) {
            // Open Pet Info
            Intent infoIntent = new Intent(mActivity, InfoActivity.class);
            // The picked pet travels to the info screen under the "device_id_picked" extra.
            infoIntent.putExtra("device_id_picked", selectedBeacon);
            startActivity(infoIntent);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Loads only when the page is both shown and resumed; ActivityTodayFragment covers the
        // case of being visible at creation in its onCreateView.
        if (isVisibleToUser && isResumed()) {
            initUI();
        }
    }


    protected void setBeacon(Beacon beacon) {
        if (beacon != null) {
            //init necessary data
            this.selectedBeacon = beacon;
            // Any exception from loading is caught and dropped, so changeBeacon in the host never
            // fails because of one page.
            try {
                loadActivity();
            } catch (Exception e) {

            }
        }
    }


    protected void initUI() {
         /*set time chart description*/
        mDayTextView.animateText(getTimeChartDescription());
        //load activity
        loadActivity();
    }


    protected abstract void loadActivity();


    protected void updateUI(ActivityData activityData, int multiplier) {
        // Shown before the null check, so missing data gives zeros in the normal layout rather
        // than the error layout.
        mNestedScrollView.setVisibility(View.VISIBLE);
        mErrorLayout.setVisibility(View.GONE);
        if (activityData == null) {
            initEmpty();
        } else {
            mWalkingTextView.setText(DateUtils.getDurationBreakdown(activityData.getWalkingTime()));
            mDistanceTextView.setText(MapUtils.formatDistance(activityData.getDistance().intValue()));
            mDistanceUnitTextView.setText(MapUtils.formatDistanceSampleUnit(activityData.getDistance().intValue()));
            mRestingTextView.setText(DateUtils.getDurationBreakdown(activityData.getRestingTime()));
            mPawsTextView.setText(String.valueOf(activityData.getPaws()));
            mCaloriesTextView.setText(String.valueOf(activityData.getCalories()));
            Beacon.Size size = selectedBeacon.getSize();
            float val = 0;
            if (size != null) {
                // Percent of goal reached: with 4500 paws, a goal of 6000 and multiplier 1, 4500 *
                // 100 / 6000 = 75. The multiplier scales the goal for the page's period, and a pet
                // without a size shows 0.
                val = activityData.getPaws() * 100 / (size.goal() * multiplier);
            }
            setChartValue(val);
        }
    }


    protected void setChartValue(float value) {
        mChartView.setStats(new float[]{value});
        // No decimals are shown, so a value of 74.6 displays as "75%".
        mChartView.setText(String.format("%.0f%%", value));
        mChartView.playStartAnimation();
    }

    protected void showErrorLayout() {
        mNestedScrollView.setVisibility(View.GONE);
        mErrorLayout.setVisibility(View.VISIBLE);
        mErrorTitle.setText(ResourceUtils.getString(R.string.activity_error_list_title));
        // Shared pets get their own text and no profile button; for other pets the button opens
        // InfoActivity through onClick.
        if (selectedBeacon.isShared()) {
            mErrorDescription.setText(ResourceUtils.getString(R.string.activity_error_shared_list_description));
            mPetProfileButton.setVisibility(View.GONE);
        } else {
            mErrorDescription.setText(ResourceUtils.getString(R.string.activity_error_list_description));
            mPetProfileButton.setVisibility(View.VISIBLE);
        }
    }

    protected void initEmpty() {
        // Resets every ticker to zero and the chart to 0%.
        mWalkingTextView.setText(DateUtils.getDurationBreakdown(0L));
        mDistanceTextView.setText("0");
        mDistanceUnitTextView.setText(MapUtils.formatDistanceSampleUnit(0.0));
        mRestingTextView.setText(DateUtils.getDurationBreakdown(0L));
        mPawsTextView.setText("0");
        mCaloriesTextView.setText("0");
        setChartValue(0);
    }

    /**
     * Text animated into the day view each time initUI runs.
     */
    protected abstract String getTimeChartDescription();


    @Override
    protected int getLayoutId() {
        return R.layout.activity_data_fragment;
    }
}
