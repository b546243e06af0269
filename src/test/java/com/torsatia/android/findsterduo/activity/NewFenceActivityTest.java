/*
 * Exercises fence creation in NewFenceActivity for both kinds of fence: a circle saved after a
 * position is set, and a safe-zone polygon drawn by tapping the draw view. Each successful save
 * opens a FENCE_NAME dialog fragment. Confirming it stores the fence through FenceDataManager and
 * later puts a record in the session server's fences list. The polygon test also checks that a
 * save with only two corners is refused with a dialog, and that no name is asked.
 */
package com.torsatia.android.findsterduo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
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
import org.robolectric.shadows.ShadowDialog;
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
        // Gives the activity a position after setup and before the save.
        SignedIn.located(41.15, -8.61);
        ((SeekBar) activity.findViewById(R.id.new_fence_radius_seekbar)).setProgress(90);
        // The progress set just above is 90, but the stored value asserted below is 100, so the
        // bar's progress is not saved as the value directly.
        activity.findViewById(R.id.new_fence_save).performClick();
        // Idling the main looper runs the pending fragment transaction so findFragmentByTag can
        // see the name dialog.
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("FENCE_NAME");
        ((EditText) dialog.requireView().findViewById(R.id.new_fence_name)).setText("Garden");
        // Confirming stores the fence at once and finishes the screen, while the upload comes
        // later, hence the wait before the server's list is read.
        dialog.requireView().findViewById(R.id.new_fence_confirmation).performClick();

        assertTrue(activity.isFinishing());
        List<Fence> fences = Injector.getDependency(activity, FenceDataManager.class).getEnabledFences();
        assertEquals("Garden", fences.get(0).getName());
        assertEquals(100, fences.get(0).getValue());
        SignedIn.await(() -> !session.server.list("fences").isEmpty());
        JsonObject sent = session.server.list("fences").get(0);
        assertEquals("Garden", sent.get("name").getAsString());
    }

    /** A safe zone needs three corners: undo with none drawn does nothing, with two the save is refused, the third gets it named and sent. */
    @Test
    public void polygonZoneNeedsThreeCorners() throws Exception {
        NewFenceActivity activity = Robolectric.buildActivity(NewFenceActivity.class).setup().get();
        // Switches to safe-zone mode, then presses undo with no corner drawn; the taps that follow
        // must still count from zero.
        activity.findViewById(R.id.new_fence_safe_zone).performClick();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.new_fence_undo).performClick();
        View draw = activity.findViewById(R.id.new_fence_draw_view);
        // Two corners only, so the save is refused: no name fragment appears and a dialog is left
        // showing instead.
        tap(draw, 50, 50);
        tap(draw, 150, 50);
        activity.findViewById(R.id.new_fence_save).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("FENCE_NAME"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The third tap completes a triangle, so the same save now reaches the name dialog.
        tap(draw, 100, 150);
        activity.findViewById(R.id.new_fence_save).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("FENCE_NAME");
        ((EditText) dialog.requireView().findViewById(R.id.new_fence_name)).setText("Yard");
        dialog.requireView().findViewById(R.id.new_fence_confirmation).performClick();

        Fence fence = Injector.getDependency(activity, FenceDataManager.class).getEnabledFences().get(0);
        assertEquals(Fence.Type.SAFE_ZONE, fence.getType());
        // Exactly three corners are stored, so the earlier undo removed none of them.
        assertEquals(3, fence.getLatLngList().size());
        SignedIn.await(() -> !session.server.list("fences").isEmpty());
        // The server's type code is the enum ordinal plus one, so a SAFE_ZONE with ordinal n is
        // sent as n + 1.
        assertEquals(Fence.Type.SAFE_ZONE.ordinal() + 1, session.server.list("fences").get(0).get("type").getAsInt());
    }

    /**
     * Sends a down and then an up at the same point, 10 ms apart in event time, which the draw
     * view takes as one tap adding one corner.
     */
    private static void tap(View view, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }
}
