/*
 * Checks how the activity tab leads to new badges. Pets and badge records are put on the server
 * through a SignedIn session, then home is built and waits until the drawer's badge count matches.
 * Each visit to the tab must start exactly one badges screen, which opens the new badges popup for
 * its pet. Seeing a popup lowers the count, so the tests visit repeatedly and compare the pet
 * names that come back.
 */
package com.torsatia.android.findsterduo.fragment.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.SignedIn;
import com.torsatia.android.findsterduo.activity.BadgesActivity;
import com.torsatia.android.findsterduo.activity.HomeActivity;
import com.torsatia.android.findsterduo.activity.NewBadgesActivity;
import com.torsatia.android.findsterduo.adapters.DrawerAdapter;
import com.torsatia.android.findsterduo.data.local.Beacon;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.droidparts.bus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityFragmentTest {
    private SignedIn session;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own session, which is closed after the test.
        session = new SignedIn();
    }

    @After
    public void tearDown() {
        session.close();
    }

    /** Two pets with new badges: each visit to the activity tab opens one pet's badges and its popup, and the count falls. */
    @Test
    public void eachPetsNewBadgesOpenFromTheActivityTab() throws Exception {
        JsonObject hub = session.addHub("C0:11:22:33:44:01");
        newBadge(session.addFindster("Juno", "C0:11:22:33:44:5A", hub));
        newBadge(session.addFindster("Pip", "C0:11:22:33:44:5B", hub));
        HomeActivity home = home(2);

        Set<String> popups = new HashSet<>();
        // The names are kept in a set, so two visits that return both names show each visit opened
        // a different pet, while the count falls from 2 to 1 to 0.
        popups.add(seeNewBadges(home));
        SignedIn.await(() -> drawer(home).getBadgesCount() == 1);
        popups.add(seeNewBadges(home));
        SignedIn.await(() -> drawer(home).getBadgesCount() == 0);
        assertEquals(Set.of("Juno", "Pip"), popups);
    }

    /** Only the second pet has new badges: the tab opens its badges screen and popup, not the first pet's. */
    @Test
    public void theSecondPetsNewBadgesOpenNotTheFirstPets() throws Exception {
        JsonObject hub = session.addHub("C0:11:22:33:44:01");
        session.addFindster("Juno", "C0:11:22:33:44:5A", hub);
        newBadge(session.addFindster("Pip", "C0:11:22:33:44:5B", hub));
        HomeActivity home = home(1);

        // Juno has no badge record, so only Pip's popup may open.
        assertEquals("Pip", seeNewBadges(home));
    }

    private void newBadge(JsonObject pet) {
        JsonObject badge = StubServer.obj("id", 7, "identifier", "walker", "title", "Walker", "group", StubServer.obj("id", 1, "name", "Walks", "index", 0));
        // One unseen level-1 badge record is stored under the pet's id; home waits for one new
        // badge per pet given such a record.
        session.server.put("badges/" + pet.get("id").getAsLong(), 1, StubServer.obj("id", 1, "level", 1, "quantity", 2, "seen", false, "badge", badge));
    }

    private HomeActivity home(int newBadges) throws Exception {
        // The session syncs before home is built, so the added pets and badges are there when it
        // starts.
        session.sync();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The request is posted sticky, so a receiver that registers later still receives it.
        EventBus.postEventSticky("trigger.event.network.request_new_badges");
        SignedIn.await(() -> drawer(home).getBadgesCount() == newBadges);
        while (shadowOf(home).getNextStartedActivity() != null) ; // the first-run screens
        // Draining the started screens here means seeNewBadges sees only the screens the tab
        // starts.
        return home;
    }

    private static DrawerAdapter drawer(HomeActivity home) {
        return (DrawerAdapter) ((RecyclerView) home.findViewById(R.id.home_drawer_list)).getAdapter();
    }

    /** Opens the activity tab, whose one badges screen opens its pet's new badges popup; the popup is seen and closed. Returns that pet's name. */
    private static String seeNewBadges(HomeActivity home) throws Exception {
        home.onDrawerOptionSelected(DrawerAdapter.ACTIVITY_TAB);
        SignedIn.idle();
        List<Intent> badges = new ArrayList<>();
        // Every started intent is drained, and only the BadgesActivity ones are kept.
        for (Intent started; (started = shadowOf(home).getNextStartedActivity()) != null; ) {
            if (BadgesActivity.class.getName().equals(started.getComponent().getClassName())) badges.add(started);
        }
        assertEquals(1, badges.size());
        BadgesActivity screen = Robolectric.buildActivity(BadgesActivity.class, badges.get(0)).setup().get();
        // Once the pager has its adapter, the badges screen has started its popup.
        SignedIn.await(() -> ((ViewPager) screen.findViewById(R.id.badges_viewpager)).getAdapter() != null);
        Intent popup = shadowOf(screen).getNextStartedActivity();
        assertEquals(NewBadgesActivity.class.getName(), popup.getComponent().getClassName());
        // The popup runs through to destroy and the looper is idled, so the seen state reaches the
        // drawer count the caller waits on.
        Robolectric.buildActivity(NewBadgesActivity.class, popup).setup().pause().stop().destroy();
        SignedIn.idle();
        // The Beacon extra names the pet whose popup opened.
        return ((Beacon) popup.getSerializableExtra(NewBadgesActivity.EXTRA_FINDSTER)).getName();
    }
}
