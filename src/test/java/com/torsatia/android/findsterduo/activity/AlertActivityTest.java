/*
 * Checks that device error events posted on the event bus make a started screen open the alert
 * screen, and what that screen's single button does for each error. setUp syncs a session holding
 * one hub and one pet, so the pet's beacon exists locally; the test calls alertFor twice, once per
 * event, with the same beacon.
 */
package com.torsatia.android.findsterduo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.SignedIn;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;

import org.droidparts.Injector;
import org.droidparts.bus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Device errors reaching any screen: invalid secret removes the pet; boot mode leads to the firmware update. */
@RunWith(RobolectricTestRunner.class)
public class AlertActivityTest {
    /**
     * Holds the stub server and the signed-in user for one test; closed in tearDown.
     */
    private SignedIn session;

    @Before
    public void setUp() throws Exception {
        session = new SignedIn();
        // The hub's record from addHub is passed to addFindster, so the pet is added with that
        // hub.
        session.addFindster("Rex", "AA:BB:CC:DD:EE:01", session.addHub("AA:BB:CC:DD:EE:00"));
        session.sync();
    }

    @After
    public void tearDown() {
        session.close();
    }

    private static AlertActivity alertFor(String event, Object device) {
        // The screen is built before the event is posted; it only needs to be a started screen
        // that reacts to the event.
        BaseActivity screen = Robolectric.buildActivity(RatingAppActivity.class).setup().get();
        // Posted as sticky, so the event stays on the bus for subscribers that read it after
        // posting.
        EventBus.postEventSticky(event, device);
        SignedIn.idle();
        Intent alert = shadowOf(screen).getNextStartedActivity();
        // Each error is expected to open AlertActivity rather than being handled on the screen
        // itself.
        assertEquals(AlertActivity.class.getName(), alert.getComponent().getClassName());
        return Robolectric.buildActivity(AlertActivity.class, alert).setup().get();
    }

    @Test
    public void invalidSecretRemovesPetAndBootModeOpensUpdate() {
        BeaconDataManager beacons = Injector.getDependency(RuntimeEnvironment.getApplication(), BeaconDataManager.class);
        Beacon rex = beacons.getBeaconByAddress("AA:BB:CC:DD:EE:01");

        AlertActivity invalid = alertFor("trigger.event.error.guardian.invalid_secret", rex);
        invalid.findViewById(R.id.alert_single_page_button).performClick();
        // After the button the pet is gone from address lookup but remains marked for deletion
        // under the same address.
        assertNull(beacons.getBeaconByAddress("AA:BB:CC:DD:EE:01"));
        assertNotNull(beacons.getDeviceMarkedForDeletion("AA:BB:CC:DD:EE:01"));
        assertTrue(invalid.isFinishing());

        // The beacon object fetched before removal is reused for the second event.
        AlertActivity boot = alertFor("trigger.event.error.device.boot_mode", rex);
        boot.findViewById(R.id.alert_single_page_button).performClick();
        assertEquals(TrinityUtilsActivity.class.getName(), shadowOf(boot).getNextStartedActivity().getComponent().getClassName());
    }
}
