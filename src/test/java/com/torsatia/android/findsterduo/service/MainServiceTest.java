/*
 * Starts MainService with a signed-in account and an owned pet Device from DeviceBench, then
 * drives the device and watches what the service writes and stores. The first test waits for a
 * 0x99 write and checks that the first write on COMM_WRITE is byte 0x30 followed by SECRET, and
 * that stored connectivity reaches 8. The second test saves a synced safe-zone fence, reports a
 * position inside it and then outside, and expects exactly one leave notification. tearDown stops
 * the service after each test.
 */
package com.torsatia.android.findsterduo.service;

import static com.torsatia.android.findsterduo.DeviceBench.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.data.local.Fence;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;
import com.torsatia.android.findsterduo.manager.FenceDataManager;
import com.torsatia.android.findsterduo.utils.LL;

import java.util.List;

import org.droidparts.Injector;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubdevice.Device;
import stubdevice.Uuids;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {

    @After
    public void tearDown() {
        stopService();
    }

    @Test
    public void startFindsTheOwnedPetAndKeepsItConnected() {
        signIn();
        Device pet = ownedPet();
        startService();

        until(pet, () -> wrote(pet, Uuids.COMM_WRITE, 0x99));
        // The first write on COMM_WRITE, checked once the 0x99 write has appeared.
        byte[] access = pet.writes(Uuids.COMM_WRITE).get(0);
        assertEquals(0x30, access[0]);
        assertEquals(SECRET, new String(access, 1, access.length - 1, UTF_8));
        assertEquals(8, Injector.getDependency(app(), BeaconDataManager.class).getBeaconByAddress(PET).getConnectivity());
    }

    /** A pet's live location moves out of a saved safe zone: the service raises the leave notification. */
    @Test
    public void aPetLeavingASafeZoneRaisesItsNotification() {
        Fence park = new Fence();
        park.mRemoteID = 5; // synced
        park.setName("Park");
        park.setColor(0xff2196f3);
        park.setType(Fence.Type.SAFE_ZONE);
        park.setEnable(true);
        // A rectangle from latitude 41.150 to 41.152 and longitude -8.610 to -8.607; the first
        // reported position (41.151, -8.609) lies inside it.
        park.addAll(List.of(new LL(41.150, -8.610), new LL(41.152, -8.610), new LL(41.152, -8.607), new LL(41.150, -8.607)));
        Injector.getDependency(app(), FenceDataManager.class).create(park);
        Device pet = connected(ownedPet());
        pet.lat = 41.151;
        pet.lon = -8.609;
        pet.sendLocation();
        // Waits until a nonzero latitude is stored, so the service has a position inside the zone
        // before the pet moves.
        until(pet, () -> stored().getLocation().getLatitude() != 0);

        pet.lat = 41.160; // reported until the app's smoothed position is out too
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Each round sends the location again, and the wait ends once a notification with the
        // leave title exists.
        until(pet, () -> {
            pet.sendLocation();
            return shadowOf(notifications).getAllNotifications().stream()
                    .anyMatch(n -> "Rex has left a fence".equals(n.extras.getString(android.app.Notification.EXTRA_TITLE)));
        });
        // Exactly one leave notification, whose text names the zone type and the fence name.
        assertEquals(List.of("Rex left Safe Zone: Park"), shadowOf(notifications).getAllNotifications().stream()
                .filter(n -> "Rex has left a fence".equals(n.extras.getString(android.app.Notification.EXTRA_TITLE)))
                .map(n -> String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT))).toList());
    }

    /**
     * Reads the pet's Beacon from the manager again on each call, by its address PET, so polling
     * sees the latest stored state.
     */
    private static Beacon stored() {
        return Injector.getDependency(app(), BeaconDataManager.class).getBeaconByAddress(PET);
    }
}
