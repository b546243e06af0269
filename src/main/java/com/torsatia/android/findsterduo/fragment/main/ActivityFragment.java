/*
 * Hosts the Activity screen: a two-page pager (today and week) under a tab strip, plus the choice
 * of which pet's data those pages show. The pet list comes from BeaconDataManager when the view is
 * created. Several pets fill the activity's spinner, a single pet is selected directly and names
 * the title, and none hides the pager behind an empty message. changeBeacon records the selected
 * pet and pushes it to every page, reached from the spinner, the info-updated bus event and
 * onCreateView. Badge requests from the bus are held until a pet is known, then open the badges
 * screen once.
 */
package com.torsatia.android.findsterduo.fragment.main;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import cat.ppicas.customtypeface.CustomTypeface;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.activity.BadgesActivity;
import com.torsatia.android.findsterduo.adapters.ActivitySpinnerAdapter;
import com.torsatia.android.findsterduo.adapters.FragmentPagerAdapter;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.fragment.BaseFragment;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;
import com.torsatia.android.findsterduo.utils.ResourceUtils;
import com.gigamole.navigationtabstrip.NavigationTabStrip;

import java.util.ArrayList;
import java.util.List;

import org.droidparts.Injector;
import org.droidparts.annotation.bus.ReceiveEvents;
import org.droidparts.annotation.inject.InjectView;
import org.droidparts.bus.EventBus;

public class ActivityFragment extends BaseFragment {



    /**
     * Pet currently pushed to the pages; it stays null until changeBeacon runs.
     */
    private Beacon   selectedBeacon;
    /**
     * mBadgesAsked records that a badges request arrived. mBadgesShown latches after the screen
     * opens, so later requests to this fragment instance are ignored.
     */
    private boolean mBadgesAsked, mBadgesShown;
    /**
     * Pet named by the last badges request; when it is not null it wins over selectedBeacon.
     */
    private Beacon mBadgesBeacon;

    @InjectView(id = R.id.activity_error_layout)
    LinearLayout mErrorLayout;
    @InjectView(id = R.id.activity_error_title)
    TextView mErrorTitle;
    @InjectView(id = R.id.activity_error_description)
    TextView mErrorDescription;

    @InjectView(id = R.id.activity_content_layout)
    LinearLayout mContentLayout;


    @InjectView(id = R.id.activity_viewpager)
    ViewPager mViewPager;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Default title; with exactly one pet, onCreateView replaces it with that pet's name.
        mChangeTitleListener.changeTitle(ResourceUtils.getString(R.string.activity));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Must run before any changeBeacon call, since changeBeacon reads the pager's adapter.
        initViewPager();
        BeaconDataManager mBeaconDataManager = Injector.getDependency(mActivity, BeaconDataManager.class);
        List<Beacon> beaconList = mBeaconDataManager.getBeacons();
        if(beaconList.size() > 1 ){
            //init spinner
            initSpinenr(beaconList);
        }else if(beaconList.size() == 1){
            Beacon beacon = beaconList.get(0);
            mChangeTitleListener.changeTitle(beacon.getNameWithSufix() + " Activity");
            changeBeacon(beacon);
        }else{
            initEmpty();
        }

        return mView;
    }

    @ReceiveEvents(name = "trigger.event.findster.info_updated")
    public void onBeaconInfoChanged(String id, Beacon beacon){
        // Cleared so the same sticky copy is not delivered again when a receiver registers.
        EventBus.clearStickyEvents("trigger.event.findster.info_updated");
            // A null beacon clears selectedBeacon, while each page ignores null and keeps its
            // current pet.
            changeBeacon(beacon);

    }

    /**
     * The sticky event arrives twice (its sticky copy on registering, then the posted one), and
     * with several pets before the spinner has picked one: the badges screen opens once, for the
     * pet the event names (the one with new badges), else for the selected pet.
     */
    @ReceiveEvents(name = "trigger.event.game.show_badges_from_activity")
    public void showBadges(String id, Beacon beacon) {
        EventBus.clearStickyEvents(id);
        mBadgesAsked = true;
        mBadgesBeacon = beacon;
        showAskedBadges();
    }

    private void showAskedBadges() {
        // Example: a request with a null pet arrives while nothing is selected, so nothing opens.
        // When the spinner later selects pet A, changeBeacon calls back here and opens badges for
        // A, and a second delivery finds mBadgesShown already set.
        Beacon beacon = mBadgesBeacon != null ? mBadgesBeacon : selectedBeacon;
        if (mBadgesAsked && !mBadgesShown && beacon != null) {
            mBadgesShown = true;
            BadgesActivity.start(mActivity, beacon);
        }
    }



    @Override
    protected int getLayoutId() {
        return R.layout.activity_fragment;
    }


    private void initViewPager(){
        List<BaseFragment> fragments = new ArrayList<>();
        fragments.add(new ActivityTodayFragment());
        fragments.add(new ActivityWeekFragment());

        // Titles are taken in page order, so tab index i matches pager index i.
        String[] tabsTitle = new String[fragments.size()];
        for(int i = 0; i < fragments.size(); i++){
            tabsTitle[i] = fragments.get(i).screenName();
        }
        //init tab
        NavigationTabStrip navigationTab = (NavigationTabStrip) mView.findViewById(R.id.activity_navigation_tab);
        navigationTab.setTitles(tabsTitle);
        Typeface tf = CustomTypeface.getInstance().getTypeface("avenir_next");
        navigationTab.setTypeface(tf);

        FragmentPagerAdapter adapter = new FragmentPagerAdapter(fragments,getChildFragmentManager());
        mViewPager.setAdapter(adapter);
        // Binds the strip to the pager, starting at the first tab, today.
        navigationTab.setViewPager(mViewPager,0);

        navigationTab.setOnTabStripSelectedIndexListener(new NavigationTabStrip.OnTabStripSelectedIndexListener() {
            @Override
            public void onStartTabSelected(String s, int index) {

            }

            @Override
            public void onEndTabSelected(String s, int index) {
                // Moves the pager only once a tab selection finishes.
                mViewPager.setCurrentItem(index);
            }
        });
    }


    private void initSpinenr(List<Beacon> beaconList){
        Spinner spinner = mActivity.getSpinner();
        // With no spinner in the activity, no pet is selected and the pages keep their zeroed
        // values.
        if (spinner != null) {
            mActivity.showSpinner();
            ActivitySpinnerAdapter mSpinnerAdapter = new ActivitySpinnerAdapter(mActivity,beaconList);
            mSpinnerAdapter.setDropDownViewResource(R.layout.spinner_row_dropdown);
            spinner.setAdapter(mSpinnerAdapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    BeaconDataManager mBeaconDataManager = Injector.getDependency(mActivity, BeaconDataManager.class);
                    // The position is mapped against a fresh list from the manager, not the
                    // adapter's copy. The bound check skips a position that no longer exists if
                    // the list shrank.
                    List<Beacon> beaconList = mBeaconDataManager.getBeacons();
                    if(i < beaconList.size())   {
                        Beacon beacon = beaconList.get(i);
                        changeBeacon(beacon);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }
    }


    public void changeBeacon(Beacon selectedBeacon){
        this.selectedBeacon = selectedBeacon;
        // Every page must be an ActivityMainFragment, or the cast throws ClassCastException.
        List<BaseFragment> allFragments = ((FragmentPagerAdapter)mViewPager.getAdapter()).getAll();
        for(BaseFragment fragment : allFragments){
            ActivityMainFragment mActivityFragment = (ActivityMainFragment) fragment;
            mActivityFragment.setBeacon(selectedBeacon);
        }
        // Gives a pending badges request its chance now that a pet is known.
        showAskedBadges();

    }

    private void initEmpty() {
        mContentLayout.setVisibility(View.GONE);

        mErrorLayout.setVisibility(View.VISIBLE);
        // The title is left empty; only the description explains that there are no pets.
        mErrorTitle.setText("");
        mErrorDescription.setText(ResourceUtils.getString(R.string.activity_empty_list_description));
    }


    @Override
    public String screenName() {
        return "Activity";
    }

    @Override
    public boolean trackScreenView() {
        return true;
    }

}
