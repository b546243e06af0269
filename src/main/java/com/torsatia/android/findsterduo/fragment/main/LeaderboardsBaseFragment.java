/*
 * Hosts the leaderboards screen. When the view is created, it requests leaderboard data through
 * RestClient, with this fragment as the callback, and shows progress in the loading layout. A
 * successful response is prepared off the main thread: each of the four periods is trimmed to its
 * top 100 and the user's own beacons are added to each period's user list. A ViewPager is then
 * built with one LeaderboardsFragment per period under a tab strip. The previous and next arrows
 * step through the leaderboard types and re-sort the visible page, and a page change re-sorts the
 * new page with the same type. mIsLoading and the stored call keep one request at a time and make
 * requestFinish ignore results after onDestroyView.
 */
package com.torsatia.android.findsterduo.fragment.main;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import cat.ppicas.customtypeface.CustomTypeface;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.adapters.FragmentPagerAdapter;
import com.torsatia.android.findsterduo.analytics.AnalyticsTrackers;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.data.remote.RemoteLeaderboard;
import com.torsatia.android.findsterduo.data.remote.RemoteLeaderboardData;
import com.torsatia.android.findsterduo.fragment.BaseFragment;
import com.torsatia.android.findsterduo.fragment.dialog.ChangeStatusDialog;
import com.torsatia.android.findsterduo.helper.PopupState;
import com.torsatia.android.findsterduo.interfaces.OnLeaderboardsLoadedListener;
import com.torsatia.android.findsterduo.interfaces.OnLeaderboardsPermissionSetListener;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;
import com.torsatia.android.findsterduo.network.Error;
import com.torsatia.android.findsterduo.network.RestClient;
import com.torsatia.android.findsterduo.ui.layout.LoadingLinearLayout;
import com.torsatia.android.findsterduo.utils.ConnectivityUtils;
import com.torsatia.android.findsterduo.utils.ResourceUtils;
import com.torsatia.android.findsterduo.utils.ShowDialogUtil;
import com.gigamole.navigationtabstrip.NavigationTabStrip;

import java.util.ArrayList;
import java.util.List;

import org.droidparts.Injector;
import org.droidparts.annotation.inject.InjectView;
import org.droidparts.concurrent.task.SimpleAsyncTask;

import retrofit2.Call;

public class LeaderboardsBaseFragment extends BaseFragment
        implements LoadingLinearLayout.OnRetryClickListener,
        OnLeaderboardsLoadedListener, OnLeaderboardsPermissionSetListener,
        View.OnClickListener, ViewPager.OnPageChangeListener {

    /**
     * Type ids double as keys of LEADERBOARD_TYPE, as the value handed to
     * LeaderboardsFragment.sort and as the analytics switch cases.
     */
    public static final int LEADERBOARD_TYPE_DISTANCE = 0;
    public static final int LEADERBOARD_TYPE_PAWS = 1;

    /**
     * Positions of the period pages. initViewPager adds titles and pages in this same order, so a
     * tab index, a pager position and trackTimeChangeEvent's index all mean the same period.
     */
    public static final int TODAY_INDEX = 0;
    public static final int WEEK_INDEX = 1;
    public static final int MONTH_INDEX = 2;
    public static final int TOTAL_INDEX = 3;

    /**
     * Maps each type id to the title shown between the arrows. onClick treats size() - 1 as the
     * last type, so keys must run from 0 without gaps; with the two entries here the selectable
     * range is 0 to 1.
     */
    private static SparseArray<String> LEADERBOARD_TYPE = new SparseArray<>();

    static {
        LEADERBOARD_TYPE.put(LEADERBOARD_TYPE_DISTANCE, "Distance");
        LEADERBOARD_TYPE.put(LEADERBOARD_TYPE_PAWS, "Paws");
    }

    @InjectView(id = R.id.base_leaderboard_loading_layout)
    LoadingLinearLayout mLoadingLayout;
    @InjectView(id = R.id.base_leaderboard_navigation_tab)
    NavigationTabStrip mNavigationTabStrip;
    @InjectView(id = R.id.base_leaderboard_viewpager)
    ViewPager mViewPager;
    @InjectView(id = R.id.base_leaderboard_type_title)
    TextView mTypeTitleTextView;
    @InjectView(id = R.id.base_leaderboard_previous_button, click = true)
    ImageView mPreviousButton;
    @InjectView(id = R.id.base_leaderboard_next_button, click = true)
    ImageView mNextButton;

    /**
     * Kept so onDestroyView can cancel it; requestFinish also treats null here as no request
     * outstanding.
     */
    private Call<RemoteLeaderboard> mRemoteLeaderboardCall = null;
    /**
     * True from requestRefresh until requestFinish or onDestroyView; blocks a second request while
     * one is running.
     */
    private boolean mIsLoading;

    /**
     * Background task that prepares a loaded leaderboard; cancelled in onDestroyView so it does
     * not build the pager for a view that is gone.
     */
    private AsyncTask mProcessTask;

    /**
     * Currently shown leaderboard type, one of the LEADERBOARD_TYPE_ ids; every sort call from
     * this fragment passes it.
     */
    private int data_type_selected;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mChangeTitleListener.changeTitle(ResourceUtils.getString(R.string.leaderboards));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Each new view starts on the first type, so the previous arrow is hidden; the next arrow
        // keeps whatever visibility the layout gives it.
        data_type_selected = LEADERBOARD_TYPE_DISTANCE;
        mPreviousButton.setVisibility(View.GONE);

        mLoadingLayout.setOnRetryClickListener(this);
        // Starts the first load; the retry listener set above sends later attempts from the error
        // state through the same path.
        requestRefresh();

        return mView;
    }

    @Override
    public void onDestroyView() {
        // Cancelling and clearing the call, and clearing mIsLoading, make requestFinish return
        // early for anything that completes after the view is gone.
        if (mRemoteLeaderboardCall != null) {
            mRemoteLeaderboardCall.cancel();
            mRemoteLeaderboardCall = null;
        }
        mIsLoading = false;
        // cancel(true) may interrupt the background work; onPostExecuteSuccess also checks
        // isCancelled before touching views.
        if (mProcessTask != null) {
            mProcessTask.cancel(true);
            mProcessTask = null;
        }

        super.onDestroyView();
    }

    @Override
    public void retry() {
        requestRefresh();
    }

    @Override
    public void onClick(View v) {
        // Stepping back clamps at the first type and hides the previous arrow there, e.g. from 1 a
        // press gives 0, which takes the <= 0 branch. Leaving the last type always shows the next
        // arrow again.
        if (v == mPreviousButton) {
            data_type_selected--;

            if (data_type_selected <= 0) {
                data_type_selected = LEADERBOARD_TYPE_DISTANCE;
                mPreviousButton.setVisibility(View.GONE);
            }

            if (mNextButton.getVisibility() == View.GONE) {
                mNextButton.setVisibility(View.VISIBLE);
            }

            mTypeTitleTextView.setText(LEADERBOARD_TYPE.get(data_type_selected));
        } else {
            if (v != mNextButton) {
                return;
            }

            // lastIndex is 1 with two types, so from 0 a press gives 1, which is clamped to 1 and
            // hides the next arrow; the previous arrow becomes visible again.
            data_type_selected++;

            int lastIndex = LEADERBOARD_TYPE.size() - 1;
            if (data_type_selected >= lastIndex) {
                data_type_selected = lastIndex;
                mNextButton.setVisibility(View.GONE);
            }

            if (mPreviousButton.getVisibility() == View.GONE) {
                mPreviousButton.setVisibility(View.VISIBLE);
            }
            mTypeTitleTextView.setText(LEADERBOARD_TYPE.get(data_type_selected));
        }

        // This runs before the pager has an adapter if an arrow is pressed while loading. In that
        // case there is no page to sort yet.
        if (mViewPager.getAdapter() != null) {
            getSelectedItem().sort(data_type_selected);
        }
        // The type change is tracked even when no page exists to sort yet.
        trackTypeChangeEvent(data_type_selected);
    }

    @Override
    public String screenName() {
        return "Leaderboards";
    }

    @Override
    public boolean trackScreenView() {
        return true;
    }

    @Override
    public void onLeaderboardsPermissionSetSuccess() {
        // Hides the progress that a dialog option showed when it sent the permission request.
        mActivity.hideProgress();
    }

    @Override
    public void onLeaderboardsPermissionSetError(Error error) {
        mActivity.hideProgress();
        ShowDialogUtil.showOkDialog(mActivity, "Error", error.message());
    }

    @Override
    public void onLeaderboardsLoadedSuccess(final RemoteLeaderboard leaderboard) {
        // The permission dialog is shown without stopping the load; the data is still prepared and
        // displayed behind it.
        if (!leaderboard.hasPermission()) {
            showLeaderboardPermission();
        }

        mProcessTask = new SimpleAsyncTask<Void>(getContext(), null) {

            @Override
            protected Void onExecute() {
                // Runs off the main thread. Each period's all list is replaced by its top 100
                // entries as returned by getAllTopFindsters.
                leaderboard.day.all = leaderboard.day.getAllTopFindsters(100);
                leaderboard.week.all = leaderboard.week.getAllTopFindsters(100);
                leaderboard.month.all = leaderboard.month.getAllTopFindsters(100);
                leaderboard.total.all = leaderboard.total.getAllTopFindsters(100);

                BeaconDataManager manager = Injector.getDependency(getContext(), BeaconDataManager.class);
                List<Beacon> beaconList = manager.getBeaconsOwnedByMe();
                // Each beacon owned by the user becomes a leaderboard entry appended to every
                // period's user list, skipping any period whose list already contains an equal
                // entry.
                for (Beacon beacon : beaconList) {
                    RemoteLeaderboardData leaderboardData = RemoteLeaderboardData.newInstace(beacon);

                    if (!leaderboard.day.user.contains(leaderboardData)) {
                        leaderboard.day.user.add(leaderboardData);
                    }

                    if (!leaderboard.week.user.contains(leaderboardData)) {
                        leaderboard.week.user.add(leaderboardData);
                    }

                    if (!leaderboard.month.user.contains(leaderboardData)) {
                        leaderboard.month.user.add(leaderboardData);
                    }

                    if (!leaderboard.total.user.contains(leaderboardData)) {
                        leaderboard.total.user.add(leaderboardData);
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecuteFailure(Exception e) {
                // Any exception during preparation ends loading with the default error, shown
                // through the loading layout.
                requestFinish(Error.DEFAULT);
            }

            @Override
            protected void onPostExecuteSuccess(Void result) {
                // Skips the UI work if onDestroyView cancelled the task, since the views may no
                // longer belong to a live fragment.
                if (isCancelled()) {
                    return;
                }

                // Loading is stopped before the pager is built from the prepared data.
                requestFinish(null);
                initViewPager(leaderboard);
            }
        }.execute();
    }

    @Override
    public void onLeaderboardsLoadedError(Error error) {
        requestFinish(error);
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {
        // A newly selected page is sorted by the current type, because each page sorted itself by
        // distance when it created its list and arrow presses only sort the page visible at that
        // moment.
        getSelectedItem().sort(data_type_selected);
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.base_leaderboard_fragment;
    }

    private void showLeaderboardPermission() {
        ChangeStatusDialog dialogFragment = new ChangeStatusDialog();
        // Either dialog choice shows progress and sends the choice to the server; the result
        // returns through onLeaderboardsPermissionSetSuccess or onLeaderboardsPermissionSetError,
        // which hide it again.
        dialogFragment.show(getChildFragmentManager(), null,
                PopupState.LEADERBOARD_PERMISSION, new ChangeStatusDialog.OnOptionSelectedListener() {

                    @Override
                    public void onDialogPositiveOptionSelected(ChangeStatusDialog dialog) {
                        mActivity.showProgress();
                        RestClient.instance().setLeaderboardPermission(LeaderboardsBaseFragment.this, true);
                    }

                    @Override
                    public void onDialogNegativeOptionSelected(ChangeStatusDialog dialog) {
                        mActivity.showProgress();
                        RestClient.instance().setLeaderboardPermission(LeaderboardsBaseFragment.this, false);
                    }
                });
    }

    /**
     * Only valid after initViewPager has set the adapter, which is null before that. The cast to
     * LeaderboardsFragment holds because every page added there is made by
     * LeaderboardsFragment.start.
     */
    private LeaderboardsFragment getSelectedItem() {
        int position = mViewPager.getCurrentItem();

        FragmentPagerAdapter adapter =
                (FragmentPagerAdapter) mViewPager.getAdapter();
        LeaderboardsFragment fragment = (LeaderboardsFragment) adapter.getItem(position);

        return fragment;
    }

    private void initViewPager(RemoteLeaderboard leaderboard) {
        // Titles are placed by the period index constants so they line up with the page order
        // below.
        String[] title = new String[4];
        title[TODAY_INDEX] = ResourceUtils.getString(R.string.leaderboard_today);
        title[WEEK_INDEX] = ResourceUtils.getString(R.string.leaderboard_week);
        title[MONTH_INDEX] = ResourceUtils.getString(R.string.leaderboard_month);
        title[TOTAL_INDEX] = ResourceUtils.getString(R.string.leaderboard_all);

        mNavigationTabStrip.setTitles(title);
        mNavigationTabStrip.setTypeface(CustomTypeface.getInstance().getTypeface("avenir_next"));

        List<BaseFragment> data = new ArrayList<>();
        // Page order day, week, month, total matches TODAY_INDEX through TOTAL_INDEX.
        data.add(LeaderboardsFragment.start(leaderboard.day));
        data.add(LeaderboardsFragment.start(leaderboard.week));
        data.add(LeaderboardsFragment.start(leaderboard.month));
        data.add(LeaderboardsFragment.start(leaderboard.total));

        FragmentPagerAdapter adapter = new FragmentPagerAdapter(data, getChildFragmentManager());
        mViewPager.setAdapter(adapter);

        // Page changes come back through onPageSelected to re-sort by the current type.
        mViewPager.addOnPageChangeListener(this);
        // The strip is bound to the pager and starts on the today tab.
        mNavigationTabStrip.setViewPager(mViewPager, TODAY_INDEX);
        mNavigationTabStrip.setOnTabStripSelectedIndexListener(new NavigationTabStrip.OnTabStripSelectedIndexListener() {
            @Override
            public void onStartTabSelected(String s, int i) {

            }

            @Override
            public void onEndTabSelected(String s, int i) {
                // Index i is the tab position, which equals the period index constant.
                trackTimeChangeEvent(i);
            }
        });
    }

    private void requestRefresh() {
        // Ignores the call while a request is already in flight, e.g. a retry tap during loading.
        if (mIsLoading) {
            return;
        }
        mIsLoading = true;

        mLoadingLayout.startProgress();

        // RestClient reports back through onLeaderboardsLoadedSuccess or onLeaderboardsLoadedError
        // on this fragment.
        mRemoteLeaderboardCall = RestClient.instance().getLeaderboards(this);
    }

    private void requestFinish(Error error) {
        // Both guards make this a no-op when nothing is loading, such as after onDestroyView
        // cleared the flag and the call.
        if (!mIsLoading) {
            return;
        }

        if (mRemoteLeaderboardCall == null) {
            return;
        }

        mIsLoading = false;

        // A null error means success. On failure, when the device has no network, the
        // no-connection message is shown instead of the error's own message.
        if (error == null) {
            mLoadingLayout.stopProgress();
        } else {
            if (!ConnectivityUtils.isNetworkAvailable(Injector.getApplicationContext())) {
                mLoadingLayout.stopWithError(ResourceUtils.getString(R.string.no_internet_connection));
            } else {
                mLoadingLayout.stopWithError(error.message());
            }
        }
    }

    /**
     * Sends one analytics click per period tab; indices outside 0 to 3 send nothing.
     */
    private void trackTimeChangeEvent(int index) {
        switch (index) {
            case TODAY_INDEX:
                AnalyticsTrackers.getInstance().trackClick("leaderboard", "show_today");
                break;
            case WEEK_INDEX:
                AnalyticsTrackers.getInstance().trackClick("leaderboard", "show_week");
                break;
            case MONTH_INDEX:
                AnalyticsTrackers.getInstance().trackClick("leaderboard", "show_month");
                break;
            case TOTAL_INDEX:
                AnalyticsTrackers.getInstance().trackClick("leaderboard", "show_all_time");
                break;
            default:
        }
    }

    /**
     * Sends one analytics click per type arrow change; only the two defined types are tracked.
     */
    private void trackTypeChangeEvent(int index) {
        switch (index) {
            case LEADERBOARD_TYPE_DISTANCE:
                AnalyticsTrackers.getInstance().trackClick("leaderboard", "show_distance");
                break;
            case LEADERBOARD_TYPE_PAWS:
                AnalyticsTrackers.getInstance().trackClick("leaderboard", "show_paws");
                break;
            default:
        }
    }
}
