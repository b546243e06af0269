/*
 * Shows the badge progress of one beacon in two tabs: its unlocked levels with per-objective
 * progress, and the badges it has earned, grouped by badge group. onCreate takes the beacon from
 * the intent and starts SyncBadgesTask. The task fetches level objectives and player badges from
 * RestClient in the background, merges the player quantities into the level objectives, and builds
 * both fragments with their data passed in argument bundles. On success the loading layout stops
 * and the pager is built; on failure the layout shows an error, and its retry runs a new task. Any
 * badges the player has not yet seen are shown at once in NewBadgesActivity.
 */
package com.torsatia.android.findsterduo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.viewpager.widget.ViewPager;

import cat.ppicas.customtypeface.CustomTypeface;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.adapters.FragmentPagerAdapter;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.data.remote.RemoteBadgeGroup;
import com.torsatia.android.findsterduo.data.remote.RemoteBadgeItem;
import com.torsatia.android.findsterduo.data.remote.RemoteBadgeLevel;
import com.torsatia.android.findsterduo.data.remote.RemoteBadgeLevelObjective;
import com.torsatia.android.findsterduo.data.remote.RemoteBadgeLevelObjectives;
import com.torsatia.android.findsterduo.data.remote.RemoteBadgePlayer;
import com.torsatia.android.findsterduo.fragment.BaseFragment;
import com.torsatia.android.findsterduo.fragment.main.BadgesLevelsFragment;
import com.torsatia.android.findsterduo.fragment.main.BadgesPlayerFragment;
import com.torsatia.android.findsterduo.network.RestClient;
import com.torsatia.android.findsterduo.ui.layout.LoadingLinearLayout;
import com.torsatia.android.findsterduo.utils.ConnectivityUtils;
import com.torsatia.android.findsterduo.utils.ResourceUtils;
import com.gigamole.navigationtabstrip.NavigationTabStrip;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.droidparts.Injector;
import org.droidparts.annotation.inject.InjectView;
import org.droidparts.concurrent.task.SimpleAsyncTask;

public class BadgesActivity extends BaseActivity implements LoadingLinearLayout.OnRetryClickListener {

    /**
     * Intent key for the beacon, also reused as an argument key for BadgesLevelsFragment.
     */
    public static final String EXTRA_FINDSTER = "extra_findster";

    private Beacon mBeacon;

    @InjectView(id = R.id.badges_loading_layout)
    LoadingLinearLayout mLoadingLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.badges_main);
        showBackButton();

        // Without a beacon there is nothing to load, so the screen closes before the title or task
        // is set up.
        mBeacon = (Beacon) getIntent().getSerializableExtra(EXTRA_FINDSTER);
        if (mBeacon == null) {
            finish();
            return;
        }

        // The title is the beacon's suffixed name followed by the localized badges word.
        changeTitle(String.format("%s %s", mBeacon.getNameWithSufix(), ResourceUtils.getString(R.string.badges)));
        mLoadingLayout.setOnRetryClickListener(this);

        loadRemoteContent();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void retry() {
        loadRemoteContent();
    }

    private void loadRemoteContent() {
        // A new task for each load; each task holds the activity only through a weak reference.
        SyncBadgesTask syncBadgesTask = new SyncBadgesTask(mBeacon, this);
        syncBadgesTask.execute();
    }

    private void initViewPager(List<BaseFragment> fragmentList) {
        // Titles follow the fragment order the task built: levels first, then badges.
        String [] titles = new String[fragmentList.size()];
        for (int i = 0; i < fragmentList.size(); i++) {
            titles[i] = fragmentList.get(i).screenName();
        }

        NavigationTabStrip navigationTabStrip = (NavigationTabStrip) findViewById(R.id.badges_navigation_tab);
        navigationTabStrip.setTitles(titles);
        navigationTabStrip.setTypeface(CustomTypeface.getInstance().getTypeface("avenir_next"));

        FragmentPagerAdapter pagerAdapter = new FragmentPagerAdapter(fragmentList, getSupportFragmentManager());
        final ViewPager viewPager = (ViewPager) findViewById(R.id.badges_viewpager);
        viewPager.setAdapter(pagerAdapter);
        navigationTabStrip.setViewPager(viewPager, 0);
        // A tab tap also moves the pager to that index when the tab selection ends.
        navigationTabStrip.setOnTabStripSelectedIndexListener(new NavigationTabStrip.OnTabStripSelectedIndexListener() {
            @Override
            public void onStartTabSelected(String title, int index) {
            }

            @Override
            public void onEndTabSelected(String title, int index) {
                viewPager.setCurrentItem(index);
            }
        });
    }

    public static void start(Context context, Beacon beacon) {
        // Nothing starts without both a context and a beacon.
        if (context == null || beacon == null) {
            return;
        }
        Intent intent = new Intent(context, BadgesActivity.class);
        intent.putExtra(EXTRA_FINDSTER, beacon);
        context.startActivity(intent);
    }

    /**
     * Runs the badge sync for one beacon. The WeakReference keeps the task from holding the
     * activity alive while the requests run. For that reason every result callback checks that the
     * activity is not null and not finishing before it touches views.
     */
    private static class SyncBadgesTask extends SimpleAsyncTask<List<BaseFragment>> {

        private WeakReference<BadgesActivity> activityReference;
        private Beacon beacon;

        SyncBadgesTask(Beacon beacon, BadgesActivity activity) {
            super(activity, null);
            this.beacon = beacon;
            this.activityReference = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Switches the layout to its progress state before the requests start.
            activityReference.get().mLoadingLayout.startProgress();
        }

        @Override
        protected List<BaseFragment> onExecute() throws Exception {
            // The two requests run one after the other inside onExecute; an exception from either
            // ends in onPostExecuteFailure instead of a pager.
            RemoteBadgeLevelObjectives objectives = RestClient.instance().getLevelObjectives(beacon);
            ArrayList<RemoteBadgePlayer> badgePlayer = RestClient.instance().getBadges(beacon);

            // Keeps only the levels up to the current one; this same list is handed to the levels
            // tab, so its objectives are edited in place below.
            ArrayList<RemoteBadgeLevel> levels = getUnlockedLevels(objectives.levels, objectives.current_level);
            RemoteBadgeLevel currentLevel = objectives.current_level;

            // Fills quantity_unlocked for each objective of each kept level. Levels before the
            // current one count as complete. On the current level, an objective takes the quantity
            // of the player entry whose badge equals its own, if that entry carries the current
            // level's id.
            for (RemoteBadgeLevel level : levels) {
                List<RemoteBadgeLevelObjective> remoteBadgeLevelObjectives = level.getObjectives();
                if (remoteBadgeLevelObjectives == null) {
                    continue;
                }
                for (RemoteBadgeLevelObjective remoteBadgeLevelObjective : remoteBadgeLevelObjectives) {
                    // Example: with the current index at 2, an objective of quantity 5 on the
                    // level with index 1 gets quantity_unlocked 5.
                    if (level.index < currentLevel.index && remoteBadgeLevelObjective.getBadge() != null) {
                        remoteBadgeLevelObjective.quantity_unlocked = remoteBadgeLevelObjective.quantity;
                        continue;
                    }
                    for (RemoteBadgePlayer player : badgePlayer) {

                        RemoteBadgeItem levelBadgeItem = remoteBadgeLevelObjective.getBadge();
                        RemoteBadgeItem playerBadgeItem = player.getBadge();

                        // Objectives or player entries without a badge item are skipped; the
                        // earlier-level rule above runs before the player entries are checked.
                        if (levelBadgeItem == null || playerBadgeItem == null) {
                            continue;
                        }

                        if (!levelBadgeItem.equals(playerBadgeItem)) {
                            continue;
                        }

                        // Example: an objective on the current level whose badge equals a player
                        // badge of quantity 3 with that level's id gets 3; a match carrying
                        // another level id leaves the value unchanged.
                        if (player.getLevelId() == currentLevel.getId()) {
                            remoteBadgeLevelObjective.quantity_unlocked = player.getQuantity();
                        }
                    }
                }
            }

            // The levels fragment is added first, so it becomes tab 0.
            List<BaseFragment> items = new ArrayList<BaseFragment>();
            Bundle levelsData = new Bundle();
            levelsData.putSerializable("extra_levels", levels);
            levelsData.putSerializable(BadgesActivity.EXTRA_FINDSTER, beacon);
            BadgesLevelsFragment levelsFragment = new BadgesLevelsFragment();
            levelsFragment.setArguments(levelsData);
            items.add(levelsFragment);

            // Each player entry's badge goes under its RemoteBadgeGroup key, and an item already
            // in that list by equals is skipped; for example, entries A, A and B all in group G
            // give G -> [A, B]. Entries not yet seen are collected in the same pass; entries
            // without a badge are skipped.
            HashMap<RemoteBadgeGroup, List<RemoteBadgeItem>> badgesByGroup = new HashMap<>();
            final ArrayList<RemoteBadgePlayer> newBadgePlayer = new ArrayList<>();
            for (RemoteBadgePlayer badge : badgePlayer) {
                if (badge.getBadge() == null) {
                    continue;
                }

                if(!badge.hasSeen()) {
                    newBadgePlayer.add(badge);
                }

                RemoteBadgeGroup badgeGroup = badge.getBadge().getGroup();
                if (badgesByGroup.containsKey(badgeGroup)) {
                    List<RemoteBadgeItem> badgeList = badgesByGroup.get(badgeGroup);
                    RemoteBadgeItem remoteBadgeItem = badge.getBadge();
                    if(!badgeList.contains(remoteBadgeItem)) {
                        badgeList.add(remoteBadgeItem);
                    }
                } else {
                    List<RemoteBadgeItem> newbadgeList = new ArrayList<RemoteBadgeItem>();
                    newbadgeList.add(badge.getBadge());
                    badgesByGroup.put(badgeGroup, newbadgeList);
                }
            }
            Bundle playerData = new Bundle();
            playerData.putSerializable("extra_badges_list", badgesByGroup);
            BadgesPlayerFragment playerFragment = new BadgesPlayerFragment();
            playerFragment.setArguments(playerData);
            items.add(playerFragment);
            if(!newBadgePlayer.isEmpty()) {
                // display new badges
                final BadgesActivity activity = activityReference.get();
                // onExecute does not run on the main thread, so the NewBadgesActivity launch is
                // posted with runOnUiThread, and only while the activity is still alive.
                if(activity != null && !activity.isFinishing()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            NewBadgesActivity.start(activity, beacon, newBadgePlayer);
                        }
                    });
                }

            }

            return items;
        }

        @Override
        protected void onPostExecuteSuccess(List<BaseFragment> result) {
            // The fragments are attached only while the activity still exists and is not
            // finishing.
            BadgesActivity activity = activityReference.get();
            if(activity != null && !activity.isFinishing()) {
                activity.mLoadingLayout.stopProgress();
                activity.initViewPager(result);
            }
        }

        @Override
        protected void onPostExecuteFailure(Exception e) {
            BadgesActivity activity = activityReference.get();
            if(activity != null && !activity.isFinishing()) {
                // With no connection the layout shows the localized no-internet text; otherwise it
                // shows the exception's own message.
                if (!ConnectivityUtils.isNetworkAvailable(Injector.getApplicationContext())) {
                    activity.mLoadingLayout.stopWithError(ResourceUtils.getString(R.string.no_internet_connection));
                } else {
                    activity.mLoadingLayout.stopWithError(e.getMessage());
                }
            }
        }

        /**
         * Returns, in input order, every level whose index is at most the current level's index;
         * for example, indexes 0 to 4 with current index 2 keep 0, 1 and 2.
         */
        private ArrayList<RemoteBadgeLevel> getUnlockedLevels(ArrayList<RemoteBadgeLevel> allRemoteLevels, RemoteBadgeLevel currentLevel) {
            ArrayList<RemoteBadgeLevel> unlockedLevels = new ArrayList<>();
            for (RemoteBadgeLevel level : allRemoteLevels) {
                if (level.index <= currentLevel.index) {
                    unlockedLevels.add(level);
                }
            }
            return unlockedLevels;
        }
    }

    @Override public String screenName() {
        return "Levels and Badges";
    }
    
    @Override public boolean trackScreenView() {
        return true;
    }
}
