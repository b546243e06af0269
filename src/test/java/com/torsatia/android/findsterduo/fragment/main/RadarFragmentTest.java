/*
 * Checks that the toolbar switch on the map tab replaces it with RadarFragment, and that the
 * radar, once drawn, places a stored pet. The device is given an accelerometer and a compass, a
 * dog with coordinates is saved locally, and after the switch the phone's own location is set
 * through SignedIn.located(). Drawing RadarView onto an off-screen bitmap adds the pet's view.
 * That new view is measured against the child count taken just before the draw.
 */
package com.torsatia.android.findsterduo.fragment.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.SignedIn;
import com.torsatia.android.findsterduo.activity.HomeActivity;
import com.torsatia.android.findsterduo.adapters.DrawerAdapter;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;
import com.torsatia.android.findsterduo.ui.RadarView;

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
public class RadarFragmentTest {
    private SignedIn session;

    @Before
    public void setUp() throws Exception {
        session = new SignedIn();
    }

    @After
    public void tearDown() {
        session.server.close();
    }

    /** The map/radar switch opens the radar; once drawn it places the pet and lists it for toggling. */
    @Test
    public void switchOpensRadarThatPlacesThePet() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Both sensor features are declared before HomeActivity is built, so the screen sees them
        // from its start.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, true);
        Beacon pet = new Beacon();
        pet.mRemoteID = 3;
        pet.mName = "Rex";
        pet.mAddress = "AA:BB:CC:DD:EE:FF";
        pet.mRemoteUserID = session.userId;
        pet.mType = Beacon.Type.DOG;
        pet.mLatitude = 41.1502;
        pet.mLongitude = -8.61;
        Injector.getDependency(RuntimeEnvironment.getApplication(), BeaconDataManager.class).create(pet);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.onDrawerOptionSelected(DrawerAdapter.MAP_TAB);
        ShadowLooper.idleMainLooper();
        home.findViewById(R.id.toolbar_switch).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.home_content) instanceof RadarFragment);
        // The phone is at 41.15, -8.61 and the pet at 41.1502, -8.61: 0.0002 degrees of latitude
        // apart, about 22 metres due north.
        SignedIn.located(41.15, -8.61);
        ViewGroup root = home.findViewById(R.id.locate_root);
        // Counted after the location is set but before drawing, so the assertion below credits
        // exactly one new child to the draw.
        int children = root.getChildCount();
        RadarView radar = home.findViewById(R.id.locate_radar);
        // Robolectric does not draw views on its own, so draw is called on a 400 by 400 bitmap
        // canvas to make the radar place the pet.
        radar.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));

        assertEquals(children + 1, root.getChildCount());
        assertEquals(View.VISIBLE, home.findViewById(R.id.radar_profile1).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.radar_user).getVisibility());
    }
}
