/*
 * Each test opens its own stub server in try-with-resources, signs in, creates the pet Rex and
 * puts the records the screen needs on the server before SignedIn.sync. The pet's beacon is then
 * looked up by uid "rex", and the statistics or badges screen is started through its start method
 * from a LicensesActivity that only serves as host. The first test waits for the synced day to be
 * stored before opening the screen; the badges tests wait for the pager adapter. Levels, player
 * and badge records are plain JSON built with StubServer.obj.
 */
package com.torsatia.android.findsterduo.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.robinhood.ticker.TickerView;
import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.data.remote.RemoteBadgeLevel;
import com.torsatia.android.findsterduo.manager.ActivityDataManager;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;

import java.time.LocalDate;
import java.util.List;

import org.droidparts.Injector;
import org.droidparts.bus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/** Pet activity statistics (today's paws and calories as the sign-in sync fetched them) and the badges screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class FindsterStatsActivityTest {

    @Test
    public void todayShowsServerActivity() throws Exception {
        try (StubServer server = new StubServer()) {
            // The pet's server id keys its activity, player and badge records.
            JsonObject rex = SignedIn.pet(server, SignedIn.signIn(server), "Rex");
            LocalDate day = LocalDate.now();
            // The record key and its date, day, month and year fields all come from the same
            // LocalDate, so they agree with each other.
            String today = day.toString();
            // Stored under "activity/<pet id>" keyed by today's date string, with paws 1234 and
            // calories 321 as the values checked below.
            server.put("activity/" + rex.get("id").getAsLong(), today, StubServer.obj("date", today, "day", day.getDayOfMonth(),
                    "month", day.getMonthValue(), "year", day.getYear(), "last_synced_at_utc", today + "T00:00:00Z", "paws", 1234, "calories", 321,
                    "distance", 2500, "time_walking", 3600, "time_resting", 7200, "findster", StubServer.obj("id", rex.get("id"))));
            SignedIn.sync();
            Beacon beacon = Injector.getDependency(RuntimeEnvironment.getApplication(), BeaconDataManager.class).getBeaconByUid("rex");
            ActivityDataManager stored = Injector.getDependency(RuntimeEnvironment.getApplication(), ActivityDataManager.class);
            // The screen is opened only once the synced day is in local storage, so it shows
            // synced data.
            SignedIn.await(() -> stored.getActivityForDay(beacon, today) != null);
            LicensesActivity host = Robolectric.buildActivity(LicensesActivity.class).setup().get();
            FindsterStatsActivity.start(host, beacon);
            Intent intent = shadowOf(host).getNextStartedActivity();
            FindsterStatsActivity stats = Robolectric.buildActivity(FindsterStatsActivity.class, intent).setup().get();
            ViewPager pages = stats.findViewById(R.id.activity_viewpager);
            // Two pages are expected in the statistics pager.
            assertEquals(2, pages.getAdapter().getCount());
            TickerView paws = pages.getChildAt(0).findViewById(R.id.activity_paws_data);
            // The ticker's text is polled rather than read once, as it may not show the final
            // value right away.
            SignedIn.await(() -> "1234".contentEquals(paws.getText()));
            assertEquals("321", ((TickerView) pages.getChildAt(0).findViewById(R.id.activity_calories_data)).getText().toString());
        }
    }

    @Test
    public void badgesFromActivityShowLevelsEarnedAndNewBadges() throws Exception {
        try (StubServer server = new StubServer()) {
            JsonObject rex = SignedIn.pet(server, SignedIn.signIn(server), "Rex");
            long fid = rex.get("id").getAsLong();
            JsonObject badge = StubServer.obj("id", 7, "identifier", "walker", "title", "Walker", "group", StubServer.obj("id", 1, "name", "Walks", "index", 0));
            // One level whose single objective needs quantity 3 of the walker badge.
            JsonObject level = StubServer.obj("id", 1, "identifier", "level_1", "title", "Puppy", "index", 1,
                    "objectives", java.util.List.of(StubServer.obj("id", 1, "title", "Walk", "description", "Walk %d times", "quantity", 3, "badge", badge)));
            server.put("levels", 1, level);
            // The player sits on that level and has viewed it.
            server.put("players", fid, StubServer.obj("id", 1, "level", level, "viewed", true));
            // Badge entry with 2 of 3 done and seen false; this unseen entry goes with the
            // NewBadgesActivity start checked below.
            server.put("badges/" + fid, 1, StubServer.obj("id", 1, "level", 1, "quantity", 2, "seen", false, "badge", badge));
            SignedIn.sync();
            Beacon beacon = Injector.getDependency(RuntimeEnvironment.getApplication(), BeaconDataManager.class).getBeaconByUid("rex");
            LicensesActivity host = Robolectric.buildActivity(LicensesActivity.class).setup().get();
            FindsterStatsActivity.start(host, beacon);
            FindsterStatsActivity stats = Robolectric.buildActivity(FindsterStatsActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
            // Posted sticky and then the looper is run, so the open statistics screen receives it
            // and starts the badges screen.
            EventBus.postEventSticky("trigger.event.game.show_badges_from_activity");
            ShadowLooper.idleMainLooper();
            Intent intent = shadowOf(stats).getNextStartedActivity();
            assertEquals(BadgesActivity.class.getName(), intent.getComponent().getClassName());
            BadgesActivity badges = Robolectric.buildActivity(BadgesActivity.class, intent).setup().get();
            ViewPager pages = badges.findViewById(R.id.badges_viewpager);
            // The adapter is set only after the screen has its data, so this polls before counting
            // pages.
            SignedIn.await(() -> pages.getAdapter() != null);
            assertEquals(2, pages.getAdapter().getCount());
            // The badges screen itself then starts NewBadgesActivity, for the unseen badge.
            Intent fresh = shadowOf(badges).getNextStartedActivity();
            assertEquals(NewBadgesActivity.class.getName(), fresh.getComponent().getClassName());
        }
    }

    /** A level before the current one shows its objectives done, also when the pet holds no badge entries. */
    @Test
    public void earlierLevelsShowTheirObjectivesDone() throws Exception {
        try (StubServer server = new StubServer()) {
            JsonObject rex = SignedIn.pet(server, SignedIn.signIn(server), "Rex");
            JsonObject badge = StubServer.obj("id", 7, "identifier", "walker", "title", "Walker", "group", StubServer.obj("id", 1, "name", "Walks", "index", 0));
            server.put("levels", 1, StubServer.obj("id", 1, "identifier", "level_1", "title", "Puppy", "index", 1,
                    "objectives", List.of(StubServer.obj("id", 1, "title", "Walk", "description", "Walk %d times", "quantity", 3, "badge", badge))));
            // Level 2 has no objectives; with the player on it, level 1 becomes an earlier level.
            JsonObject dog = StubServer.obj("id", 2, "identifier", "level_2", "title", "Dog", "index", 2, "objectives", List.of());
            server.put("levels", 2, dog);
            // No badge entries are put for the pet in this test.
            server.put("players", rex.get("id").getAsLong(), StubServer.obj("id", 1, "level", dog, "viewed", true));
            SignedIn.sync();
            Beacon beacon = Injector.getDependency(RuntimeEnvironment.getApplication(), BeaconDataManager.class).getBeaconByUid("rex");
            LicensesActivity host = Robolectric.buildActivity(LicensesActivity.class).setup().get();
            BadgesActivity.start(host, beacon);
            BadgesActivity badges = Robolectric.buildActivity(BadgesActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
            ViewPager pages = badges.findViewById(R.id.badges_viewpager);
            SignedIn.await(() -> pages.getAdapter() != null);
            // Reads the levels the first page's fragment received as the "extra_levels" argument;
            // the cast is unchecked.
            List<RemoteBadgeLevel> levels = (List<RemoteBadgeLevel>) ((FragmentPagerAdapter) pages.getAdapter()).getItem(0).getArguments().getSerializable("extra_levels");
            assertEquals("Puppy", levels.get(0).title);
            // quantity_unlocked equals the full quantity 3 though the pet has no badge entries, so
            // the earlier level counts as done.
            assertEquals(3, levels.get(0).getObjectives().get(0).quantity_unlocked);
        }
    }
}
