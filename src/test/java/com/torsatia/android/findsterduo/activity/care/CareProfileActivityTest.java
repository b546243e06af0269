/*
 * Robolectric tests of the care-profile form for one findster. The stub server holds a care form
 * with counts of unanswered and mandatory questions. Each test opens the profile, taps its first
 * group row, and builds the questions screen from the intent captured for a result. It picks an
 * option with a touch event, leaves with back, and then reads the form back from the server. The
 * tests check the stored answer and the result count for a required question, answered and
 * unanswered, and that an answer stays with its own question after the list scrolls far enough to
 * reuse rows.
 */
package com.torsatia.android.findsterduo.activity.care;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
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

import stubserver.StubServer;

/** A pet's form: pick a group, answer its required question, go back: the answer reaches the server and the count drops. */
@RunWith(RobolectricTestRunner.class)
public class CareProfileActivityTest {
    private SignedIn session;
    /**
     * Server id of the added findster; it keys both the care form on the server and the unanswered
     * count in Preferences.
     */
    private long petId;

    @Before
    public void setUp() throws Exception {
        session = new SignedIn();
        petId = session.addFindster("Rex", "AA:BB:CC:DD:EE:01", session.addHub("AA:BB:CC:DD:EE:00")).get("id").getAsLong();
        // One required single-choice question with two options at indexes 0 and 1; choosing the
        // option at index 1 must store wet.
        JsonObject question = StubServer.obj("identifier", "diet", "type", "single_choice", "title", "What does Rex eat?", "required", true, "index", 0,
                "response_options", new Object[]{StubServer.obj("identifier", "dry", "option_text", "Dry food", "index", 0),
                        StubServer.obj("identifier", "wet", "option_text", "Wet food", "index", 1)});
        // Form and group both start at 1 unanswered and 1 mandatory; after a successful answer the
        // count read from Preferences is expected to reach 0.
        session.server.put("care_forms", petId, StubServer.obj("findster_id", petId, "not_completed", 1, "not_completed_mandatory", 1,
                "form", new Object[]{StubServer.obj("identifier", "food", "title", "Food", "description", "Meals", "index", 0,
                        "not_completed", 1, "not_completed_mandatory", 1, "questions", new Object[]{question})}));
        session.sync();
    }

    @After
    public void tearDown() {
        session.close();
    }

    /**
     * The raw sizes carry no mode bits, so Android reads them as UNSPECIFIED measure specs of 1080
     * and 1920, unlike layOutOnScreen, which fixes the size as EXACTLY.
     */
    private static void layOut(Activity a) {
        // A RecyclerView makes its row views only during measure and layout, so getChildAt(0)
        // would find no row without these two calls.
        a.getWindow().getDecorView().measure(1080, 1920);
        a.getWindow().getDecorView().layout(0, 0, 1080, 1920);
    }

    /** Lays out at a fixed screen size, so a list shows only the rows that fit and reuses their views. */
    private static void layOutOnScreen(Activity a) {
        a.getWindow().getDecorView().measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        a.getWindow().getDecorView().layout(0, 0, 1080, 1920);
    }

    /** Opens the care profile from a plain activity and taps its first group. */
    private static CareProfileQuestionsActivity openFirstGroup() {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        CareProfileActivity.start(home);
        CareProfileActivity profile = Robolectric.buildActivity(CareProfileActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        SignedIn.idle();
        layOut(profile);
        ((RecyclerView) profile.findViewById(R.id.care_profile_recyclerview)).getChildAt(0).performClick();
        // The group row starts the questions screen for a result, so its intent is taken from the
        // result queue, not from getNextStartedActivity.
        return Robolectric.buildActivity(CareProfileQuestionsActivity.class,
                shadowOf(profile).getNextStartedActivityForResult().intent).setup().get();
    }

    @Test
    public void answeringAGroupSendsItAndUpdatesTheCount() {
        // The steps of openFirstGroup are written out here because the test needs both the profile
        // and the intent it sent, in order to hand the result back later.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        CareProfileActivity.start(home);
        CareProfileActivity profile = Robolectric.buildActivity(CareProfileActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        SignedIn.idle();
        layOut(profile);
        RecyclerView groups = profile.findViewById(R.id.care_profile_recyclerview);
        groups.getChildAt(0).performClick();

        Intent asked = shadowOf(profile).getNextStartedActivityForResult().intent;
        CareProfileQuestionsActivity questions = Robolectric.buildActivity(CareProfileQuestionsActivity.class, asked).setup().get();
        layOut(questions);
        RecyclerView list = questions.findViewById(R.id.care_profile_questions_recycler_view);
        // The option views are children of this group in option order, so child 1 is wet.
        ViewGroup options = list.getChildAt(0).findViewById(R.id.care_profile_adapter_radio_button);
        // A single ACTION_UP at (0, 0) with zero down and event times, and no ACTION_DOWN before
        // it, is what selects the option here.
        options.getChildAt(1).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // After leaving with back and idling, the answer is expected on the server and the screen
        // is expected to set RESULT_OK.
        questions.onBackPressed();
        SignedIn.idle();

        // The answer sits at form[0].questions[0].response.details[0].identifier in the stored
        // form.
        JsonObject stored = session.server.get("care_forms", petId);
        assertEquals("wet", stored.getAsJsonArray("form").get(0).getAsJsonObject().getAsJsonArray("questions").get(0).getAsJsonObject()
                .getAsJsonObject("response").getAsJsonArray("details").get(0).getAsJsonObject().get("identifier").getAsString());
        assertEquals(Activity.RESULT_OK, shadowOf(questions).getResultCode());
        // Robolectric does not pass results between activities built separately, so the questions
        // screen's result is handed to the profile by hand before the count is read.
        shadowOf(profile).receiveResult(asked, Activity.RESULT_OK, shadowOf(questions).getResultIntent());
        assertEquals(0, new Preferences().getQuestionToAnswer(petId));
    }

    @Test
    public void unansweredRequiredQuestionStaysAndSendsNothing() {
        CareProfileQuestionsActivity questions = openFirstGroup();
        layOut(questions);
        questions.onBackPressed();
        SignedIn.idle();

        // Still not finishing means that back was refused while the required question had no
        // answer.
        assertFalse(questions.isFinishing());
        // No response object may be stored for the question.
        assertTrue(session.server.get("care_forms", petId).getAsJsonArray("form").get(0).getAsJsonObject().getAsJsonArray("questions")
                .get(0).getAsJsonObject().get("response") == null);
    }

    /** A long form scrolled past its answered first question still sends that one answer, under its own question only. */
    @Test
    public void answerScrolledOutOfViewIsSentUnderItsOwnQuestion() {
        // Thirty optional questions with the same two options, so leaving with one answer is
        // allowed and the mandatory count is 0.
        Object[] many = new Object[30];
        for (int i = 0; i < many.length; i++) {
            many[i] = StubServer.obj("identifier", "q" + i, "type", "single_choice", "title", "Question " + i, "required", false, "index", i,
                    "response_options", new Object[]{StubServer.obj("identifier", "dry", "option_text", "Dry food", "index", 0),
                            StubServer.obj("identifier", "wet", "option_text", "Wet food", "index", 1)});
        }
        session.server.put("care_forms", petId, StubServer.obj("findster_id", petId, "not_completed", 30, "not_completed_mandatory", 0,
                "form", new Object[]{StubServer.obj("identifier", "food", "title", "Food", "description", "Meals", "index", 0,
                        "not_completed", 30, "not_completed_mandatory", 0, "questions", many)}));
        CareProfileQuestionsActivity questions = openFirstGroup();
        // An exact 1080 by 1920 size lets the list bind only the rows that fit.
        layOutOnScreen(questions);
        RecyclerView list = questions.findViewById(R.id.care_profile_questions_recycler_view);
        ViewGroup options = list.getChildAt(0).findViewById(R.id.care_profile_adapter_radio_button);
        options.getChildAt(1).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // 2500 pixels is more than the 1920 screen height, so the first question's row leaves the
        // screen and its view can be bound to a later question.
        list.scrollBy(0, 2500);
        // A second layout applies the scroll before leaving.
        layOutOnScreen(questions);
        questions.onBackPressed();
        SignedIn.idle();

        // Counts questions that carry a non-empty response; exactly one is expected, and it must
        // be q0 with wet, so an answer carried over by a reused row fails the test.
        int answered = 0;
        for (JsonElement sent : session.server.get("care_forms", petId).getAsJsonArray("form").get(0).getAsJsonObject().getAsJsonArray("questions")) {
            JsonObject response = sent.getAsJsonObject().getAsJsonObject("response");
            // A missing response and an empty details array both count as unanswered.
            if (response == null || response.getAsJsonArray("details").size() == 0) continue;
            answered++;
            assertEquals("q0", sent.getAsJsonObject().get("identifier").getAsString());
            assertEquals("wet", response.getAsJsonArray("details").get(0).getAsJsonObject().get("identifier").getAsString());
        }
        assertEquals(1, answered);
    }
}
