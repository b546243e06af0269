/*
 * Runs the phone controller under Robolectric and checks the two events it posts on the bus, a
 * Bluetooth adapter state change and a new location fix. It also checks the location getters once
 * a fix has arrived.
 */
package com.torsatia.android.findsterduo.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.torsatia.android.findsterduo.helper.PhoneLocationChanged;
import com.torsatia.android.findsterduo.utils.LL;

import java.util.HashMap;
import java.util.Map;

import org.droidparts.Injector;
import org.droidparts.bus.EventBus;
import org.droidparts.bus.EventReceiver;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhoneControllerTest {

    @Test
    public void postsTheEventsTheDeviceLayerWaitsFor() {
        Application app = RuntimeEnvironment.getApplication();
        // Fine location is granted before the controller starts, so the location updates below run
        // with it held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Map<String, Object> events = new HashMap<>();
        // The receiver keeps the last payload of each event under the event's name, so the
        // assertions read the map by name.
        EventReceiver<Object> receiver = events::put;
        EventBus.registerReceiver(receiver, "trigger.event.bluetooth.state_changed", "trigger.event.phone.location_changed");
        PhoneController phone = PhoneController.instance();
        phone.start();

        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // The broadcast is delivered on the main looper, which runs only when idled here; the same
        // holds for the location callback below.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BluetoothAdapter.STATE_ON, events.get("trigger.event.bluetooth.state_changed"));

        assertFalse(phone.getLocation().isValid());
        phone.startLocationsUpdates();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(41.5);
        fix.setLongitude(-8.25);
        fix.setAccuracy(12);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        PhoneLocationChanged changed = (PhoneLocationChanged) events.get("trigger.event.phone.location_changed");
        assertEquals(new LL(41.5, -8.25), changed.getTo());
        // The first fix has no earlier valid location to come from.
        assertFalse(changed.getFrom().isValid());
        assertTrue(phone.isRecent() && phone.isLocationAccurate() && phone.isLastValidLocationRecent());
        assertEquals(12, phone.getLastValidLocationAccuracy());
        // The bus is reached through static methods, so the controller is stopped and the receiver
        // removed to keep them out of later tests.
        phone.stop();
        EventBus.unregisterReceiver(receiver);
    }
}
