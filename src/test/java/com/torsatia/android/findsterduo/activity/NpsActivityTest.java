package com.torsatia.android.findsterduo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;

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

/** The day-7 survey: started by the home screen's check, a score below 8 with a comment goes to the NPS host. */
@RunWith(RobolectricTestRunner.class)
public class NpsActivityTest {
    private SignedIn session;

    @Before
    public void setUp() throws Exception {
        session = new SignedIn();
    }

    @After
    public void tearDown() {
        session.close();
    }

    @Test
    public void day7SurveySendsScoreAndComment() {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        new Preferences().setNpsDay0(System.currentTimeMillis() - AlarmManager.INTERVAL_DAY * 8);
        NpsActivity.start(home);
        SignedIn.idle();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(NpsActivity.class.getName(), started.getComponent().getClassName());

        NpsActivity nps = Robolectric.buildActivity(NpsActivity.class, started).setup().get();
        ((RadioButton) nps.findViewById(R.id.nps_6)).setChecked(true);
        ((EditText) nps.findViewById(R.id.nps_less_8_edittext)).setText("More battery");
        nps.findViewById(R.id.nps_send_button).performClick();
        SignedIn.idle();

        JsonObject sent = session.server.list("nps").get(0);
        assertEquals(6, sent.get("score").getAsInt());
        assertEquals("More battery", sent.get("comment").getAsString());
        assertEquals("seven", sent.get("delay").getAsString());
        assertTrue(new Preferences().hasNpsForDay("seven"));
    }
}
