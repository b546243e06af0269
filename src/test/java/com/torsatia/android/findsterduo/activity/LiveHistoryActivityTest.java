/*
 * Drives LiveHistoryActivity through a SignedIn session whose server is closed after each test.
 * One test seeds the server with a findster, one day of activity stats and three history points,
 * and expects the map to draw them as one three-point polyline. The other stores a past day only
 * locally, closes the server and drops the network, and expects the not-synced banner rather than
 * the empty-state layout. Both register the pet through BeaconDataManager from a plain caller
 * activity and build the screen from the intent that caller fired.
 */
package com.torsatia.android.findsterduo.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import com.google.gson.JsonObject;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.SignedIn;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.data.local.History;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;
import com.torsatia.android.findsterduo.manager.HistoryManager;

import java.time.LocalDate;

import org.droidparts.Injector;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveHistoryActivityTest {
    private SignedIn session;

    @Before
    public void setUp() throws Exception {
        session = new SignedIn();
    }

    @After
    public void tearDown() {
        session.server.close();
    }

    /** Days come from the server's activity stats, the latest is picked and its walk drawn as a path. */
    @Test
    public void latestDayWithHistoryIsLoadedAndDrawn() throws Exception {
        JsonObject findster = new JsonObject();
        findster.addProperty("owner", session.userId);
        // The server assigns this id, and it becomes the pet's remote id below, so the activity's
        // requests use the keys activity/<id> and history/<id> that are filled here.
        long fid = session.server.put("findsters", findster).get("id").getAsLong();
        // Yesterday is used, so the stats sit on a past day; the same date string is the record's
        // key and its date field.
        LocalDate day = LocalDate.now().minusDays(1);
        JsonObject stats = new JsonObject();
        stats.addProperty("date", day.toString());
        stats.addProperty("day", day.getDayOfMonth());
        stats.addProperty("month", day.getMonthValue());
        stats.addProperty("year", day.getYear());
        // Three located entries, matching the three points put below.
        stats.addProperty("entries_with_latlong", 3);
        stats.addProperty("distance", 120);
        session.server.put("activity/" + fid, day.toString(), stats);
        for (int i = 0; i < 3; i++) {
            JsonObject point = new JsonObject();
            point.addProperty("u", "p" + i);
            point.addProperty("walk", "w1");
            // Latitude steps 0.0003 per point and only the middle point's longitude differs, so
            // the three points are distinct and not on one line; their times run 10:00, 10:01 and
            // 10:02 on that day.
            point.addProperty("lt", 41.150 + i * 0.0003);
            point.addProperty("ln", i == 1 ? -8.6095 : -8.610);
            point.addProperty("tu", day + "T10:0" + i + ":00Z");
            session.server.put("history/" + fid, "p" + i, point);
        }
        Beacon pet = new Beacon();
        pet.mRemoteID = fid;
        pet.mName = "Rex";
        pet.mAddress = "AA:BB:CC:DD:EE:FF";
        pet.mRemoteUserID = session.userId;
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        Injector.getDependency(caller, BeaconDataManager.class).create(pet);

        LiveHistoryActivity.start(caller, pet);
        // LiveHistoryActivity.start only fires an intent from the caller, so the activity is built
        // from that intent to receive the pet.
        LiveHistoryActivity activity = Robolectric.buildActivity(LiveHistoryActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        MapboxMap map = SignedIn.map(activity.getSupportFragmentManager(), R.id.new_history_map);
        SignedIn.await(() -> !map.getPolylines().isEmpty());
        // All three history points end up in the first polyline.
        assertEquals(3, map.getPolylines().get(0).getPoints().size());
    }

    /** A past day known locally but not fetched shows the not-synced banner when offline. */
    @Test
    public void pastDayOfflineIsMarkedNotSynced() throws Exception {
        Beacon pet = new Beacon();
        pet.mRemoteID = 5;
        pet.mName = "Rex";
        pet.mAddress = "AA:BB:CC:DD:EE:FF";
        pet.mRemoteUserID = session.userId;
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        Injector.getDependency(caller, BeaconDataManager.class).create(pet);
        LocalDate day = LocalDate.now().minusDays(2);
        // A day two days back with four entries is recorded locally only, and no server has it.
        History history = new History(pet, day.getDayOfMonth(), day.getMonthValue(), day.getYear());
        history.setNumEntries(4);
        Injector.getDependency(caller, HistoryManager.class).createOrUpdate(history);
        // Closing the server and clearing the active network together leave the local record as
        // the only source.
        session.server.close();
        shadowOf((ConnectivityManager) caller.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        LiveHistoryActivity.start(caller, pet);
        LiveHistoryActivity activity = Robolectric.buildActivity(LiveHistoryActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        SignedIn.await(() -> activity.findViewById(R.id.new_history_not_synced_layout).getVisibility() == View.VISIBLE);
        // The day counts as having entries, so the empty-state layout must stay hidden while the
        // banner shows.
        assertEquals(View.GONE, activity.findViewById(R.id.new_history_empty_layout).getVisibility());
    }
}
