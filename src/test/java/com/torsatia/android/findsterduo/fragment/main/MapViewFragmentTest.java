/*
 * Tests the map tab of HomeActivity with a SignedIn stub server open for each test. One test seeds
 * a fence, a pet with coordinates and an enabled home location directly through the data managers
 * and Preferences. It then counts what the Mapbox map draws, checks where its camera points, and
 * adds a second fence to see the map follow it. The other test seeds a pet through the server and
 * a sync, then checks the walk banner text.
 */
package com.torsatia.android.findsterduo.fragment.main;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.SignedIn;
import com.torsatia.android.findsterduo.activity.HomeActivity;
import com.torsatia.android.findsterduo.adapters.DrawerAdapter;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.data.local.Fence;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;
import com.torsatia.android.findsterduo.manager.FenceDataManager;
import com.torsatia.android.findsterduo.utils.LL;
import com.torsatia.android.findsterduo.utils.Preferences;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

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
public class MapViewFragmentTest {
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
     * Builds an enabled SAFE_ZONE fence of three points. The remote id is the name's length, so
     * "Park" gets 4 and "School" gets 6, and the two fences stay distinct.
     */
    static Fence zone(String name) {
        Fence fence = new Fence();
        fence.mRemoteID = name.length();
        fence.setName(name);
        fence.setType(Fence.Type.SAFE_ZONE);
        fence.setColor(0xff2196f3);
        fence.setEnable(true);
        fence.addAll(List.of(new LL(41.150, -8.610), new LL(41.152, -8.610), new LL(41.151, -8.607)));
        return fence;
    }

    /** Fences, the pet, home; with no phone fix the camera frames the pet alone; a later fence is drawn. */
    @Test
    public void drawsFencesPetsHomeAndFollowsFenceEvents() throws Exception {
        FenceDataManager fences = Injector.getDependency(RuntimeEnvironment.getApplication(), FenceDataManager.class);
        fences.create(zone("Park"));
        Beacon pet = new Beacon();
        pet.mRemoteID = 3;
        pet.mName = "Rex";
        pet.mAddress = "AA:BB:CC:DD:EE:FF";
        pet.mRemoteUserID = session.userId;
        pet.mLatitude = 41.16;
        pet.mLongitude = -8.60;
        Injector.getDependency(RuntimeEnvironment.getApplication(), BeaconDataManager.class).create(pet);
        // A home location is set and then enabled, so home is among the things the map draws.
        new Preferences().setHomeLocation(new LL(41.14, -8.62), 50, new Date());
        new Preferences().setHomeLocationEnable(true);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.onDrawerOptionSelected(DrawerAdapter.MAP_TAB);
        ShadowLooper.idleMainLooper();
        // Reaches the MapboxMap through the map fragment nested in MapViewFragment's child
        // fragments; the one-second idle after it lets deferred drawing and camera moves run.
        MapboxMap map = SignedIn.map(((MapViewFragment) home.getSupportFragmentManager().findFragmentById(R.id.home_content)).getChildFragmentManager(), R.id.map_tab_mapbox_fragment);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // With one fence stored, the two polygons and two markers take in the Park fence, the pet
        // and home together, not the fence alone.
        assertEquals(2, map.getPolygons().size());
        assertEquals(2, map.getMarkers().size());
        // With no phone location, the camera target is the pet's own coordinates, 41.16 and -8.60,
        // to within 1e-6 degrees.
        LatLng target = map.getCameraPosition().target;
        assertEquals(41.16, target.getLatitude(), 1e-6);
        assertEquals(-8.60, target.getLongitude(), 1e-6);

        // Creating a fence while the map is open adds exactly one polygon, taking the count from 2
        // to 3, once the main looper runs.
        fences.create(zone("School"));
        ShadowLooper.idleMainLooper();
        assertEquals(3, map.getPolygons().size());
    }

    /** One synced pet, not on a walk: the map tab opens and its walk banner names the pet. */
    @Test
    public void onePetOffAWalkShowsTheWalkBanner() throws Exception {
        // addHub's result is passed straight in as the findster's hub; sync then pulls both into
        // the local store before the activity starts.
        session.addFindster("Rex", "C0:11:22:33:44:5A", session.addHub("C0:11:22:33:44:01"));
        session.sync();

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.onDrawerOptionSelected(DrawerAdapter.MAP_TAB);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertEquals(View.VISIBLE, home.findViewById(R.id.map_tab_walk_banner).getVisibility());
        assertEquals("Rex is not on a walk", ((TextView) home.findViewById(R.id.map_tab_walk_banner_title)).getText().toString());
    }
}
