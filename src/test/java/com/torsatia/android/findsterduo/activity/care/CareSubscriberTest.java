/*
 * Robolectric test of a care subscriber's first visit. The stub server holds an active
 * subscription and a care profile with a conversation id. CareActivity opens on the questionnaire.
 * The test checks answers by id, presses next five times, and then checks the answers the server
 * received. It also checks that the chat fragment replaced the questionnaire and that
 * AccountManager stored the profile's conversation id.
 */
package com.torsatia.android.findsterduo.activity.care;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.google.gson.JsonObject;
import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.SignedIn;
import com.torsatia.android.findsterduo.fragment.care.ChatFragment;
import com.torsatia.android.findsterduo.fragment.care.QuestionsFragment;
import com.torsatia.android.findsterduo.manager.AccountManager;

import org.droidparts.Injector;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** A subscriber's first visit: the questionnaire goes to the server, then the care profile's conversation opens the chat. */
@RunWith(RobolectricTestRunner.class)
public class CareSubscriberTest {
    private SignedIn session;

    @Before
    public void setUp() throws Exception {
        session = new SignedIn();
        session.server.put("subscriptions", session.userId, StubServer.obj("ID", 1, "product_id", 7, "status", "active"));
        // The conversation conv-1 here is the id that AccountManager must hold at the end.
        session.server.put("care_profiles", session.userId, StubServer.obj("user_uuid", "u-1", "conversation", "conv-1", "success", true));
    }

    @After
    public void tearDown() {
        session.close();
    }

    @Test
    public void questionnaireThenChat() {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        CareActivity.start(home);
        CareActivity care = Robolectric.buildActivity(CareActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        SignedIn.idle();
        // With no questionnaire on the server yet, care must open on the questions fragment.
        assertTrue(care.getSupportFragmentManager().findFragmentById(R.id.care_content) instanceof QuestionsFragment);

        ((CheckBox) care.findViewById(R.id.care_questions_1_resp3)).setChecked(true);
        ((RadioButton) care.findViewById(R.id.care_questions_2_resp1)).setChecked(true);
        ((RadioButton) care.findViewById(R.id.care_questions_4_resp2)).setChecked(true);
        ((RadioButton) care.findViewById(R.id.care_questions_5_resp2)).setChecked(true);
        // Five presses of next move through the questionnaire to its end; the answers are set with
        // setChecked beforehand, not by clicks.
        for (int i = 0; i < 5; i++) care.findViewById(R.id.care_questions_next_button).performClick();
        SignedIn.idle();

        // The stored questionnaire must hold nutrition first in motivation and sometimes for
        // training; which checked view gives each value is decided by the questions screen.
        JsonObject sent = session.server.get("care_questions", session.userId);
        assertEquals("nutrition", sent.getAsJsonArray("motivation").get(0).getAsString());
        assertEquals("sometimes", sent.get("training").getAsString());
        assertTrue(care.getSupportFragmentManager().findFragmentById(R.id.care_content) instanceof ChatFragment);
        // The conversation id comes from the care profile on the server, not from the
        // questionnaire.
        assertEquals("conv-1", Injector.getDependency(care, AccountManager.class).getCareConversationId());
    }
}
