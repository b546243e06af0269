/*
 * Drives RatingAppActivity from a plain host activity through both of its "yes" pages, then checks
 * three outcomes: the view intent it starts, that it finishes, and the user's show_rate_app_alert
 * flag as the server now holds it.
 */
package com.torsatia.android.findsterduo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ViewFlipper;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.SignedIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rating prompt: enjoying → rate opens the store listing, and the prompt is marked seen on the server. */
@RunWith(RobolectricTestRunner.class)
public class RatingAppActivityTest {
    private SignedIn session;

    @Before
    public void setUp() throws Exception {
        session = new SignedIn();
        // The flag starts true, so the final assertFalse passes only if the activity's answer
        // reached the server and changed it.
        session.user.addProperty("show_rate_app_alert", true);
    }

    @After
    public void tearDown() {
        session.close();
    }

    @Test
    public void enjoyingThenRateOpensStoreAndMarksSeen() {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // start only queues an intent on the host; Robolectric does not launch it, so the next
        // line takes that intent from the shadow and builds the activity itself.
        RatingAppActivity.start(home);
        RatingAppActivity rating = Robolectric.buildActivity(RatingAppActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ViewFlipper flipper = rating.findViewById(R.id.rating_app_viewflipper);
        // Searching only the flipper's current view ties the following click to the page actually
        // on screen.
        assertNotNull(flipper.getCurrentView().findViewById(R.id.rating_app_ask_enjoying_yes));

        rating.findViewById(R.id.rating_app_ask_enjoying_yes).performClick();
        assertNotNull(flipper.getCurrentView().findViewById(R.id.rating_app_ask_for_rating_yes));
        rating.findViewById(R.id.rating_app_ask_for_rating_yes).performClick();
        // Pending work from the click is left to settle through SignedIn.idle before the started
        // intent and the server record are read.
        SignedIn.idle();

        Intent store = shadowOf(rating).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Only the ending is checked, so any store URL form passes as long as it ends with this
        // package's id query.
        assertTrue(store.getDataString().endsWith("id=com.torsatia.android.findsterduo"));
        assertTrue(rating.isFinishing());
        assertFalse(session.server.get("users", session.userId).get("show_rate_app_alert").getAsBoolean());
    }
}
