package com.torsatia.android.findsterduo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.SeekBar;

import com.google.gson.JsonObject;
import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.SignedIn;
import com.torsatia.android.findsterduo.utils.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HomeLocationActivityTest {
    private SignedIn session;

    @Before
    public void setUp() throws Exception {
        session = new SignedIn();
    }

    @After
    public void tearDown() {
        session.server.close();
    }

    @Test
    public void homeAroundThePhoneIsStoredAndSent() throws Exception {
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        HomeLocationActivity.start(app, true);
        Intent started = shadowOf(app).getNextStartedActivity();
        HomeLocationActivity activity = Robolectric.buildActivity(HomeLocationActivity.class, started).setup().get();
        SignedIn.located(41.15, -8.61);
        assertEquals(1, SignedIn.map(activity.getSupportFragmentManager(), R.id.home_location_map).getPolygons().size());
        ((SeekBar) activity.findViewById(R.id.home_location_radius_seekbar)).setProgress(40);
        activity.findViewById(R.id.home_location_save).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(new Preferences().isHomeLocationEnable());
        assertEquals(50, new Preferences().getHomeRadius());
        assertNotNull(activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof androidx.fragment.app.DialogFragment).findFirst().orElse(null));
        SignedIn.await(() -> session.server.get("home_locations", session.userId) != null);
        JsonObject sent = session.server.get("home_locations", session.userId);
        assertEquals(41.15, sent.get("latitude").getAsDouble(), 1e-5);
        assertEquals(50, sent.get("radius").getAsInt());
    }
}
