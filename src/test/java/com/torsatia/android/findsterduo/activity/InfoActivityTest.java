/*
 * Edits one synced pet through InfoActivity and follows the change to the server. setUp adds the
 * pet with a hub and a weight of 12.5 and syncs, so the local beacon starts with that weight. The
 * test saves a new name and colour, checks the local store at once, then syncs again and checks
 * the server record.
 */
package com.torsatia.android.findsterduo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.RadioButton;

import com.google.gson.JsonObject;
import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.SignedIn;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;

import org.droidparts.Injector;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Editing a pet: new name and light colour are saved locally, the stored weight unchanged, and reach the server with the next sync. */
@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {
    private SignedIn session;
    /**
     * The pet's server record; the asserts at the end read the synced values from it.
     */
    private JsonObject pet;

    @Before
    public void setUp() throws Exception {
        session = new SignedIn();
        pet = session.addFindster("Rex", "AA:BB:CC:DD:EE:01", session.addHub("AA:BB:CC:DD:EE:00"));
        // Set on the record before the sync, so the weight reaches the local beacon through it.
        pet.addProperty("pet_weight", 12.5);
        session.sync();
    }

    @After
    public void tearDown() {
        session.close();
    }

    @Test
    public void renameAndRecolourReachServer() throws Exception {
        BeaconDataManager beacons = Injector.getDependency(RuntimeEnvironment.getApplication(), BeaconDataManager.class);
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        InfoActivity.start(home, beacons.getBeaconByAddress("AA:BB:CC:DD:EE:01"));
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();

        ((EditText) info.findViewById(R.id.info_name_edittext)).setText("Max");
        ((RadioButton) info.findViewById(R.id.info_color_2)).setChecked(true);
        info.findViewById(R.id.info_save).performClick();
        // Saving closes the screen.
        assertTrue(info.isFinishing());
        assertEquals("Max", beacons.getBeaconByAddress("AA:BB:CC:DD:EE:01").getName());
        // The weight was not on the form, yet must stay 12.5 after saving.
        assertEquals(12.5, beacons.getBeaconByAddress("AA:BB:CC:DD:EE:01").getWeight(), 0.001);

        // The second sync runs more than one second after the save.
        Thread.sleep(1100);
        session.sync();
        SignedIn.idle();
        assertEquals("Max", pet.get("name").getAsString());
        // Upper-cased so the check does not depend on the case of the stored hex colour.
        assertEquals("#1E88E5", pet.get("color").getAsString().toUpperCase());
        // The weight must come back from the round trip unchanged.
        assertEquals(12.5, pet.get("pet_weight").getAsDouble(), 0.001);
    }
}
