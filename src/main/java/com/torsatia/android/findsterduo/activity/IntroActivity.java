/*
 * Shows a five-page walkthrough in a ViewPager with a dot indicator and a zoom-out page animation.
 * Next moves forward one page. On the last page Next is hidden and Done is shown instead. Done
 * stores a preference so the intro is not shown again, then finishes.
 */
package com.torsatia.android.findsterduo.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.viewpager.widget.ViewPager;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.adapters.ViewPagerAdapter;
import com.torsatia.android.findsterduo.fragment.SampleFragment;
import com.torsatia.android.findsterduo.ui.DotsPageIndicator;
import com.torsatia.android.findsterduo.utils.Preferences;
import com.torsatia.android.findsterduo.utils.ZoomOutPageTransformer;

import org.droidparts.annotation.inject.InjectView;

public class IntroActivity extends BaseActivity implements View.OnClickListener {

    @InjectView(id = R.id.intro_viewpager)
    ViewPager mViewPager;

    @InjectView(id = R.id.intro_indicator)
    DotsPageIndicator mDotsController;

    @InjectView(click = true, id = R.id.intro_done)
    ImageButton mDoneButton;

    @InjectView(click = true, id = R.id.intro_next)
    ImageButton mNextButton;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro_main);
        setupViewPager(mViewPager);

    }

    @Override
    public String screenName() {
        return "Walkthrough";
    }

    @Override
    public boolean trackScreenView() {
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v == mNextButton) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
        } else if (v == mDoneButton) {
            // Only Done clears the flag; leaving any other way means the walkthrough appears again
            // next time.
            new Preferences().setShowIntro(false);
            finish();
        }
    }


    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        // Pages appear in the order they are added: tracker, locate, group, fence, started.
        adapter.addFragment(SampleFragment.newInstance(R.layout.intro_tracker));
        adapter.addFragment(SampleFragment.newInstance(R.layout.intro_locate));
        adapter.addFragment(SampleFragment.newInstance(R.layout.intro_group));
        adapter.addFragment(SampleFragment.newInstance(R.layout.intro_fence));
        adapter.addFragment(SampleFragment.newInstance(R.layout.intro_started));

        viewPager.setAdapter(adapter);
        viewPager.setPageTransformer(false, new ZoomOutPageTransformer());
        mDotsController.initViewPager(mViewPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // With five pages the last index is 4, and only there does Done replace Next. The
                // buttons' state before the first page change comes from the layout, since this
                // callback does not fire for the initial page.
                if (position == mViewPager.getAdapter().getCount() - 1) {
                    mNextButton.setVisibility(View.INVISIBLE);
                    mDoneButton.setVisibility(View.VISIBLE);
                } else {
                    mNextButton.setVisibility(View.VISIBLE);
                    mDoneButton.setVisibility(View.INVISIBLE);
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }
}
