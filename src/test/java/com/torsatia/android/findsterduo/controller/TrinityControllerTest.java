/*
 * Drives the tracker controller end to end with Device objects from DeviceBench under Robolectric.
 * Each test sets the device's values, then connects it or signs in and starts the service. It
 * waits with until for a stored beacon value or a written command, then checks database rows,
 * events posted on the bus and the bytes the app wrote. The service is stopped after each test.
 */
package com.torsatia.android.findsterduo.controller;

import static com.torsatia.android.findsterduo.DeviceBench.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torsatia.android.findsterduo.data.local.ActivityData;
import com.torsatia.android.findsterduo.data.local.ActivityRawData;
import com.torsatia.android.findsterduo.data.local.ActivitySummaryData;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.data.local.Hub;
import com.torsatia.android.findsterduo.manager.ActivityDataManager;
import com.torsatia.android.findsterduo.manager.ActivitySummaryDataManager;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;
import com.torsatia.android.findsterduo.manager.HubDataManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.droidparts.Injector;
import org.droidparts.bus.EventBus;
import org.droidparts.bus.EventReceiver;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import stubdevice.Device;
import stubdevice.Uuids;

@RunWith(RobolectricTestRunner.class)
public class TrinityControllerTest {

    @After
    public void tearDown() {
        stopService();
    }

    /**
     * Reads the pet's row afresh on each call, so polled conditions see values the service stores
     * in the meantime.
     */
    private static Beacon stored() {
        return Injector.getDependency(app(), BeaconDataManager.class).getBeaconByAddress(PET);
    }

    private static ActivityData today() {
        return Injector.getDependency(app(), ActivityDataManager.class).getActivityForToday(stored());
    }

    @Test
    public void liveLocationUpdatesThePetAndPostsTheLocationEvent() {
        Device pet = connected(ownedPet());
        List<Object> moves = new ArrayList<>();
        EventReceiver<Object> receiver = (event, data) -> moves.add(data);
        EventBus.registerReceiver(receiver, "trigger.event.findster.location_changed");
        pet.lat = 41.1496;
        pet.lon = -8.611;
        pet.battery = 60;
        pet.sendBattery();
        pet.sendLocation();

        // Polls until a non-zero latitude is stored. The battery was sent first and is asserted
        // alongside.
        until(null, () -> stored().getLocation().getLatitude() != 0);
        Beacon beacon = stored();
        assertEquals(41.1496, beacon.getLocation().getLatitude(), 1e-6);
        assertEquals(-8.611, beacon.getLocation().getLongitude(), 1e-6);
        assertEquals(60, beacon.getBattery());
        // 8 is the connectivity a directly linked pet gets, against 1 when a hub relays it in the
        // last test. Exactly one location event is expected for the one fix sent.
        assertEquals(8, beacon.getConnectivity());
        assertEquals(1, moves.size());
        EventBus.unregisterReceiver(receiver);
    }

    @Test
    public void activitySyncStoresTheDayFromThePet() {
        Device pet = ownedPet();
        pet.activityEpoch = System.currentTimeMillis() / 1000 - 600;
        // As the assertions below read them, each entry is {seconds after activityEpoch, paws,
        // level}. The second entry is stored at epoch + 60 with 80 paws, and level 2 of the first
        // comes back as EXCITED.
        pet.entries.add(new int[]{0, 120, 2});
        pet.entries.add(new int[]{60, 80, 1});
        connected(pet);

        until(pet, () -> today().getPaws() > 0 && pet.entries.isEmpty()); // the app's final ack lets the pet forget what it sent
        List<ActivitySummaryData> stored = Injector.getDependency(app(), ActivitySummaryDataManager.class).getEntriesNotSynced(stored(), 10);
        assertEquals(2, stored.size());
        assertEquals(pet.activityEpoch + 60, stored.get(1).getSeconds());
        assertEquals(80, (int) stored.get(1).getPaws());
        assertEquals(ActivityRawData.Level.EXCITED, stored.get(0).getLevel());
        // The day's total is the sum of both entries: 120 + 80 = 200.
        assertEquals(200, (int) today().getPaws());
    }

    @Test
    public void aPetThatRefusesTheSecretThreeTimesIsReportedAndDropped() {
        Device pet = ownedPet();
        pet.secret = "someone else's";
        List<Object> invalid = new ArrayList<>();
        EventReceiver<Object> receiver = (event, data) -> invalid.add(data);
        EventBus.registerReceiver(receiver, "trigger.event.error.guardian.invalid_secret");
        signIn();
        startService();

        until(pet, () -> !invalid.isEmpty());
        // By the time the error is posted, the pet has seen exactly three COMM_WRITE writes
        // starting with 0x30 and none starting with 0x99.
        assertEquals(3, pet.writes(Uuids.COMM_WRITE).stream().filter(w -> w[0] == 0x30).count());
        assertFalse(wrote(pet, Uuids.COMM_WRITE, 0x99));
        assertEquals(PET, ((Beacon) invalid.get(0)).getAddress());
        assertEquals(0, stored().getConnectivity());
        EventBus.unregisterReceiver(receiver);
    }

    @Test
    public void anActivitySyncCutOffByADropResumesWhereItStopped() throws InterruptedException {
        Device pet = ownedPet();
        pet.activityEpoch = System.currentTimeMillis() / 1000 - 3600;
        for (int i = 0; i < 20; i++) pet.entries.add(new int[]{i * 60, 10, 1}); // 256 bytes: chunks of 120, 120, 16
        signIn();
        startService();
        // Task by task, so the pet can drop the link right after the app took the first chunk.
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Each turn runs one queued main-looper task if there is one. Otherwise it moves the clock
        // 10 ms and sleeps 1 ms so other threads progress, and on idle turns whose count is a
        // multiple of 100 it re-advertises the pet. The loop stops at the first ACC_CONTROL write
        // starting with these bytes. The 20000-turn bound makes a stalled sync fail instead of
        // hang.
        for (int i = 0; !wrote(pet, Uuids.ACC_CONTROL, 0xF1, 1, 0, 5, 6); i++) {
            assertTrue(i < 20000);
            if (!main.isIdle()) {
                main.runOneTask();
                continue;
            }
            if (i % 100 == 0) pet.advertise();
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            Thread.sleep(1);
        }
        pet.drop();

        // Waits for the reconnect to finish the transfer, shown by the pet's entry list emptying.
        until(pet, pet.entries::isEmpty);
        assertTrue(wrote(pet, Uuids.ACC_CONTROL, 0xF1, 5, 3, 240, 0)); // resume at the bytes already kept
        // Reading up to 50 rows returns exactly the 20 entries, so nothing was stored twice across
        // the drop.
        assertEquals(20, Injector.getDependency(app(), ActivitySummaryDataManager.class).getEntriesNotSynced(stored(), 50).size());
    }

    @Test
    public void activitySyncV1StoresTheDayFromThePet() {
        Device pet = ownedPet();
        // Same data as the first sync test but with activity format version 1; the day's total
        // must again be 120 + 80 = 200.
        pet.activityVersion = 1;
        pet.activityEpoch = System.currentTimeMillis() / 1000 - 600;
        pet.entries.add(new int[]{0, 120, 2});
        pet.entries.add(new int[]{60, 80, 1});
        connected(pet);

        until(pet, () -> today().getPaws() > 0 && pet.entries.isEmpty()); // told to erase what it sent
        assertEquals(200, (int) today().getPaws());
    }

    @Test
    public void aHubRelaysThePetsLocationAndBattery() {
        Hub stored = new Hub();
        stored.mAddress = "C0:11:22:33:44:70";
        stored.mKey = SECRET;
        stored.mModel = 4;
        stored.mNetworkId = 0x0900;
        Injector.getDependency(app(), HubDataManager.class).createHub(stored);
        Device pet = ownedPet();
        Beacon beacon = stored();
        beacon.mState = 0; // tracking
        Injector.getDependency(app(), BeaconDataManager.class).updateData(beacon);
        // The pet is not present, so its data can reach the app only through the hub. The hub
        // carries the stored key and network id, and lists the pet's network id among its nodes.
        pet.present = false;
        Device hub = new Device(Device.Kind.HUB, stored.mAddress);
        hub.secret = SECRET;
        hub.networkId = stored.mNetworkId;
        hub.nodes.add(pet.networkId);
        connected(hub);
        pet.lat = 41.1496;
        pet.lon = -8.611;
        pet.battery = 60;
        hub.relay(pet);

        until(hub, () -> stored().getBattery() > 0);
        assertEquals(60, stored().getBattery());
        // Connectivity 1 marks a pet heard through the hub, against 8 for a direct link.
        assertEquals(1, stored().getConnectivity());
        assertEquals(41.1496, stored().getLocation().getLatitude(), 1e-6);
    }
}
