/*
 * Shows the badges newly earned for one beacon as a swipeable pager with one page per badge, and
 * lets the user share the badge on screen through a chooser dialog. The static start method packs
 * the beacon and badge list into intent extras, and onCreate reads them back, finishing at once if
 * either is missing or the list is empty. The adapterPosition field is written by the page
 * listener and read by the share button, so sharing acts on the page last selected. Each page that
 * becomes selected is reported as seen through the REST client, and closing the screen posts a
 * sticky bus event asking for new badges.
 */
package com.torsatia.android.findsterduo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.adapters.ViewPagerAdapter;
import com.torsatia.android.findsterduo.analytics.AnalyticsBuilder;
import com.torsatia.android.findsterduo.analytics.AnalyticsTrackers;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.data.remote.RemoteBadgePlayer;
import com.torsatia.android.findsterduo.fragment.SampleFragment;
import com.torsatia.android.findsterduo.fragment.dialog.ShareIntentDialog;
import com.torsatia.android.findsterduo.helper.intentshare.IntentShare;
import com.torsatia.android.findsterduo.helper.intentshare.TargetActivity;
import com.torsatia.android.findsterduo.helper.intentshare.TargetActivityManager;
import com.torsatia.android.findsterduo.network.RestClient;
import com.torsatia.android.findsterduo.ui.DotsPageIndicator;
import com.torsatia.android.findsterduo.utils.ResourceUtils;
import com.torsatia.android.findsterduo.utils.ZoomOutPageTransformer;
import com.rey.material.widget.Button;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

import org.droidparts.annotation.inject.InjectView;
import org.droidparts.bus.EventBus;

public class NewBadgesActivity extends BaseActivity implements View.OnClickListener {
    public static final String EXTRA_FINDSTER = "extra_findster";
    public static final String EXTRA_BADGES = "extra_badges";

    @InjectView(id = R.id.new_badges_v2_close_indicator)
    DotsPageIndicator mDotsController;
    @InjectView(click = true, id = R.id.new_badges_v2_close)
    ImageView mCloseImageView;
    @InjectView(id = R.id.new_badges_v2_viewpager)
    ViewPager mViewPager;

    /**
     * Index of the page last selected. It is reset to 0 when the pager is built and updated on
     * every page change.
     */
    private int adapterPosition;
    private Beacon beacon;
    private ArrayList<RemoteBadgePlayer> remoteBadgePlayerList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_badges_v2);
        changeStatusBarColor(ResourceUtils.getColor(R.color.dark_gray));
        Bundle extras = getIntent().getExtras();
        // The activity finishes here before any field is set, so none of the later code runs with
        // a null beacon or list.
        if (extras == null || !extras.containsKey(EXTRA_FINDSTER) || !extras.containsKey(EXTRA_BADGES)) {
            finish();
            return;
        }
        beacon = (Beacon) extras.getSerializable(EXTRA_FINDSTER);
        // Raw cast that assumes the extra is the ArrayList put in by start; any other Serializable
        // type would throw ClassCastException.
        remoteBadgePlayerList = (ArrayList) extras.getSerializable(EXTRA_BADGES);
        // containsKey is true even when the stored value is null, so this second check catches
        // extras that are present but null or empty.
        if ((beacon == null) || remoteBadgePlayerList == null|| remoteBadgePlayerList.isEmpty()) {
            finish();
            return;
        }
        Button shareButton = (Button) findViewById(R.id.new_badges_v2_share_button);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // adapterPosition is read at click time, not when the listener is created, so it
                // follows later swipes.
                shareBadge(adapterPosition);
            }
        });
        initViewPager();
        AnalyticsBuilder builder = new AnalyticsBuilder("")
                .setCategory("badge")
                .setAction("new_badge")
                .setProperty("new_badge_count", remoteBadgePlayerList.size());
        AnalyticsTrackers.getInstance().trackEvent(builder.get());
    }

    @Override
    protected void onDestroy() {
        // Posted as sticky so a receiver that registers after this activity is gone can still pick
        // up the request.
        EventBus.postEventSticky("trigger.event.network.request_new_badges");
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        if (mCloseImageView == view) {
            finish();
        }
    }

    private void initViewPager() {
        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        for (RemoteBadgePlayer remoteBadgePlayer : remoteBadgePlayerList) {
            viewPagerAdapter.addFragment(SampleFragment.newInstance(
                    R.layout.new_badge_sample,
                    getTitle(remoteBadgePlayer),
                    remoteBadgePlayer.getBadge().subtitle,
                    remoteBadgePlayer.getBadge().description,
                    remoteBadgePlayer.getBadge().image_url
            ));
        }
        // With a single badge the indicator would show one lone dot; INVISIBLE hides it but keeps
        // its layout space.
        if (remoteBadgePlayerList.size() < 2) {
            mDotsController.setVisibility(View.INVISIBLE);
        }
        mViewPager.setAdapter(viewPagerAdapter);
        mDotsController.initViewPager(mViewPager);
        mViewPager.setPageTransformer(false, new ZoomOutPageTransformer());
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                adapterPosition = position;
                markAsSeen(adapterPosition);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
        });
        // ViewPager does not call onPageSelected for the initial page, so the first badge is
        // marked seen explicitly here.
        adapterPosition = 0;
        markAsSeen(adapterPosition);
    }

    private void markAsSeen(int position) {
        // Skips the network call for an index past the end of the list.
        if (position < remoteBadgePlayerList.size()) {
            RestClient.instance().markNewBadgesAsSeen(beacon, remoteBadgePlayerList.get(position));
        }
    }

    private String getTitle(RemoteBadgePlayer remoteBadgePlayer) {
        // Inserts the badge title into the new_badge_title format string; Locale.US keeps the
        // formatting the same whatever the device locale.
        return String.format(Locale.US, ResourceUtils.getString(R.string.new_badge_title), remoteBadgePlayer.getBadge().title);
    }

    /**
     * The position is fixed when the dialog opens, so the badge shared is the one shown at that
     * moment even if the user swipes before choosing a target.
     */
    private void shareBadge(final int position) {
        new ShareIntentDialog().show(getFragmentManager(), "text/plain", new ShareIntentDialog.OnIntentResolvedListener() {
            @Override
            public void onIntentResolved(TargetActivity targetActivity) {
                RemoteBadgePlayer remoteBadgePlayer = remoteBadgePlayerList.get(position);
                IntentShare element = new IntentShare();
                element.setTitle(remoteBadgePlayer.badge.title);
                element.setMessage(getMessage(remoteBadgePlayer));
                element.setUrl(remoteBadgePlayer.share_url);
                new TargetActivityManager().startTargetActivityIntent(NewBadgesActivity.this, targetActivity, element);
                AnalyticsBuilder builder = new AnalyticsBuilder("")
                        .setCategory("badge")
                        .setAction("share")
                        .setProperty("badge", remoteBadgePlayer.badge.title)
                        .setProperty("network", targetActivity.getAppName());
                AnalyticsTrackers.getInstance().trackEvent(builder.get());
            }
        });
        // Counts the tap on share as soon as the dialog opens, while the share event above is
        // tracked only after a target is chosen.
        AnalyticsTrackers.getInstance().trackClick("new_badge", "share_badge");
    }

    private String getMessage(RemoteBadgePlayer remoteBadgePlayer) {
        String[] arrayMessages = ResourceUtils.getStringArray(R.array.share_badge_messages);
        // Picks one message template at random; with 3 templates r is 0, 1 or 2. An empty array
        // would make nextInt throw IllegalArgumentException.
        int r = new Random().nextInt(arrayMessages.length);
        // The template gets the beacon name as its first argument and the badge title as its
        // second.
        String message = String.format(Locale.US, arrayMessages[r], beacon.getName(), remoteBadgePlayer.getBadge().title);
        // The share URL is appended on its own line as well as being set separately through
        // setUrl.
        message += "\n" + remoteBadgePlayer.share_url;
        return message;
    }

    public static void start(Context context, Beacon beacon, ArrayList<RemoteBadgePlayer> remoteBadgePlayerList) {
        // Returns without starting anything on a null context or an empty list; a null beacon is
        // not checked here, but onCreate then finishes immediately.
        if (context == null || remoteBadgePlayerList == null || remoteBadgePlayerList.isEmpty()) {
            return;
        }
        Intent intent = new Intent(context, NewBadgesActivity.class);
        intent.putExtra(EXTRA_FINDSTER, beacon);
        intent.putExtra(EXTRA_BADGES, remoteBadgePlayerList);
        context.startActivity(intent);
    }

    @Override
    public String screenName() {
        return "New Badges";
    }

    @Override
    public boolean trackScreenView() {
        return true;
    }
}
