/*
 * Shows a paged help walkthrough chosen by the integer extra under EXTRA_HELP. onCreate maps that
 * value to a fixed sequence of layouts, and for the two Duo+ pairing guides the sequence depends
 * on VersionUtils.isAtLeastN. Each layout is wrapped in a SampleFragment, and the fragments are
 * paged by a ViewPager that is tied to a dot indicator. An unknown or missing value closes the
 * activity at once. The accepted value is stored in mHelpOption and also chooses the analytics
 * screen name. The Next button moves forward one page and is hidden on the last page, while Skip
 * and Close both finish the activity.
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
import com.torsatia.android.findsterduo.fragment.SampleFragment;
import com.torsatia.android.findsterduo.ui.DotsPageIndicator;
import com.torsatia.android.findsterduo.utils.VersionUtils;

import org.droidparts.annotation.inject.InjectView;

public class HelpActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Intent extra key: start() writes it and onCreate reads it as an int.
     */
    public static final String EXTRA_HELP = "help_key";

    /**
     * Valid EXTRA_HELP values; each one selects a case both in onCreate's layout switch and in
     * screenName.
     */
    public static final int PAIR_GUARDIAN = 0;
    public static final int PAIR_FINDSTER = 1;
    public static final int CREATE_FENCE = 2;
    public static final int PAIR_TRINITY_GUARDIAN = 3;
    public static final int PAIR_TRINITY_FINDSTER = 4;

    @InjectView(id = R.id.help_viewpager, click = false) ViewPager mViewPager;
    @InjectView(click = true, id = R.id.help_skip) Button mSkip;
    @InjectView(click = true, id = R.id.help_next) Button mNext;
    @InjectView(id = R.id.help_indicator, click = false) DotsPageIndicator mDotsController;
    @InjectView(id = R.id.help_close, click = true) ImageView mClose;

    /**
     * Stays -1 unless onCreate accepts a known option, so screenName falls back to "Help".
     */
    private int mHelpOption = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_layout);

        // A missing extra reads as -1, which reaches the default branch and finishes the activity.
        int option = getIntent().getIntExtra(EXTRA_HELP, -1);
        int[] layouts;
        switch (option) {
            case PAIR_GUARDIAN:
                layouts = new int[]{
                        R.layout.help_pair_guardian1,
                        R.layout.help_pair_guardian1_1,
                        R.layout.help_pair_guardian2,
                        R.layout.help_pair_guardian4,
                        R.layout.help_pair_guardian5,
                };
                break;
            case PAIR_FINDSTER:
                layouts = new int[]{
                        R.layout.help_pair_findster2,
                        R.layout.help_pair_findster3,
                        R.layout.help_pair_findster4
                };
                break;
            case PAIR_TRINITY_GUARDIAN:
                // Example: on N or later the Guardian Duo+ guide has six pages, including
                // help_pair_trinity_2; on earlier versions it has five, without that page.
                if (VersionUtils.isAtLeastN()) {
                    layouts = new int[] {
                            R.layout.help_pair_trinity_1,
                            R.layout.help_pair_trinity_2,
                            R.layout.help_pair_trinity_guardian_1,
                            R.layout.help_pair_trinity_guardian_2,
                            R.layout.help_pair_trinity_guardian_3,
                            R.layout.help_pair_trinity_3,
                    };
                } else {
                    layouts = new int[] {
                            R.layout.help_pair_trinity_1,
                            R.layout.help_pair_trinity_guardian_1,
                            R.layout.help_pair_trinity_guardian_2,
                            R.layout.help_pair_trinity_guardian_3,
                            R.layout.help_pair_trinity_3,
                    };
                }
                break;
            case PAIR_TRINITY_FINDSTER:
                if (VersionUtils.isAtLeastN()) {
                    layouts = new int[] {
                            R.layout.help_pair_trinity_1,
                            R.layout.help_pair_trinity_2,
                            R.layout.help_pair_trinity_findster_1,
                            R.layout.help_pair_trinity_findster_2,
                            R.layout.help_pair_trinity_findster_3,
                            R.layout.help_pair_trinity_3,
                    };
                } else {
                    layouts = new int[] {
                            R.layout.help_pair_trinity_1,
                            R.layout.help_pair_trinity_findster_1,
                            R.layout.help_pair_trinity_findster_2,
                            R.layout.help_pair_trinity_findster_3,
                            R.layout.help_pair_trinity_3,
                    };
                }
                break;
            case CREATE_FENCE:
                layouts = new int[]{
                        R.layout.help_fence_notification,
                        R.layout.help_new_fence_circular,
                        R.layout.help_new_fence_polygon,
                        R.layout.help_new_fence_danger,};
                break;
            default:
                // Returning is required here: layouts is unassigned on this path, so
                // setupViewPager must not be reached.
                finish();
                return;
        }
        // Stored only after the switch has accepted the option, so an unknown value leaves it at
        // -1.
        mHelpOption = option;
        setupViewPager(mViewPager, layouts);
    }

    @Override
    public String screenName() {
        switch (mHelpOption) {
            case PAIR_GUARDIAN:
                return "Help Pair Guardian Duo";
            case PAIR_FINDSTER:
                return "Help Pair Findster Duo";
            case CREATE_FENCE:
                return "Help Fences";
            case PAIR_TRINITY_GUARDIAN:
                return "Help Pair Guardian Duo+";
            case PAIR_TRINITY_FINDSTER:
                return "Help Pair Findster Duo+";
            default:
                return "Help";
        }
    }

    @Override
    public boolean trackScreenView() {
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v == mClose) {
            finish();
        } else if (v == mNext) {
            // Next is hidden on the last page, so a click normally moves only within the adapter's
            // page range.
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
        } else if (v == mSkip) {
            finish();
        }
    }

    // -- PRIVATE METHODS --

    private void setupViewPager(ViewPager viewPager, int[] layouts) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        for (int layout : layouts) {
            // Pages appear in the same order as the layouts array, one fragment per layout.
            adapter.addFragment(SampleFragment.newInstance(layout));
        }
        viewPager.setAdapter(adapter);
        // The indicator is attached after the adapter is set, so it is linked to the populated
        // pager.
        mDotsController.initViewPager(viewPager);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Example: with three pages, selecting position 2 hides Next, and swiping back to
                // position 1 shows it again.
                if (position == mViewPager.getAdapter().getCount() - 1) {
                    mNext.setVisibility(View.GONE);
                } else {
                    mNext.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    // -- PUBLIC METHODS --

    public static void start(Context context, Integer helpKey) {
        // A null context or a null key is ignored and no activity is started.
        if (context == null || helpKey == null) {
            return;
        }
        Intent starter = new Intent(context, HelpActivity.class);
        starter.putExtra(EXTRA_HELP, helpKey);
        context.startActivity(starter);
    }
}
