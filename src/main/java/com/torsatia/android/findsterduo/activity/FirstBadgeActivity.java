/*
 * Shows a four-page pager for the first badge and logs an analytics event when it opens. The pages
 * are SampleFragment instances built from fixed layouts. The next button moves forward one page at
 * a time and closes the screen from the last page, and the page-change listener switches its
 * label. The close icon exits from any page.
 */
package com.torsatia.android.findsterduo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.adapters.ViewPagerAdapter;
import com.torsatia.android.findsterduo.analytics.AnalyticsTrackers;
import com.torsatia.android.findsterduo.fragment.SampleFragment;

import org.droidparts.annotation.inject.InjectView;

public class FirstBadgeActivity extends BaseActivity implements View.OnClickListener {

    @InjectView(id = R.id.new_achievement_viewpager)
    ViewPager mViewPager;
    @InjectView(click = true, id = R.id.new_achievement_close)
    ImageView mCloseImageView;
    @InjectView(click = true, id = R.id.new_achievement_next_button)
    Button mNextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_achievement);

        // Page order follows this array. Adding a layout adds a page, and the last-page checks
        // below adjust on their own because they use the adapter count.
        int[] layouts = new int[]{
                R.layout.first_badge_1,
                R.layout.first_badge_2,
                R.layout.first_badge_3,
                R.layout.first_badge_4};
        setupViewPager(layouts);

        AnalyticsTrackers.getInstance().trackEvent("badge", "first_badge", "");
    }

    @Override
    public void onClick(View v) {
        if (v == mCloseImageView) {
            finish();
        } else if (v == mNextButton) {
            // With four pages the last index is 3: pressing next there finishes, while on any
            // earlier page it moves forward, for example from page 1 to page 2.
            if (mViewPager.getCurrentItem() == mViewPager.getAdapter().getCount() - 1) {
                finish();
            } else {
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
            }
        }
    }

    private void setupViewPager(int[] layouts) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());

        for (int layout : layouts) {
            adapter.addFragment(SampleFragment.newInstance(layout));
        }

        mViewPager.setAdapter(adapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffset1) {}

            @Override
            public void onPageSelected(int position) {
                // Relabels the button whenever a page is selected, whether by swipe or by the
                // button, so the text matches what the next press will do.
                if (position == mViewPager.getAdapter().getCount() - 1) {
                    mNextButton.setText("Let the game begin!");
                } else {
                    mNextButton.setText("Next");
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
    }

    public static void start(Context context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, FirstBadgeActivity.class);

        context.startActivity(intent);
    }

    @Override
    public String screenName() {
        return "First Badge";
    }

    @Override
    public boolean trackScreenView() {
        return true;
    }
}
