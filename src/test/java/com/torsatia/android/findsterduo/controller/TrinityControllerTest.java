package com.torsatia.android.findsterduo.controller;

import static com.torsatia.android.findsterduo.DeviceBench.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torsatia.android.findsterduo.data.local.ActivityData;
import com.torsatia.android.findsterduo.data.local.ActivityRawData;
import com.torsatia.android.findsterduo.data.local.ActivitySummaryData;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.manager.ActivityDataManager;
import com.torsatia.android.findsterduo.manager.ActivitySummaryDataManager;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;

import java.util.ArrayList;
import java.util.List;

import org.droidparts.Injector;
import org.droidparts.bus.EventBus;
import org.droidparts.bus.EventReceiver;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubdevice.Device;

@RunWith(RobolectricTestRunner.class)
public class TrinityControllerTest {

    @After
    public void tearDown() {
        stopService();
    }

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

        until(null, () -> stored().getLocation().getLatitude() != 0);
        Beacon beacon = stored();
        assertEquals(41.1496, beacon.getLocation().getLatitude(), 1e-6);
        assertEquals(-8.611, beacon.getLocation().getLongitude(), 1e-6);
        assertEquals(60, beacon.getBattery());
        assertEquals(8, beacon.getConnectivity());
        assertEquals(1, moves.size());
        EventBus.unregisterReceiver(receiver);
    }

    @Test
    public void activitySyncStoresTheDayFromThePet() {
        Device pet = ownedPet();
        pet.activityEpoch = System.currentTimeMillis() / 1000 - 600;
        pet.entries.add(new int[]{0, 120, 2});
        pet.entries.add(new int[]{60, 80, 1});
        connected(pet);

        until(pet, () -> today().getPaws() > 0);
        assertTrue(pet.entries.isEmpty()); // the app's final ack lets the pet forget what it sent
        List<ActivitySummaryData> stored = Injector.getDependency(app(), ActivitySummaryDataManager.class).getEntriesNotSynced(stored(), 10);
        assertEquals(2, stored.size());
        assertEquals(pet.activityEpoch + 60, stored.get(1).getSeconds());
        assertEquals(80, (int) stored.get(1).getPaws());
        assertEquals(ActivityRawData.Level.EXCITED, stored.get(0).getLevel());
        assertEquals(200, (int) today().getPaws());
    }
}
