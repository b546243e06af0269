package com.torsatia.android.findsterduo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.SeekBar;

import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;
import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.SignedIn;
import com.torsatia.android.findsterduo.data.local.Fence;
import com.torsatia.android.findsterduo.manager.FenceDataManager;
import com.rey.material.widget.EditText;

import java.util.List;

import org.droidparts.Injector;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NewFenceActivityTest {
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
    public void circularFenceIsNamedSavedAndSent() throws Exception {
        NewFenceActivity activity = Robolectric.buildActivity(NewFenceActivity.class).setup().get();
        SignedIn.located(41.15, -8.61);
        ((SeekBar) activity.findViewById(R.id.new_fence_radius_seekbar)).setProgress(90);
        activity.findViewById(R.id.new_fence_save).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("FENCE_NAME");
        ((EditText) dialog.requireView().findViewById(R.id.new_fence_name)).setText("Garden");
        dialog.requireView().findViewById(R.id.new_fence_confirmation).performClick();

        assertTrue(activity.isFinishing());
        List<Fence> fences = Injector.getDependency(activity, FenceDataManager.class).getEnabledFences();
        assertEquals("Garden", fences.get(0).getName());
        assertEquals(100, fences.get(0).getValue());
        SignedIn.await(() -> !session.server.list("fences").isEmpty());
        JsonObject sent = session.server.list("fences").get(0);
        assertEquals("Garden", sent.get("name").getAsString());
    }
}
