/*
 * Robolectric test of the deep-link trampoline. Each link is sent as an ACTION_VIEW intent to an
 * activity that is only created. That activity must already be finishing, and the intent it
 * started must name the target screen, carry the path as the screen extra where the link has one,
 * and set the deep-link flag.
 */
package com.torsatia.android.findsterduo.activity.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.torsatia.android.findsterduo.activity.TrinityUtilsActivity;
import com.torsatia.android.findsterduo.activity.care.CareActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Links of the registry open their screen with the path part and the deep-link flag, and the trampoline closes. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkActivityTest {

    /**
     * Only create() runs, so the link must be handled and the trampoline finished within onCreate.
     */
    private static Intent open(String uri) {
        DeepLinkActivity link = Robolectric.buildActivity(DeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).create().get();
        assertTrue(link.isFinishing());
        return shadowOf(link).getNextStartedActivity();
    }

    @Test
    public void linksOpenTheirScreens() {
        // The part after the host, monthly_plan, becomes the screen extra.
        Intent care = open("exampleapp://care/monthly_plan");
        assertEquals(CareActivity.class.getName(), care.getComponent().getClassName());
        assertEquals("monthly_plan", care.getStringExtra("screen"));
        assertTrue(care.getBooleanExtra("is_deep_link_flag", false));

        // For the firmware link only the target class and the flag are checked.
        Intent dfu = open("exampleapp://devices/firmware_update");
        assertEquals(TrinityUtilsActivity.class.getName(), dfu.getComponent().getClassName());
        assertTrue(dfu.getBooleanExtra("is_deep_link_flag", false));
    }
}
