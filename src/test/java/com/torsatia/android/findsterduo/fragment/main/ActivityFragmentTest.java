package com.torsatia.android.findsterduo.fragment.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.SignedIn;
import com.torsatia.android.findsterduo.activity.BadgesActivity;
import com.torsatia.android.findsterduo.activity.HomeActivity;
import com.torsatia.android.findsterduo.adapters.DrawerAdapter;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;

import java.util.ArrayList;
import java.util.List;

import org.droidparts.Injector;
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
        session = new SignedIn();
    }

    @After
    public void tearDown() {
        session.close();
    }

    /** Two pets, one with a new badge: the drawer's count opens the badges screen once, for the pet the tab shows. */
    @Test
    public void newBadgesCountOpensTheBadgesScreenOnceForTheSelectedPet() throws Exception {
        JsonObject hub = session.addHub("C0:11:22:33:44:01");
        JsonObject rex = session.addFindster("Rex", "C0:11:22:33:44:5A", hub);
        session.addFindster("Max", "C0:11:22:33:44:5B", hub);
        JsonObject badge = StubServer.obj("id", 7, "identifier", "walker", "title", "Walker", "group", StubServer.obj("id", 1, "name", "Walks", "index", 0));
        session.server.put("badges/" + rex.get("id").getAsLong(), 1, StubServer.obj("id", 1, "level", 1, "quantity", 2, "seen", false, "badge", badge));
        session.sync();

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        EventBus.postEventSticky("trigger.event.network.request_new_badges");
        DrawerAdapter drawer = (DrawerAdapter) ((RecyclerView) home.findViewById(R.id.home_drawer_list)).getAdapter();
        SignedIn.await(() -> drawer.getBadgesCount() == 1);
        while (shadowOf(home).getNextStartedActivity() != null) ; // the first-run screens

        home.onDrawerOptionSelected(DrawerAdapter.ACTIVITY_TAB);
        SignedIn.idle();
        List<Intent> badges = new ArrayList<>();
        for (Intent started; (started = shadowOf(home).getNextStartedActivity()) != null; ) {
            if (BadgesActivity.class.getName().equals(started.getComponent().getClassName())) badges.add(started);
        }
        assertEquals(1, badges.size());
        Beacon shown = (Beacon) badges.get(0).getSerializableExtra(BadgesActivity.EXTRA_FINDSTER);
        Beacon selected = Injector.getDependency(home, BeaconDataManager.class).getBeacons().get(home.getSpinner().getSelectedItemPosition());
        assertEquals(selected.getUid(), shown.getUid());
    }
}
