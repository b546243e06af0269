package com.torsatia.android.findsterduo.activity.care;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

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
    private long petId;

    @Before
    public void setUp() throws Exception {
        session = new SignedIn();
        petId = session.addFindster("Rex", "AA:BB:CC:DD:EE:01", session.addHub("AA:BB:CC:DD:EE:00")).get("id").getAsLong();
        JsonObject question = StubServer.obj("identifier", "diet", "type", "single_choice", "title", "What does Rex eat?", "required", true, "index", 0,
                "response_options", new Object[]{StubServer.obj("identifier", "dry", "option_text", "Dry food", "index", 0),
                        StubServer.obj("identifier", "wet", "option_text", "Wet food", "index", 1)});
        session.server.put("care_forms", petId, StubServer.obj("findster_id", petId, "not_completed", 1, "not_completed_mandatory", 1,
                "form", new Object[]{StubServer.obj("identifier", "food", "title", "Food", "description", "Meals", "index", 0,
                        "not_completed", 1, "not_completed_mandatory", 1, "questions", new Object[]{question})}));
        session.sync();
    }

    @After
    public void tearDown() {
        session.close();
    }

    private static void layOut(Activity a) {
        a.getWindow().getDecorView().measure(1080, 1920);
        a.getWindow().getDecorView().layout(0, 0, 1080, 1920);
    }

    @Test
    public void answeringAGroupSendsItAndUpdatesTheCount() {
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
        ViewGroup options = list.getChildAt(0).findViewById(R.id.care_profile_adapter_radio_button);
        options.getChildAt(1).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        questions.onBackPressed();
        SignedIn.idle();

        JsonObject stored = session.server.get("care_forms", petId);
        assertEquals("wet", stored.getAsJsonArray("form").get(0).getAsJsonObject().getAsJsonArray("questions").get(0).getAsJsonObject()
                .getAsJsonObject("response").getAsJsonArray("details").get(0).getAsJsonObject().get("identifier").getAsString());
        assertEquals(Activity.RESULT_OK, shadowOf(questions).getResultCode());
        shadowOf(profile).receiveResult(asked, Activity.RESULT_OK, shadowOf(questions).getResultIntent());
        assertEquals(0, new Preferences().getQuestionToAnswer(petId));
    }
}
