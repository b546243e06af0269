/*
 * Runs a three-page care onboarding pager with typed-out chat balloons and two buttons that lead
 * onward. init fills the pager, shows the monthly price and wires the buttons. onPageSelected
 * builds each animated page's Typewriter views the first time that page is shown and starts its
 * first balloon, and animationFinished chains each following balloon when the previous one ends.
 * Button clicks are logged to analytics, then passed to the listener given to newInstance, and
 * onStop halts any balloon animations that were created.
 */
package com.torsatia.android.findsterduo.fragment.care;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.adapters.ViewPagerAdapter;
import com.torsatia.android.findsterduo.analytics.AnalyticsTrackers;
import com.torsatia.android.findsterduo.care.helper.SkuDetails;
import com.torsatia.android.findsterduo.fragment.BaseFragment;
import com.torsatia.android.findsterduo.fragment.SampleFragment;
import com.torsatia.android.findsterduo.ui.DotsPageIndicator;
import com.torsatia.android.findsterduo.ui.widget.Typewriter;

public class OnboardingFragment extends BaseFragment implements ViewPager.OnPageChangeListener,
        Typewriter.OnAnimationFinished, View.OnClickListener {

    /**
     * Arguments key for the formatted monthly price; it is absent when newInstance gets no plan,
     * so onCreateView reads null.
     */
    private static final String EXTRA_MONTHLY_PLAN_VALUE = "EXTRA_MONTHLY_PLAN_VALUE";

    /**
     * Held only in this field, not in the arguments bundle, and set once by newInstance.
     */
    private View.OnClickListener callback;

    /**
     * Created lazily by onPageSelected and null until its page is first selected.
     */
    private Typewriter[] mTypeWritersScreen2;
    private Typewriter[] mTypeWritersScreen3;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View fragment = super.onCreateView(layoutInflater, container, savedInstanceState);

        Bundle bundle = getArguments();
        String monthlyPlanValue = bundle.getString(EXTRA_MONTHLY_PLAN_VALUE, null);
        init(fragment, monthlyPlanValue);

        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.care_onboarding;
    }

    @Override
    public void onStop() {
        // The null checks cover pages never selected, whose arrays were never built.
        if (mTypeWritersScreen2 != null) {
            for (Typewriter typewriter : mTypeWritersScreen2) {
                typewriter.stopAnimation();
            }
        }

        if (mTypeWritersScreen3 != null) {
            for (Typewriter typewriter : mTypeWritersScreen3) {
                typewriter.stopAnimation();
            }
        }

        super.onStop();
    }

    @Override
    public String screenName() {
        return getString(R.string.care_onboarding);
    }

    @Override
    public boolean trackScreenView() {
        return true;
    }

    private void setCallback(View.OnClickListener callback) {
        this.callback = callback;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Index 1 shows care_onboarding_3 and index 2 shows care_onboarding_2 (see init), so each
        // index starts the balloons of the layout it holds.
        if (position == 2) {
            // Built only on the first selection of the page; once the array exists, later
            // selections skip this block, so the balloon chain starts once per array.
            if (mTypeWritersScreen2 == null) {
                mTypeWritersScreen2 = new Typewriter[3];
                // Found through mView; this needs the page's views to exist, which the offscreen
                // limit of 2 set in init keeps true for all three pages.
                mTypeWritersScreen2[0] = mView.findViewById(R.id.care_onboarding_2_ballon_1_text);
                mTypeWritersScreen2[1] = mView.findViewById(R.id.care_onboarding_2_ballon_2_text);
                mTypeWritersScreen2[2] = mView.findViewById(R.id.care_onboarding_2_ballon_3_text);
                for (Typewriter typewriter : mTypeWritersScreen2) {
                    // Each typewriter gets the same delay of 5 and reports the end of its text to
                    // animationFinished.
                    typewriter.setCharacterDelay(5);
                    typewriter.setCallback(this);
                }

                // Only the first balloon starts here. animationFinished starts the rest in turn:
                // balloon 1 done starts balloon 2, and balloon 2 done shows the third balloon and
                // starts its text.
                mTypeWritersScreen2[0].animateText(getString(R.string.care_onboarding_2_ballon_1));
            }
        } else if (position == 1) {
            if (mTypeWritersScreen3 == null) {
                mTypeWritersScreen3 = new Typewriter[2];
                mTypeWritersScreen3[0] = mView.findViewById(R.id.care_onboarding_3_ballon_1_text);
                mTypeWritersScreen3[1] = mView.findViewById(R.id.care_onboarding_3_ballon_2_text);
                for (Typewriter typewriter : mTypeWritersScreen3) {
                    typewriter.setCharacterDelay(5);
                    typewriter.setCallback(this);
                }

                mTypeWritersScreen3[0].animateText(getString(R.string.care_onboarding_3_ballon_1));
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void animationFinished(Typewriter view) {
        // Dispatches on the finished view's id; the last balloon of each page falls to default,
        // which ends that page's chain.
        switch (view.getId()) {
            case R.id.care_onboarding_2_ballon_1_text:
                mTypeWritersScreen2[1].animateText(getString(R.string.care_onboarding_2_ballon_2));
                break;
            case R.id.care_onboarding_2_ballon_2_text:
                // The third balloon's container is made visible before its text starts typing.
                mView.findViewById(R.id.care_onboarding_2_ballon_3).setVisibility(View.VISIBLE);
                mTypeWritersScreen2[2].animateText(getString(R.string.care_onboarding_2_ballon_3));
                break;
            case R.id.care_onboarding_3_ballon_1_text:
                mTypeWritersScreen3[1].animateText(getString(R.string.care_onboarding_3_ballon_2));
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Only the two buttons wired in init reach here, and each is tracked under its own event
        // name before the shared callback runs.
        if (v.getId() == R.id.care_onboarding_see_all_plans) {
            trackClickEvent("all_plans");
        } else if (v.getId() == R.id.care_onboarding_start_trial_button) {
            trackClickEvent("start_trial");
        }

        // Without a callback the click is only tracked.
        if (callback != null) {
            callback.onClick(v);
        }
    }

    private void init(View rootView, String monthlyPlanValue) {
        ViewPager viewPager = rootView.findViewById(R.id.care_onboarding_viewpager);
        DotsPageIndicator pageIndicator = rootView.findViewById(R.id.care_onboarding_dots_page_indicator);
        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(getChildFragmentManager());

        // The order of adding sets page indexes 0, 1 and 2, and onPageSelected relies on those
        // indexes.
        viewPagerAdapter.addFragment(SampleFragment.newInstance(R.layout.care_onboarding_1));
        viewPagerAdapter.addFragment(SampleFragment.newInstance(R.layout.care_onboarding_3));
        viewPagerAdapter.addFragment(SampleFragment.newInstance(R.layout.care_onboarding_2));

        // With three pages, a limit of 2 keeps every page alive from any position, so the balloon
        // views can always be found.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(viewPagerAdapter);
        // Page changes now reach onPageSelected, where index 0 starts nothing.
        viewPager.addOnPageChangeListener(this);

        pageIndicator.initViewPager(viewPager);

        TextView subscription = rootView.findViewById(R.id.care_onboarding_subscription);
        // Shows the monthly price string from the arguments, or null when no plan was given.
        subscription.setText(monthlyPlanValue);

        rootView.findViewById(R.id.care_onboarding_see_all_plans).setOnClickListener(this);
        rootView.findViewById(R.id.care_onboarding_start_trial_button).setOnClickListener(this);
    }

    private void trackClickEvent(String event) {
        AnalyticsTrackers.getInstance().trackClick("care_onboarding", event);
    }

    public static OnboardingFragment newInstance(SkuDetails monthlyPlan, View.OnClickListener callback) {
        OnboardingFragment fragment = new OnboardingFragment();
        fragment.setCallback(callback);

        Bundle bundle = new Bundle();
        if (monthlyPlan != null) {
            // Stores only the price-with-currency string, not the plan object.
            bundle.putString(EXTRA_MONTHLY_PLAN_VALUE, monthlyPlan.getPriceWithCurrencyCode());
        }
        fragment.setArguments(bundle);

        return fragment;
    }
}
