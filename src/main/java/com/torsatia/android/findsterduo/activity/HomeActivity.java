/*
 * Main screen: a drawer of tabs (DrawerAdapter) beside one content container. Home, map or radar,
 * fences, activity, leaderboards and share are fragments swapped into the container; account,
 * care, feedback and help open their own screens. The drawer counters follow the bus (invites, new
 * badges), the notification store and the care chat. A first start shows the intro, the NPS survey
 * or the firmware update prompt.
 */
package com.torsatia.android.findsterduo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.activity.care.CareActivity;
import com.torsatia.android.findsterduo.adapters.DrawerAdapter;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.data.remote.RemoteBadgePlayer;
import com.torsatia.android.findsterduo.data.remote.RemoteInvite;
import com.torsatia.android.findsterduo.fragment.dialog.LowPowerModeDialog;
import com.torsatia.android.findsterduo.fragment.dialog.NewUpdateDialog;
import com.torsatia.android.findsterduo.fragment.main.ActivityFragment;
import com.torsatia.android.findsterduo.fragment.main.FenceFragment;
import com.torsatia.android.findsterduo.fragment.main.FindstersFragment;
import com.torsatia.android.findsterduo.fragment.main.HomeBaseFragment;
import com.torsatia.android.findsterduo.fragment.main.LeaderboardsBaseFragment;
import com.torsatia.android.findsterduo.fragment.main.MapViewFragment;
import com.torsatia.android.findsterduo.fragment.main.RadarFragment;
import com.torsatia.android.findsterduo.fragment.main.ShareFragment;
import com.torsatia.android.findsterduo.interfaces.BluetoohFindsterDevice;
import com.torsatia.android.findsterduo.interfaces.OnInvitesLoadedListener;
import com.torsatia.android.findsterduo.interfaces.OnNewBadgesLoaded;
import com.torsatia.android.findsterduo.manager.AccountManager;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;
import com.torsatia.android.findsterduo.manager.HubDataManager;
import com.torsatia.android.findsterduo.manager.NotificationDataManager;
import com.torsatia.android.findsterduo.network.Error;
import com.torsatia.android.findsterduo.network.RestClient;
import com.torsatia.android.findsterduo.utils.FirmwarePreferences;
import com.torsatia.android.findsterduo.utils.Preferences;
import com.instabug.bug.BugReporting;
import com.polyak.iconswitch.IconSwitch;
import com.squareup.picasso.Picasso;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.UnreadConversationCountListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.droidparts.annotation.bus.ReceiveEvents;
import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.annotation.inject.InjectView;
import org.droidparts.bus.EventBus;

public class HomeActivity extends BaseActivity implements DrawerAdapter.OnDrawerOptionSelectedListener,
        OnInvitesLoadedListener, OnNewBadgesLoaded, UnreadConversationCountListener {

    @InjectDependency AccountManager mAccountManager;
    @InjectDependency BeaconDataManager mBeaconDataManager;
    @InjectDependency HubDataManager mHubDataManager;
    @InjectDependency NotificationDataManager mNotificationDataManager;

    @InjectView(id = R.id.home_drawer_layout) DrawerLayout mDrawerLayout;
    @InjectView(id = R.id.home_drawer_list) RecyclerView mDrawerList;

    private DrawerAdapter mDrawerAdapter;
    private int mNewBadges;
    private Beacon mNewBadgesBeacon;
    private int mUnreadMessages;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);

        mToolbar.setNavigationOnClickListener(v -> mDrawerLayout.openDrawer(GravityCompat.START));
        onDrawerNotificationCountChanged(0);
        // The switch swaps map and radar; it only shows while one of them is the current tab.
        mSwitch.setCheckedChangeListener(current -> showMap());
        // The header is the adapter's first row, which it never binds, so it is filled on opening.
        mDrawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override public void onDrawerOpened(View drawerView) {
                updateDrawerHeader();
            }
        });

        mDrawerAdapter = new DrawerAdapter(this);
        mDrawerList.setLayoutManager(new LinearLayoutManager(this));
        mDrawerList.setAdapter(mDrawerAdapter);
        if (mAccountManager.hasCareAvailable() || mAccountManager.hasCareSubscription()) {
            mDrawerAdapter.showCareOption();
            // Until the care screen is seen, the home tab introduces care with its popup. Posted once
            // the tab has started: a sticky event posted before its receiver registers reaches it
            // twice (on registering and from the post), which showed the popup twice.
            if (new Preferences().showCareMenuDot()) {
                mHandler.post(() -> EventBus.postEventSticky("trigger.event.care.introduce", false));
            }
        }
        mDrawerAdapter.setItemSelected(DrawerAdapter.DEVICES_TAB);
        showLiveTracking(getIntent());

        if (savedInstanceState == null) {
            showFirstRunScreens();
        }
    }

    /**
     * Reached through CLEAR_TOP re-entry (notification list back, service notification).
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showLiveTracking(intent);
    }

    /**
     * The service's live tracking notification opens the devices list, where each pet's live
     * tracking is switched.
     */
    private void showLiveTracking(Intent intent) {
        if ("live_tracking".equals(intent.getStringExtra("type"))) {
            mDrawerAdapter.setItemSelected(DrawerAdapter.DEVICES_TAB);
            show(new FindstersFragment());
        }
    }

    @Override protected void onStart() {
        super.onStart();
        Intercom.client().addUnreadConversationCountListener(this);
    }

    @Override protected void onResume() {
        super.onResume();
        updateCounts();
    }

    @Override protected void onStop() {
        Intercom.client().removeUnreadConversationCountListener(this);
        super.onStop();
    }

    @Override public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override public void onDrawerOptionSelected(int tabId) {
        switch (tabId) {
            case DrawerAdapter.DEVICES_TAB:
                show(new HomeBaseFragment());
                break;
            case DrawerAdapter.MAP_TAB:
                showMap();
                break;
            case DrawerAdapter.FENCES_TAB:
                show(new FenceFragment());
                break;
            case DrawerAdapter.ACTIVITY_TAB:
                show(new ActivityFragment());
                // A pet's new badges open straight from the activity tab (sticky, so it waits for the fragment).
                if (mNewBadgesBeacon != null) {
                    EventBus.postEventSticky("trigger.event.game.show_badges_from_activity", mNewBadgesBeacon);
                }
                break;
            case DrawerAdapter.LEADERBOARD_TAB:
                show(new LeaderboardsBaseFragment());
                break;
            case DrawerAdapter.SHARE_TAB:
                show(new ShareFragment());
                break;
            case DrawerAdapter.ACCOUNT_TAB:
                AccountActivity.start(this);
                break;
            case DrawerAdapter.CARE_TAB:
                CareActivity.start(this);
                break;
            case DrawerAdapter.FEEDBACK_TAB:
                BugReporting.show(1);
                break;
            case DrawerAdapter.HELP_CENTER_TAB:
                ZendeskHCActivity.start(this);
                break;
        }
        mDrawerLayout.closeDrawer(GravityCompat.START);
    }

    @Override public void onDrawerNotificationCountChanged(int notificationsCount) {
        mToolbar.setNavigationIcon(notificationsCount > 0 ? R.drawable.menu_notification : R.drawable.menu);
    }

    @Override public void onInvitesLoadedSuccess(List<RemoteInvite> remoteInviteList) {
        mDrawerAdapter.setInvitesCount(remoteInviteList.size());
    }

    @Override public void onInvitesLoadedError(Error error) {
    }

    @Override public void onNewBadgesLoadedSuccess(ArrayList<RemoteBadgePlayer> remoteNewBadgesList) {
        mDrawerAdapter.setBadgesCount(mNewBadges += remoteNewBadgesList.size());
    }

    @Override public void onNewBadgesLoadedError(Error error) {
    }

    @Override public void onCountUpdate(int unreadConversationCount) {
        mUnreadMessages = unreadConversationCount;
        runOnUiThread(this::updateCounts);
    }

    @ReceiveEvents(name = "trigger.event.network.request_invites")
    protected void requestInvites(final String eventName) {
        EventBus.clearStickyEvents(eventName);
        RestClient.instance().getInvites(this);
    }

    /**
     * The count restarts at 0 and each owned pet's answer adds its new badges; the activity tab
     * opens the badges of a pet that has some.
     */
    @ReceiveEvents(name = "trigger.event.network.request_new_badges")
    protected void requestNewBadges(final String eventName) {
        EventBus.clearStickyEvents(eventName);
        mDrawerAdapter.setBadgesCount(mNewBadges = 0);
        mNewBadgesBeacon = null;
        for (Beacon beacon : mBeaconDataManager.getBeaconsOwnedByMe()) {
            RestClient.instance().getNewBadges(beacon, new OnNewBadgesLoaded() {
                @Override public void onNewBadgesLoadedSuccess(ArrayList<RemoteBadgePlayer> remoteNewBadgesList) {
                    if (!remoteNewBadgesList.isEmpty()) {
                        mNewBadgesBeacon = beacon;
                    }
                    HomeActivity.this.onNewBadgesLoadedSuccess(remoteNewBadgesList);
                }

                @Override public void onNewBadgesLoadedError(Error error) {
                }
            });
        }
    }

    @ReceiveEvents(name = "trigger.event.guardian.info_changed")
    protected void guardianInfoChanged(final String eventName) {
        updateDrawerHeader();
    }

    @ReceiveEvents(name = "trigger.event.app.low_power.running")
    protected void lowPowerRunning(final String eventName, final Beacon beacon) {
        EventBus.clearStickyEvents(eventName);
        new LowPowerModeDialog().show(getSupportFragmentManager(), beacon);
    }

    /**
     * After a pairing the home tab comes back and the drawer rows (firmware dot) are rebound.
     */
    @ReceiveEvents(name = "trigger.event.app.pairing_finished")
    protected void pairingFinished(final String eventName) {
        EventBus.clearStickyEvents(eventName);
        mDrawerAdapter.setItemSelected(DrawerAdapter.DEVICES_TAB);
        mDrawerAdapter.notifyDataSetChanged();
    }

    @Override public String screenName() {
        return "Home";
    }

    @Override public boolean trackScreenView() {
        return false;
    }

    private void show(Fragment fragment) {
        replaceFragment(fragment, false, R.id.home_content);
    }

    private void showMap() {
        show(mSwitch.getChecked() == IconSwitch.Checked.RIGHT ? new RadarFragment() : new MapViewFragment());
    }

    /**
     * The care row's dot counts unread chat messages, plus one while care has not been seen.
     */
    private void updateCounts() {
        mDrawerAdapter.setNotificationsCount(mNotificationDataManager.getUnreadCount());
        mDrawerAdapter.setMessagesUnreadCount(mUnreadMessages + (new Preferences().showCareMenuDot() ? 1 : 0));
    }

    private void updateDrawerHeader() {
        RecyclerView.ViewHolder header = mDrawerList.findViewHolderForAdapterPosition(0);
        if (header == null) {
            return;
        }
        ((TextView) header.itemView.findViewById(R.id.drawer_header_title)).setText(mAccountManager.getName());
        ((TextView) header.itemView.findViewById(R.id.drawer_header_description)).setText(mAccountManager.getEmail());
        String photoPath = mAccountManager.getPhotoPath();
        Picasso.with(this)
                .load(photoPath == null ? null : new File(photoPath))
                .fit()
                .centerCrop()
                .placeholder(R.drawable.avatar_user)
                .into((ImageView) header.itemView.findViewById(R.id.drawer_header_image));
    }

    /**
     * Once per launch: the intro until it is done, otherwise the NPS survey and, when a device's
     * stored latest build differs from its own (as the drawer's account dot counts), the update
     * prompt.
     */
    private void showFirstRunScreens() {
        Preferences preferences = new Preferences();
        preferences.appLaunched();
        if (preferences.needShowIntro()) {
            startActivity(new Intent(this, IntroActivity.class));
            return;
        }
        NpsActivity.start(this);

        List<BluetoohFindsterDevice> devices = new ArrayList<>(mHubDataManager.getHubs());
        devices.addAll(mBeaconDataManager.getBeaconsOwnedByMe());
        FirmwarePreferences firmwarePreferences = new FirmwarePreferences();
        for (BluetoohFindsterDevice device : devices) {
            if (!Integer.valueOf(firmwarePreferences.getLatestBuildNumber(device)).equals(device.getFwBuildNumber())) {
                new NewUpdateDialog().show(getSupportFragmentManager());
                return;
            }
        }
    }
}
