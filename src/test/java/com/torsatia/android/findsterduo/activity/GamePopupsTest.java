/*
 * Each test seeds the server records a popup needs, then push posts a game notification as a
 * sticky event from a new LicensesActivity host and returns the intent of the screen it leads to.
 * setUp signs into a new stub server, creates the pet Rex and syncs, so push can name the pet by
 * uid "rex". Where a popup should mark something, the test polls the server record until the flag
 * turns true.
 */
package com.torsatia.android.findsterduo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.helper.GamePushNotification;

import org.droidparts.bus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubserver.StubServer;

/** Game pushes tapped in a notification open the first badge, new level and new badges popups on any started screen. */
@RunWith(RobolectricTestRunner.class)
public class GamePopupsTest {

    private StubServer server;
    /**
     * The pet's server record; its id keys the players and badges records the tests put.
     */
    private JsonObject pet;

    @Before
    public void setUp() throws Exception {
        server = new StubServer();
        pet = SignedIn.pet(server, SignedIn.signIn(server), "Rex");
        SignedIn.sync();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Returns the first started intent aimed at screen.
     */
    private Intent push(String type, Class<?> screen) throws Exception {
        ShadowActivity host = shadowOf(Robolectric.buildActivity(LicensesActivity.class).setup().get());
        Bundle data = new Bundle();
        data.putString("type", type);
        data.putString("findster_uid", "rex");
        EventBus.postEventSticky("trigger.event.game.new_notification", new GamePushNotification(data, true));
        // A one-element array lets the lambda store the intent, since a lambda can only capture
        // effectively final locals.
        Intent[] next = new Intent[1];
        // Each poll takes one intent off the host's queue, so intents for other screens are
        // skipped until the wanted one appears.
        SignedIn.await(() -> (next[0] = host.getNextStartedActivity()) != null && next[0].getComponent().getClassName().equals(screen.getName()));
        return next[0];
    }

    @Test
    public void firstBadgeWalksPagesThenCloses() throws Exception {
        FirstBadgeActivity screen = Robolectric.buildActivity(FirstBadgeActivity.class, push("first_badge", FirstBadgeActivity.class)).setup().get();
        Button next = screen.findViewById(R.id.new_achievement_next_button);
        // Three clicks from index 0 reach index 3, the last page, where the button's label
        // changes.
        for (int i = 0; i < 3; i++) next.performClick();
        assertEquals(3, ((ViewPager) screen.findViewById(R.id.new_achievement_viewpager)).getCurrentItem());
        assertEquals("Let the game begin!", next.getText().toString());
        // The fourth click on the last page closes the screen.
        next.performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void newLevelShowsLevelAndMarksItViewed() throws Exception {
        // viewed false and level index 3, which the screen is expected to show as "Level 3".
        server.put("players", pet.get("id"), StubServer.obj("id", 1, "viewed", false, "level",
                StubServer.obj("id", 3, "identifier", "level_3", "title", "Explorer", "description", "Walks far", "index", 3)));
        NewLevelActivity screen = Robolectric.buildActivity(NewLevelActivity.class, push("new_level", NewLevelActivity.class)).setup().get();
        assertEquals("Explorer", ((TextView) screen.findViewById(R.id.new_level_title)).getText().toString());
        assertEquals("Level 3", ((TextView) screen.findViewById(R.id.new_level_number)).getText().toString());
        // Showing the level must flip viewed to true on the server.
        SignedIn.await(() -> server.get("players", pet.get("id")).get("viewed").getAsBoolean());
    }

    @Test
    public void newBadgesShowOnePagePerBadgeAndMarkSeen() throws Exception {
        // Two unseen badges with ids 1 and 2, so the pager below gets one page each.
        for (int i = 1; i <= 2; i++)
            server.put("badges/" + pet.get("id").getAsLong(), i, StubServer.obj("id", i, "seen", false, "share_url", "https://example.com/b" + i,
                    "badge", StubServer.obj("id", i, "title", "Badge " + i, "description", "Earned")));
        NewBadgesActivity screen = Robolectric.buildActivity(NewBadgesActivity.class, push("new_badges", NewBadgesActivity.class)).setup().get();
        ViewPager pager = screen.findViewById(R.id.new_badges_v2_viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        // The first badge is marked seen once its page is shown.
        SignedIn.await(() -> server.get("badges/" + pet.get("id").getAsLong(), 1).get("seen").getAsBoolean());
        assertEquals("New badge: Badge 1", ((TextView) pager.getChildAt(0).findViewById(R.id.title)).getText().toString());
        pager.setCurrentItem(1);
        // The second is marked only after the pager moves to its page.
        SignedIn.await(() -> server.get("badges/" + pet.get("id").getAsLong(), 2).get("seen").getAsBoolean());
    }
}
