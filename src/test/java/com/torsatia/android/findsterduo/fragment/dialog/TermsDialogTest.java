/*
 * Checks that TermsDialog, rebuilt with its activity after recreate, still closes when accept is
 * tapped, even though the callback given to show is not carried into the new instance.
 */
package com.torsatia.android.findsterduo.fragment.dialog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.os.Looper;

import com.torsatia.android.findsterduo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TermsDialogTest {

    /** The screen turns while the terms are shown: the recreated dialog has no receiver, and a tap closes it. */
    @Test
    public void aTapAfterTheScreenTurnedClosesTheTerms() {
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        new TermsDialog().show(screen.get().getFragmentManager(), accepted -> { });
        shadowOf(Looper.getMainLooper()).idle();
        // recreate destroys the activity and builds a new one, so the dialog found next is the one
        // the fragment manager restored.
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment terms = screen.get().getFragmentManager().findFragmentByTag("");
        terms.getView().findViewById(R.id.terms_accept).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // An empty fragment list means the tap removed the restored dialog.
        assertTrue(screen.get().getFragmentManager().getFragments().isEmpty());
    }
}
