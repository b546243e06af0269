/*
 * Builds a pet and a five-minute walk with three located history entries through the app's own
 * injected data managers, then opens ShareWalkActivity for that walk from HomeActivity. The test
 * waits for the map to draw the walk as one polyline and checks its point count against the
 * entries. It then taps share and expects the map's picture to appear in the image view. Write
 * permission is granted before any activity starts.
 */
package com.torsatia.android.findsterduo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.ImageView;

import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.SignedIn;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.data.local.HistoryEntry;
import com.torsatia.android.findsterduo.data.local.WalkData;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;
import com.torsatia.android.findsterduo.manager.HistoryEntryManager;

import java.util.Date;

import org.droidparts.Injector;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ShareWalkActivityTest {
    private SignedIn session;

    @Before
    public void setUp() throws Exception {
        session = new SignedIn();
    }

    @After
    public void tearDown() {
        session.server.close();
    }

    /**
     * The walk's path is drawn and sharing takes the map's snapshot into the picture. Saving it
     * needs the platform's media store (or the app's file provider), which this host lacks.
     */
    @Test
    public void walkIsDrawnAndSnapshotForSharing() throws Exception {
        Beacon pet = new Beacon();
        pet.mRemoteID = 3;
        pet.mName = "Rex";
        pet.mAddress = "AA:BB:CC:DD:EE:FF";
        pet.mRemoteUserID = session.userId;
        // The pet is stored through the app's injected BeaconDataManager, so the walk and its
        // entries refer to a pet the app already holds.
        Injector.getDependency(RuntimeEnvironment.getApplication(), BeaconDataManager.class).create(pet);
        // The walk runs from ten minutes ago to five minutes ago (start + 300 000 ms).
        long start = System.currentTimeMillis() - 600_000;
        WalkData walk = new WalkData(pet);
        walk.setStartTs(new Date(start));
        walk.setEndTs(new Date(start + 300_000));
        HistoryEntryManager entries = Injector.getDependency(RuntimeEnvironment.getApplication(), HistoryEntryManager.class);
        for (int i = 1; i <= 3; i++) {
            // Points fall at start + 1, 2 and 3 minutes, all inside the walk's window.
            HistoryEntry point = new HistoryEntry(pet, new Date(start + i * 60_000), "p" + i, true);
            // Latitudes 41.1503, 41.1506 and 41.1509 at a fixed longitude give three distinct
            // points on a short line.
            point.latitude = 41.150 + i * 0.0003;
            point.longitude = -8.610;
            // walk_uid ties each entry to this walk.
            point.walk_uid = walk.getUid();
            entries.create(point);
            // The walk's location count is kept equal to the entries created, three in the end.
            walk.incrementNumLocations();
        }
        // Granted up front, so the share path is not stopped by a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShareWalkActivity.start(home, walk);
        ShareWalkActivity activity = Robolectric.buildActivity(ShareWalkActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        MapboxMap map = SignedIn.map(activity.getSupportFragmentManager(), R.id.share_walk_map);
        // The path is drawn after the map loads, so the test polls until a polyline exists.
        SignedIn.await(() -> !map.getPolylines().isEmpty());
        // One point per history entry: three.
        assertEquals(3, map.getPolylines().get(0).getPoints().size());

        activity.findViewById(R.id.share_walk_share_button_layout).performClick();
        // Runs the work the share click queued before the image view is checked.
        ShadowLooper.idleMainLooper();
        assertNotNull(((ImageView) activity.findViewById(R.id.share_walk_map_image)).getDrawable());
    }
}
