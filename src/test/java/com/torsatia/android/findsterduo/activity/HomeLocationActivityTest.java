/*
 * Opens the home location screen through its start method from a plain host activity, with true in
 * one test and false in the other, and checks what saving does. Results are read from stored
 * preferences, the popup dialog fragment and the home location record sent to the stub server
 * under the signed-in user's id.
 */
package com.torsatia.android.findsterduo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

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
        // After the phone fix at 41.15, -8.61 the map is expected to draw one polygon for the home
        // area.
        SignedIn.located(41.15, -8.61);
        assertEquals(1, SignedIn.map(activity.getSupportFragmentManager(), R.id.home_location_map).getPolygons().size());
        ((SeekBar) activity.findViewById(R.id.home_location_radius_seekbar)).setProgress(40);
        activity.findViewById(R.id.home_location_save).performClick();
        // Runs the work queued by the save click before preferences and fragments are read.
        ShadowLooper.idleMainLooper();

        assertTrue(new Preferences().isHomeLocationEnable());
        assertEquals(50, new Preferences().getHomeRadius());
        // A dialog fragment must be among the screen's fragments after saving.
        assertNotNull(activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof DialogFragment).findFirst().orElse(null));
        // The record reaches the server only later, so this polls before reading it.
        SignedIn.await(() -> session.server.get("home_locations", session.userId) != null);
        JsonObject sent = session.server.get("home_locations", session.userId);
        // Compared with a tolerance of 1e-5, as the latitude is a double.
        assertEquals(41.15, sent.get("latitude").getAsDouble(), 1e-5);
        assertEquals(50, sent.get("radius").getAsInt());
    }

    /** Without a phone fix, saving stores and sends nothing; the popup says so and closes the screen. */
    @Test
    public void withoutAFixNothingIsSet() throws Exception {
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        HomeLocationActivity.start(app, false);
        HomeLocationActivity activity = Robolectric.buildActivity(HomeLocationActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        activity.findViewById(R.id.home_location_save).performClick();
        ShadowLooper.idleMainLooper();
        // The popup is found by its tag "home_location_dialog".
        DialogFragment popup = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("home_location_dialog");
        assertEquals(activity.getString(R.string.home_location_negative_popup_title),
                ((TextView) popup.requireView().findViewById(R.id.home_location_popup_title)).getText().toString());
        popup.requireView().findViewById(R.id.home_location_popup_button).performClick();
        assertTrue(activity.isFinishing());
        // The negative path leaves home location disabled and sends no record to the server.
        assertFalse(new Preferences().isHomeLocationEnable());
        assertNull(session.server.get("home_locations", session.userId));
    }
}
